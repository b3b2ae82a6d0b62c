/*
 * Shows a screen that offers to lift battery optimization for the app and then starts
 * HistoryService at most once. Two flags drive the flow: settingsOpened makes the next
 * onPostResume start the service after the settings request, and started stops startHistory from
 * running twice. The service is started only when the history process holds a stored grant, and
 * the activity always finishes afterwards.
 */
package com.taldero.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast

/** Ofrece permitir el segundo plano antes de iniciar HistoryService. */
class HistoryActivationActivity : Activity() {
    /**
     * Set just before the settings request opens and cleared if that request throws, so
     * onPostResume acts only on a request that was actually launched.
     */
    private var settingsOpened = false
    /**
     * The button, the fallback and onPostResume can all reach startHistory; this flag makes only
     * the first call do anything.
     */
    private var started = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val panel = NativeUi.panel(this)
        panel.addView(NativeUi.title(this, "Actualizar el chat con la pantalla apagada"))
        panel.addView(NativeUi.copy(this, "Android puede limitar esta actividad para ahorrar batería. Se puede permitir el segundo plano para Mente Uno. El aviso será silencioso."))
        panel.addView(NativeUi.button(this, "Permitir segundo plano", primary = true) {
            settingsOpened = true
            try {
                startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
            } catch (_: Exception) {
                // If the settings screen cannot be opened, the flow continues at once as if the
                // user had kept the current restrictions.
                settingsOpened = false
                startHistory()
            }
        })
        panel.addView(NativeUi.button(this, "Continuar con las restricciones actuales") { startHistory() })
        NativeUi.install(this, panel)
    }

    override fun onPostResume() {
        super.onPostResume()
        // Al volver de los ajustes, o si ya no hay restricciones, se inicia sin esperar al usuario.
        if (settingsOpened || getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName)) {
            startHistory()
        }
    }

    private fun startHistory() {
        // isFinishing also turns away calls that arrive after finish() has been requested.
        if (started || isFinishing) return
        started = true
        val app = application as TaldeRoApplication
        if (app.history.hasStoredGrant()) {
            try {
                // startForegroundService can throw when background starts are not allowed; the
                // user is told, and the chat then refreshes only when it is opened.
                startForegroundService(Intent(this, HistoryService::class.java))
            } catch (_: Exception) {
                Toast.makeText(this, "No se pudo activar el segundo plano. El chat se actualizará al abrirlo.", Toast.LENGTH_LONG).show()
            }
        }
        // Runs even without a grant, so the screen never stays open after a choice.
        finish()
    }
}
