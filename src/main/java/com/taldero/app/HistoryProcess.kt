/*
 * Runs a history sync runtime on behalf of a browser page and a service. All runtime and grant
 * changes happen on one background thread dispatcher, while browser callbacks and state publishing
 * are posted to the main looper. prepare saves a grant and activates its store fence, but starts a
 * runtime only after serviceStarted has set running. serviceStopped closes the runtime, and revoke
 * clears the vault and store and then stops the service. A lifecycle revision counter lets queued
 * main-thread work see that a newer prepare or revoke has replaced it.
 */
package com.taldero.app

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Process
import com.taldero.history.HistoryCheckpoint
import com.taldero.history.HistoryGrant
import com.taldero.history.HistoryGrantVault
import com.taldero.history.HistoryRuntime
import com.taldero.history.HistorySecretBox
import com.taldero.history.HistorySqliteStore
import java.net.URI
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Dispatcher
import okhttp3.OkHttpClient

class HistoryProcess(
  private val context: Context,
  private val clientFactory: () -> OkHttpClient = { newClient() },
  val browserOrigin: String = "https://www.callhost.example",
) {
  // The origin must be a bare https origin: no path, query, fragment or user info.
  init {
    val uri = URI(browserOrigin)
    require(
      uri.scheme == "https" && uri.host != null && uri.rawPath.isEmpty() &&
      uri.rawQuery == null && uri.rawFragment == null && uri.rawUserInfo == null,
    )
  }

  // Every coroutine in scope, including runtime child scopes, runs on this one daemon thread, so
  // runtime creation, closing and requests launched here never overlap.
  private val executor = Executors.newSingleThreadExecutor { thread("history-owner", it) }.asCoroutineDispatcher()
  private val scope = CoroutineScope(SupervisorJob() + executor)
  private val main = Handler(Looper.getMainLooper())
  private val box = HistorySecretBox()
  val vault = HistoryGrantVault(context, box)
  private val store = HistorySqliteStore(context, box)
  private var sender: ((String) -> Unit)? = null
  private var presenter: (() -> Unit)? = null
  private var browserOwner: Any? = null
  private var runtime: HistoryRuntime? = null
  @Volatile private var grant: HistoryGrant? = null
  @Volatile var status = "inactive"
    private set
  @Volatile var running = false
    private set
  @Volatile private var lifecycleRevision = 0L
  val commands = HistoryCommandSession(this) { message -> main.post { sender?.invoke(message) } }

  fun attachBrowser(send: (String) -> Unit, present: () -> Unit): Any {
    // Each attach returns a new identity token, and detachBrowser compares by reference, so a late
    // detach from an earlier browser leaves the current one attached.
    val owner = Any(); browserOwner = owner; sender = send; presenter = present; return owner
  }

  fun detachBrowser(owner: Any?) {
    if (owner == null || browserOwner !== owner) return
    browserOwner = null; sender = null; presenter = null; commands.detach()
  }

  fun hasStoredGrant(): Boolean = context.getSharedPreferences("native-history", Context.MODE_PRIVATE).contains("grant")
  fun currentGrant(): HistoryGrant? = grant

  suspend fun prepare(next: HistoryGrant) {
    withContext(executor) {
      // The grant must match this installation and must not have expired. Expiry is compared in
      // whole seconds: expiresAt 1000 passes while the clock reads 999.9 s, which truncates to
      // 999.
      require(next.installation == vault.installation && next.expiresAt > System.currentTimeMillis()/1000)
      // When the same grant is already running, no restart happens; the live runtime only gets a
      // forced request.
      if (grant != next || !running || runtime == null) {
        runtime?.close()
        runtime = null
        // Bumping the revision here makes any stopService still queued by an earlier revoke skip.
        ++lifecycleRevision
        vault.write(next)
        store.activate(next.fence)
        grant = next
        status = "prepared"
        // If the service has not started yet, the runtime is started later by serviceStarted,
        // which reads this grant back from the vault.
        if (running) startRuntime(next)
      } else runtime?.request(true)
    }
    // The presenter is called only while the service is not running.
    main.post { commands.publishState(); if (!running) presenter?.invoke() }
  }

  fun serviceStarted() {
    running = true
    scope.launch {
      val stored = vault.read()
      // A missing grant, or one whose expiresAt is at or before now in seconds, is revoked, and
      // that also stops the service.
      if (stored == null || stored.expiresAt <= System.currentTimeMillis()/1000) revoke()
      else { grant = stored; store.activate(stored.fence); startRuntime(stored) }
    }
  }

  private fun startRuntime(current: HistoryGrant) {
    runtime?.close()
    // The status and revoke callbacks first check grant === current, so late callbacks from a
    // replaced runtime change nothing.
    val candidate = HistoryRuntime(current, store, clientFactory(),
      CoroutineScope(SupervisorJob(scope.coroutineContext[Job]) + executor),
      { next -> if (grant === current) { status = next; main.post { commands.publishState() } } },
      { scope.launch { if (grant === current) revoke() } })
    candidate.start()
    runtime = candidate
  }

  fun serviceStopped() {
    running = false
    // running is checked again inside the coroutine, so teardown is skipped if serviceStarted ran
    // before this coroutine did.
    scope.launch { if (!running) { runtime?.close(); runtime = null; status = "inactive"; main.post { commands.publishState() } } }
  }

  suspend fun snapshot(room: String): HistoryCheckpoint? = withContext(executor) { runtime?.snapshot(room) }
  // Without a runtime the answer is false.
  suspend fun canExport(room: String, revision: Long): Boolean = withContext(executor) { runtime?.canExport(room, revision) == true }
  fun reconcile() { scope.launch { runtime?.request(true) } }
  fun networkAvailable() { scope.launch { runtime?.networkAvailable() } }

  suspend fun revoke(): Boolean = withContext(executor) {
    val current = grant ?: vault.read()
    runtime?.close(); runtime = null
    (current?.fence ?: store.current())?.let { store.revoke(it) }
    vault.clear(); grant = null; status = "inactive"
    val revision = ++lifecycleRevision
    // Only stop the service if no newer prepare or revoke happened in between.
    main.post {
      if (lifecycleRevision == revision) {
        context.stopService(Intent(context, HistoryService::class.java))
        commands.publishState()
      }
    }
  }

  companion object {
    /**
     * Worker threads run at background priority and are daemon threads, so they never keep the
     * process alive.
     */
    private fun thread(name: String, work: Runnable) = Thread({ Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND); work.run() }, name).apply { isDaemon = true }
    /**
     * Network calls run on two background threads, and redirects are never followed.
     */
    private fun newClient() = OkHttpClient.Builder()
      .dispatcher(Dispatcher(Executors.newFixedThreadPool(2) { thread("history-network", it) }))
      .connectTimeout(5, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS)
      .pingInterval(45, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).build()
  }
}
