/*
 * Hub runs the phone side of the photo link: a TLS server, a network advertiser, pairing codes and
 * the list of known laptops. It publishes everything the screen needs as one immutable State
 * snapshot. start hands off to a single-thread executor that runs startBlocking, which builds the
 * identity, the Api callbacks, the server and the advertiser, then schedules a ticker every two
 * seconds. Server threads report transfers through transferBegan and transferEnded, which take
 * wake and wifi locks. The ticker refreshes addresses and the notification, drops the locks once
 * transfers go idle, and stops the hub after long disuse. stop tears this down so that a later
 * start runs the full startup again.
 */
package io.github.calnozo.photopho

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.github.calnozo.photopho.gallery.MediaStoreLibrary
import io.github.calnozo.photopho.identity.Identity
import io.github.calnozo.photopho.net.Address
import io.github.calnozo.photopho.net.Addresses
import io.github.calnozo.photopho.net.Advertiser
import io.github.calnozo.photopho.pairing.Laptops
import io.github.calnozo.photopho.pairing.Pairing
import io.github.calnozo.photopho.server.Api
import io.github.calnozo.photopho.server.DeleteHandler
import io.github.calnozo.photopho.server.DeviceInfo
import io.github.calnozo.photopho.server.Server
import io.github.calnozo.photopho.service.Notifications
import io.github.calnozo.photopho.service.TransferService
import io.github.calnozo.photopho.service.TrashBroker
import io.github.calnozo.photopho.ui.Access
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Process-wide owner of the server, the advertiser, pairing and the transfer locks.
 * The UI only observes [state].
 */
object Hub {

    /**
     * One snapshot is replaced as a whole on every change, never mutated. lastSeen is the
     * wall-clock millis of the last request, and sentFiles and sentBytes mirror the counters only
     * when the notification is refreshed.
     */
    data class State(
        val running: Boolean = false,
        val failed: Boolean = false,
        val deviceName: String = "",
        val port: Int = 0,
        val addresses: List<Address> = emptyList(),
        val code: Pairing.Code? = null,
        val laptops: List<Laptops.Laptop> = emptyList(),
        val lastLaptop: String? = null,
        val lastSeen: Long = 0L,
        val deleteSupported: Boolean = false,
        val allowDelete: Boolean = false,
        val sentFiles: Long = 0L,
        val sentBytes: Long = 0L,
    )

    /**
     * Only Hub can assign this; because it is Compose snapshot state, composables that read it
     * recompose when it changes.
     */
    var state by mutableStateOf(State(deleteSupported = deleteSupported()))
        private set

    /** Held by each read-copy-write of [state], which server threads, the ticker and the UI all make. */
    private val stateLock = Any()

    /** Runs startup off the caller's thread, one start at a time. */
    private val starter = Executors.newSingleThreadExecutor { Thread(it, "photopho-start").apply { isDaemon = true } }
    /**
     * server being non-null is what marks the hub as started; startBlocking sets these and stop
     * clears all but laptops.
     */
    private var server: Server? = null
    private var advertiser: Advertiser? = null
    private var laptops: Laptops? = null
    private var ticker: ScheduledExecutorService? = null
    /**
     * Set by start; acquireLocks does nothing until it exists.
     */
    private var app: Context? = null

    /** Whether [TransferService] is running; the notification is only updated while it is. */
    @Volatile private var serviceRunning = false

    /**
     * Written from the UI thread and read by the ticker, hence volatile.
     */
    @Volatile private var uiVisible = false
    /**
     * Stays 0 if the screen was never hidden, so it then adds nothing to the idle check.
     */
    private val uiHiddenAt = AtomicLong(0)

    /**
     * Null whenever the lock is not held by Hub; created lazily per transfer burst.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    /**
     * Count of transfers in flight; lastTransfer is the millis of the latest begin or end.
     */
    private val activeTransfers = AtomicInteger(0)
    private val lastTransfer = AtomicLong(0)

    /** Totals shown on the transfer notification. */
    private val sentFiles = AtomicLong(0)
    private val sentBytes = AtomicLong(0)

