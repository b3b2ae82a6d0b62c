/*
 * Screen that checks for, downloads and installs an app update while no call is in progress. The
 * main button first runs check(), once a release is known runs download(), and once it is
 * downloaded runs install(). download() also calls install() itself. install() may send the user
 * to the unknown-sources settings screen, and onPostResume() retries it on return. The working
 * flag and the operation job are shared by both coroutines, and any call ticket, whether present
 * at start or arriving later, halts or cancels the work.
 */
package com.taldero.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

class UpdateActivity : Activity() {
    private val app: TaldeRoApplication get() = application as TaldeRoApplication
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Main.immediate lets UI
     * updates run without an extra dispatch; onDestroy() cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var message: TextView
    private lateinit var action: Button
    private var release: NativeUpdateRepository.Release? = null
    private var file: File? = null
    private var working = false
    private var settingsPending = false
    private var operation: Job? = null
    /**
     * A non-null ticket from app.calls means a call is active, and every update step refuses to
     * proceed then.
     */
    private fun busy(): Boolean = app.calls.ticket() != null

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val page = NativeUi.panel(this)
        page.addView(NativeUi.title(this, "Actualizar Mente Uno"))
        message = NativeUi.copy(this); page.addView(message)
        action = NativeUi.button(this, "Comprobar actualización", true) {
            // Once the package is downloaded, the button installs it without downloading again.
            if (release == null) check() else if (file == null) download() else try { install() } catch (e: Exception) { message.text = "No se pudo abrir el instalador. Vuelve a intentarlo." }
        }
        page.addView(action)
        page.addView(NativeUi.button(this, "Continuar sin actualizar") { finish() })
        NativeUi.install(this, page)
        scope.launch {
            // A ticket appearing mid-operation cancels the running job, whose finally block then
            // clears working and re-enables the button. Once no call is active, the button that
            // check() hid shows again.
            app.calls.view.collect { if (it.ticket != null) { operation?.cancel(); message.text = "Hay una llamada en curso. Actualiza cuando termine." } else action.visibility = View.VISIBLE }
        }
        check()
    }

    private fun check() {
        // working blocks a second check or download from starting while one is still running.
        if (working) return
        if (busy()) {
            message.text = "Hay una llamada en curso. Actualiza cuando termine."
            action.visibility = View.GONE
            return
        }
        working = true
        action.isEnabled = false
        action.text = "Comprobando…"
        message.text = "Buscando la versión oficial de Mente Uno…"
        operation = scope.launch {
            try {
                release = app.updates.check(true)
                // Integer division reports whole mebibytes, so 15,728,640 bytes shows as 15 MB and
                // anything under 1,048,576 bytes shows as 0 MB.
                message.text = release?.let {
                    "Versión ${it.name} disponible (${it.bytes / 1_048_576} MB).\n\nLa actualización conserva tus datos. Android pedirá tu confirmación. Actualiza fuera de una llamada."
                } ?: "Ya tienes la última versión compatible de Mente Uno."
                action.text = if (release == null) "Comprobar de nuevo" else "Descargar actualización"
            } catch (e: CancellationException) {
                // Cancellation, from a call or from onDestroy, is rethrown so it is not reported
                // as a failed check.
                throw e
            } catch (e: Exception) {
                message.text = "No se pudo comprobar la actualización. Puedes seguir utilizando la app y volver a intentarlo."
                action.text = "Reintentar"
            } finally {
                working = false
                action.isEnabled = true
            }
        }
    }

    private fun download() {
        val selected = release ?: return
        if (working) return
        if (busy()) {
            message.text = "Termina la llamada antes de actualizar."
            return
        }
        working = true
        action.isEnabled = false
        // Holds the last shown percentage so the UI is posted to only when the whole percent
        // changes.
        var lastPercent = -1L
        operation = scope.launch {
            // The job is captured so progress posted later can tell whether this download was
            // cancelled meanwhile.
            val job = coroutineContext.job
            try {
                file = app.updates.download(selected) { read, total ->
                    val current = read * 100 / total
                    if (current != lastPercent) {
                        lastPercent = current
                        runOnUiThread {
                            // The runnable may run after cancellation, destruction or the start of
                            // a call, so all three are rechecked before writing text.
                            if (job.isActive && !isDestroyed && !busy()) message.text = "Descargando actualización: $current%"
                        }
                    }
                }
                action.text = "Instalar actualización"
                message.text = "Descarga verificada. Android pedirá permiso para actualizar Mente Uno."
                // install() runs inside this try, so an exception from verification or the
                // FileProvider shows the download failure message.
                install()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message.text = "No se pudo descargar o verificar la actualización. No se ha instalado nada. Vuelve a intentarlo."
                action.text = "Reintentar descarga"
                file = null
            } finally {
                working = false
                action.isEnabled = true
            }
        }
    }

    private fun install() {
        val selected = release ?: return
        val downloaded = file ?: return
        if (busy()) {
            message.text = "Termina la llamada antes de instalar la actualización."
            return
        }
        // Without install permission, the settings screen opens and settingsPending makes
        // onPostResume() resume the install.
        if (!packageManager.canRequestPackageInstalls()) {
            settingsPending = true
            startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
            return
        }
        // Verification runs again just before the handoff, so an exception here stops the
        // installer from launching.
        app.updates.verify(downloaded, selected)
        // The authority must match a FileProvider declared for this package with a path covering
        // the downloaded file.
        val uri = FileProvider.getUriForFile(this, "$packageName.updates", downloaded)
        // EXTRA_RETURN_RESULT makes the installer report back to onActivityResult under request
        // code 42.
        startActivityForResult(Intent(Intent.ACTION_INSTALL_PACKAGE).setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).putExtra(Intent.EXTRA_RETURN_RESULT, true), 42)
    }

    override fun onPostResume() {
        super.onPostResume()
        if (settingsPending) {
            settingsPending = false
            if (packageManager.canRequestPackageInstalls()) {
                try {
                    // This runs outside any coroutine, so exceptions are caught here instead of by
                    // download().
                    install()
                } catch (e: Exception) {
                    message.text = "No se pudo abrir el instalador. Vuelve a intentarlo."
                }
            } else {
                message.text = "El permiso de instalación no está activado. Puedes continuar sin actualizar o volver a intentarlo."
            }
        }
    }

    @Deprecated("Platform installer result")
    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        super.onActivityResult(request, result, data)
        // The result code is not inspected; every return for request 42 shows the same message.
        if (request == 42) {
            message.text = "La instalación no se ha completado. Puedes reintentarlo sin descargar de nuevo."
            action.text = "Instalar actualización"
        }
    }

    /**
     * Cancelling first stops the call collector and any running check or download before the
     * activity is destroyed.
     */
    override fun onDestroy() { scope.cancel(); super.onDestroy() }
}
