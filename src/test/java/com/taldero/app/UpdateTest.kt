/*
 * Tests UpdateActivity as reached from AppActivity through the UPDATE action, against releases
 * published on host.server: a newer release is offered, downloaded, verified and handed to the
 * package installer; the same version is reported as current; altered bytes install nothing; and
 * no update step runs while a call is active. controller takes the UpdateActivity intent that the
 * entry activity started and starts it under Robolectric. message and button poll with
 * host.waitFor, because results appear after the click.
 */
package com.taldero.app

import android.app.Activity
import android.content.Intent
import android.widget.Button
import com.taldero.calls.CallFixture
import com.taldero.stubs.Host
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * The host is a var because the call test closes this one and swaps in a launched Host.
     */
    private var host = Host()

    @After fun close() { host.close() }

    // The update action opens UpdateActivity from the launcher entry.
    private fun open() = controller().get()

    private fun controller(): ActivityController<UpdateActivity> {
        val entry = host.start(AppActivity::class.java, Intent("com.taldero.mobile.UPDATE").setClass(host.app, AppActivity::class.java))
        // Drains the entry's started activities until one targets UpdateActivity. If none does,
        // the sequence ends at null and first throws.
        val update = generateSequence { shadowOf(entry.get()).nextStartedActivity }.first { it.component?.className == UpdateActivity::class.java.name }
        return host.start(UpdateActivity::class.java, update)
    }


    /**
     * Buttons are skipped, so a button label with the same prefix never counts as the message.
     */
    private fun message(activity: UpdateActivity, prefix: String) = host.waitFor { host.texts(activity).firstOrNull { it !is Button && it.text.startsWith(prefix) }?.text?.toString() }

    /**
     * Only an enabled button matches, so the wait also covers the button becoming clickable.
     */
    private fun button(activity: UpdateActivity, label: String) = host.waitFor { host.texts(activity).filterIsInstance<Button>().firstOrNull { it.text == label && it.isEnabled } }!!

    @Test
    fun newerReleaseIsShownDownloadedVerifiedAndHandedToTheInstaller() {
        // A payload of 3 × 1,048,576 + 10 bytes is announced as 3 MB.
        host.server.publishRelease(73, "73", ByteArray(3 * 1_048_576 + 10) { (it % 251).toByte() })
        // Starting without install permission sends the download through the unknown-sources
        // settings screen first.
        shadowOf(host.app.packageManager).setCanRequestPackageInstalls(false)
        val controller = controller()
        val screen = controller.get()
        assertTrue(message(screen, "Versión 73 disponible (3 MB).") != null)
        button(screen, "Descargar actualización").performClick()
        // Android first asks for the unknown-sources permission.
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", host.waitFor { shadowOf(screen).nextStartedActivity }!!.action)
        shadowOf(host.app.packageManager).setCanRequestPackageInstalls(true)
        // The pause–resume cycle stands for returning from settings; with permission now granted,
        // the screen then starts the installer.
        controller.pause().resume().postResume()
        val install = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.action)
        // The package reaches the installer as a content URI under the app's updates authority,
        // not as a file path.
        assertEquals("content", install.data!!.scheme)
        assertEquals("com.taldero.app.updates", install.data!!.authority)
        assertEquals("Descarga verificada. Android pedirá permiso para actualizar Mente Uno.", message(screen, "Descarga"))
        // The installer comes back unfinished; the button installs the same file without downloading it again.
        shadowOf(screen).receiveResult(install, Activity.RESULT_CANCELED, null)
        button(screen, "Instalar actualización").performClick()
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, shadowOf(screen).nextStartedActivityForResult?.intent?.action)
    }

    @Test
    fun sameVersionIsReportedAsLatest() {
        host.server.publishRelease(72, "72", ByteArray(10))
        assertEquals("Ya tienes la última versión compatible de Mente Uno.", message(open(), "Ya tienes"))
    }

    @Test
    fun alteredBytesFailTheDownloadAndInstallNothing() {
        host.server.publishRelease(73, "73", ByteArray(4096) { it.toByte() })
        // After tampering, the download fails verification, an error is shown, and no activity is
        // started.
        host.server.tamperRelease()
        shadowOf(host.app.packageManager).setCanRequestPackageInstalls(true)
        val screen = open()
        button(screen, "Descargar actualización").performClick()
        assertTrue(message(screen, "No se pudo descargar o verificar la actualización.") != null)
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun noUpdateStepRunsDuringACall() {
        host.close()
        host = Host()
        // The call commands are sent to this launched host before the update screen opens.
        host.launch()
        val call = CallFixture(host)
        call.own()
        host.server.publishRelease(73, "73", ByteArray(10))
        val screen = open()
        assertEquals("Hay una llamada en curso. Actualiza cuando termine.", message(screen, "Hay una llamada"))
        // Once the call ends, the button is back and checks.
        host.command(Host.CALLS, "end", JSONObject().put("reservation", call.reservation).put("callId", call.callId))
        // Waits until the call process holds no ticket, which marks the call as released.
        host.waitFor { true.takeIf { call.process.ticket() == null } }
        // The check button must be shown, not just present, before it is clicked.
        host.waitFor { host.texts(screen).firstOrNull { it is Button && it.text == "Comprobar actualización" && it.isShown } }!!.performClick()
        assertTrue(message(screen, "Versión 73 disponible") != null)
    }
}