    /**
     * Touched only from updateNotification on the ticker thread; 0 means nothing has been posted
     * yet.
     */
    private var notifiedAt = 0L
    private var notifiedLaptop: String? = null

    /** Trash requests need Android 11 or newer. */
    fun deleteSupported(): Boolean = Build.VERSION.SDK_INT >= 30

    private fun granted(context: Context, permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * How much of the media library the app can read. On Android 14 and newer a user-selected
     * grant counts as partial access; before Android 13 the answer is binary.
     */
    fun mediaAccess(context: Context): Access =
        if (Build.VERSION.SDK_INT >= 33) {
            // On Android 13+ images and videos are separate grants: both give Full, one gives
            // Partial; on 14+ a user-selected grant alone also gives Partial.
            val images = granted(context, Manifest.permission.READ_MEDIA_IMAGES)
            val videos = granted(context, Manifest.permission.READ_MEDIA_VIDEO)
            when {
                images && videos -> Access.Full
                images || videos -> Access.Partial
                Build.VERSION.SDK_INT >= 34 &&
                    granted(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) -> Access.Partial
                else -> Access.None
            }
        } else {
            // Below Android 13 one storage permission covers all media.
            if (granted(context, Manifest.permission.READ_EXTERNAL_STORAGE)) Access.Full else Access.None
        }

    /** Safe to call repeatedly; the actual start runs on [starter]. */
    fun start(context: Context) {
        // Keeps only the application context, so no activity is held after it is destroyed.
        val a = context.applicationContext
        app = a
        // Sticky: once the service has called start, this stays true until serviceStopped or
        // serviceTimedOut resets it.
        serviceRunning = serviceRunning || context is TransferService
        // Returns at once; repeated calls queue up and run one after another on starter.
        starter.execute { startBlocking(a) }
    }

    /** Tracks UI visibility so the idle stop does not fire while the screen is shown. */
    fun onScreen(visible: Boolean) {
        uiVisible = visible
        // Hiding starts the idle countdown used by tick.
        if (!visible) uiHiddenAt.set(System.currentTimeMillis())
    }

    /** Idempotent: once the server runs, a further call only refreshes the addresses. */
    @Synchronized
    private fun startBlocking(app: Context) {
        // @Synchronized shares Hub's monitor with stop, so a start and a stop never interleave.
        if (server != null) {
            synchronized(stateLock) { state = state.copy(addresses = Addresses.list()) }
            return
        }

        try {
            // Kept in filesDir, so the device id and fingerprint persist across runs.
            val identity = Identity.loadOrCreate(File(app.filesDir, "identity"))
            val name = deviceName(app)

            val pairing = Pairing(identity.fingerprint)
            // Pairing may invoke this from another thread, hence the lock around the copy.
            pairing.onNewCode = { code -> synchronized(stateLock) { state = state.copy(code = code) } }

            val laptops = Laptops(File(app.filesDir, "laptops.json")).also {
                it.onChange = { list -> synchronized(stateLock) { state = state.copy(laptops = list) } }
            }
            this.laptops = laptops

            // Built once per startup, so a renamed device shows the new name only after a stop and
            // start.
            val info = DeviceInfo(identity.deviceId, name, Build.MODEL, appVersion(app), identity.fingerprint)

            val library = MediaStoreLibrary(app)
            // Approves a delete only if every id resolves to a uri and the user confirms; with 3
            // ids and 2 uris it returns false without asking.
            val deleter = DeleteHandler(library) { ids ->
                val uris = ids.mapNotNull(library::uriOf)
                Build.VERSION.SDK_INT >= 30
                    && uris.size == ids.size
                    && TrashBroker.ask(app, uris)
            }
            val api = Api(
                library = library,
                pairing = pairing,
                laptops = laptops,
                info = { info },
                deleteState = {
                    when {
                        // Evaluated per request and reading the preference each time, so
                        // setAllowDelete takes effect without a restart.
                        !deleteSupported() -> "unsupported"
                        allowDelete(app) -> "on"
                        else -> "off"
                    }
                },
                deleter = deleter,
                onRequest = { laptop ->
                    val now = System.currentTimeMillis()
                    // Update at most once a second unless a different laptop shows up.
                    synchronized(stateLock) {
                        // Same laptop 800 ms after lastSeen: no copy; after 1,200 ms, or any
                        // request from another laptop name: lastLaptop and lastSeen update.
                        if (now - state.lastSeen > 1_000 || state.lastLaptop != laptop.name)
                            state = state.copy(lastLaptop = laptop.name, lastSeen = now)
                    }
                },
                transfers = object : Api.Transfers {
                    override fun began() = transferBegan()
                    override fun ended(bytes: Long, wholeFile: Boolean) = transferEnded(bytes, wholeFile)
                },
                access = {
                    if (mediaAccess(app) == Access.Partial) "partial" else "full"
                },
            )

            // server.start returns the bound port, and this.server is set only after start
            // succeeds.
            val server = Server(identity.sslContext(), api)
            val port = server.start()
            this.server = server

            val advertiser = Advertiser(app).also {
                // Advertised with the same port and fingerprint the server and DeviceInfo use.
                it.start(name, port, identity.deviceId, identity.fingerprint)
            }
            this.advertiser = advertiser

            // All startup fields are set in one copy, so observers never see running=true with a
            // zero port.
            state = state.copy(
                running = true,
                failed = false,
                deviceName = name,
                port = port,
                addresses = Addresses.list(),
                code = pairing.current(),
                laptops = laptops.all(),
                deleteSupported = deleteSupported(),
                allowDelete = allowDelete(app),
            )

            ticker = Executors.newSingleThreadScheduledExecutor {
                Thread(it, "photopho-tick").apply { isDaemon = true }
            }.also {
                // First tick after 2 s; fixed delay means the next one starts 2 s after the
                // previous finishes.
                it.scheduleWithFixedDelay({ tick(app, pairing) }, 2, 2, TimeUnit.SECONDS)
            }
        } catch (e: Exception) {
            // Undo what did start, so the next start call retries the full startup, and let the
            // screen show that the start failed.
            stop()
            // failed lets the screen show the error; running stays false until a later start
            // succeeds.
            synchronized(stateLock) { state = state.copy(running = false, failed = true) }
        }
    }

    private fun tick(app: Context, pairing: Pairing) {
        // The returned code is discarded here; state.code changes only through onNewCode.
        pairing.current()

        // Only re-emit on change, to avoid needless recomposition.
        val addresses = Addresses.list()
        // Compares by equality, so an unchanged address list causes no copy.
        synchronized(stateLock) { if (addresses != state.addresses) state = state.copy(addresses = addresses) }

        val now = System.currentTimeMillis()

        // Drop the wake and wifi locks once transfers have been idle for a while.
        if (activeTransfers.get() == 0 && now - lastTransfer.get() > LOCK_IDLE_MS) releaseLocks()

        updateNotification(app, now)

        // Stop the hub once nothing has used it for a while.
        val lastUse = maxOf(state.lastSeen, lastTransfer.get(), uiHiddenAt.get())
        if (!uiVisible && activeTransfers.get() == 0 && TrashBroker.pending == null &&
            now - lastUse > IDLE_STOP_MS
        ) {
            // The service is stopped before the hub's own parts.
            TransferService.stop(app)
            stop()
        }
    }

    /**
     * Called from server threads through Api.Transfers; each begin takes the locks again, which is
     * a no-op if they are held.
     */
    internal fun transferBegan() {
        activeTransfers.incrementAndGet()
        lastTransfer.set(System.currentTimeMillis())
        acquireLocks()
    }

    internal fun transferEnded(bytes: Long, wholeFile: Boolean) {
        activeTransfers.decrementAndGet()
        lastTransfer.set(System.currentTimeMillis())
        // bytes are counted for every transfer, but only one marked wholeFile raises the file
        // count.
        sentBytes.addAndGet(bytes)
        if (wholeFile) sentFiles.incrementAndGet()
    }

    @Synchronized
    private fun acquireLocks() {
        val a = app ?: return

        if (wakeLock == null) {
            // Non-reference-counted, with a 60 × 60,000 ms = one hour timeout as an upper bound if
            // no release comes.
            wakeLock = a.getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "photopho:transfer")
                .apply { setReferenceCounted(false); acquire(60 * 60_000L) }
        }
        if (wifiLock == null) {
            // Low-latency wifi mode exists from Android 10; older versions use the
            // high-performance mode.
            val mode = if (Build.VERSION.SDK_INT >= 29) WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                       else @Suppress("DEPRECATION") WifiManager.WIFI_MODE_FULL_HIGH_PERF
            wifiLock = a.getSystemService(WifiManager::class.java)
                .createWifiLock(mode, "photopho:transfer")
                .apply { setReferenceCounted(false); acquire() }
        }
    }

