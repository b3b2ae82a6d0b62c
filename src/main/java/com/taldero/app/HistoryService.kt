/*
 * Runs as a foreground service with a silent, ongoing notification so the chat history process
 * keeps working in the background. onCreate builds the low-importance channel and the
 * notification, enters the foreground, and registers a default-network callback that tells the
 * history process when a network becomes available. onStartCommand stops the service when no grant
 * is stored and otherwise starts the process once. onDestroy unregisters the callback, tells the
 * process it has stopped and removes the notification.
 */
package com.taldero.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.IBinder

/** Servicio en primer plano que mantiene activo el historial del chat. */
class HistoryService : Service() {
    /**
     * True only if registering the network callback succeeded, so onDestroy unregisters only what
     * was registered.
     */
    private var watching = false
    private var connectivity: ConnectivityManager? = null
    /**
     * Looked up through the Application on each access rather than stored in the service.
     */
    private val history get() = (application as TaldeRoApplication).history

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = history.networkAvailable()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(CHANNEL, "Actualización del chat", NotificationManager.IMPORTANCE_LOW).apply {
            setSound(null, null)
            enableVibration(false)
            enableLights(false)
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
        // Tapping the notification opens AppActivity with a fixed action. Android 12 and later
        // require a mutability flag, and FLAG_UPDATE_CURRENT replaces any earlier intent with the
        // same request code.
        val open = PendingIntent.getActivity(this, ID, Intent(this, AppActivity::class.java).setAction("com.taldero.mobile.OPEN"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Mente Uno")
            .setContentText("Chat en segundo plano")
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setBadgeIconType(Notification.BADGE_ICON_NONE)
            .build()
        // startForeground runs in onCreate so it comes soon after startForegroundService, as the
        // system requires. API 34 also needs a foreground service type, and older versions use the
        // untyped overload.
        if (Build.VERSION.SDK_INT >= 34) startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        else startForeground(ID, notification)
        connectivity = getSystemService(ConnectivityManager::class.java)
        try {
            connectivity?.registerDefaultNetworkCallback(callback)
            watching = true
        } catch (_: Exception) {}
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without a stored grant there is nothing to keep alive, and START_NOT_STICKY stops the
        // system from recreating the service.
        if (!history.hasStoredGrant()) { stopSelf(); return START_NOT_STICKY }
        // Repeated start commands, including a sticky restart, do not start the history process a
        // second time.
        if (!history.running) history.serviceStarted()
        return START_STICKY
    }

    override fun onDestroy() {
        if (watching) try { connectivity?.unregisterNetworkCallback(callback) } catch (_: Exception) {}
        history.serviceStopped()
        // STOP_FOREGROUND_REMOVE also removes the ongoing notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        const val ID = 7312
        const val CHANNEL = "history-background-v1"
    }
}