    @Synchronized
    private fun releaseLocks() {
        // isHeld guards release because the wake lock may already have ended through its one-hour
        // timeout.
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        wifiLock?.let { if (it.isHeld) it.release() }
        wifiLock = null
    }

    /** Refreshes the transfer notification with the current totals and laptop. */
    private fun updateNotification(app: Context, now: Long) {
        // Only while the foreground-service notification is in use, and at most once a second.
        if (!serviceRunning || now - notifiedAt < 1_000) return

        val files = sentFiles.get()
        // The laptop is named only if it made a request within the last 30 s; otherwise null is
        // shown.
        val laptop = if (now - state.lastSeen < 30_000) state.lastLaptop else null

        // Don't post again if nothing has changed.
        if (notifiedAt != 0L && files == state.sentFiles && laptop == notifiedLaptop) return

        notifiedAt = now
        notifiedLaptop = laptop
        // Keeps the on-screen totals equal to what the notification shows.
        synchronized(stateLock) { state = state.copy(sentFiles = files, sentBytes = sentBytes.get()) }
        app.getSystemService(NotificationManager::class.java)
            .notify(TransferService.NOTIFICATION_ID, Notifications.transfer(app, laptop, files, sentBytes.get()))
    }

    /** The service is gone; release its locks but keep the hub running. */
    fun serviceStopped() {
        // The hub keeps running and stays reachable; only the locks go.
        serviceRunning = false
        releaseLocks()
    }

    fun serviceTimedOut() {
        // Unlike serviceStopped, a timeout also shuts the hub down.
        serviceRunning = false
        stop()
    }

    @Synchronized
    fun stop() {
        // Also called from tick on the ticker thread; shutdownNow there only interrupts that
        // thread's current run.
        ticker?.shutdownNow()
        ticker = null
        advertiser?.stop()
        advertiser = null
        server?.stop()
        server = null
        releaseLocks()
        // Code, laptops and the other fields keep their last values; failed is not touched.
        synchronized(stateLock) { state = state.copy(running = false, port = 0) }
    }

    fun forget(laptopId: String) {
        // Does nothing before the first startBlocking has created laptops.
        laptops?.forget(laptopId)
    }

    fun setAllowDelete(context: Context, on: Boolean) {
        // apply writes the preference in the background, while state updates at once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(ALLOW_DELETE, on).apply()
        synchronized(stateLock) { state = state.copy(allowDelete = on) }
    }

    private fun allowDelete(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(ALLOW_DELETE, false)

    private fun deviceName(context: Context): String =
        Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
            ?.takeIf { it.isNotBlank() } ?: Build.MODEL

    private fun appVersion(context: Context): String = try {
        // An empty string stands in when the package has no version name or cannot be found.
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (_: PackageManager.NameNotFoundException) {
        ""
    }

    /**
     * 30 s of no transfers before the wake and wifi locks are dropped.
     */
    private const val LOCK_IDLE_MS = 30_000L

    /**
     * Five minutes of disuse, checked each tick, before the hub stops itself.
     */
    private const val IDLE_STOP_MS = 5 * 60_000L

    private const val PREFS = "photopho"
    private const val ALLOW_DELETE = "allow_delete"
}
