package io.github.calnozo.photopho.net

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

/** Advertises `_photopho._tcp` via NSD so this phone can be discovered on the network. */
class Advertiser(context: Context) {
    private val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private var listener: NsdManager.RegistrationListener? = null

    @Synchronized
    fun start(name: String, port: Int, deviceId: String, fingerprint: String) {
        // A second start while registered is ignored, even with a new name or port; call stop
        // first.
        if (listener != null) return
        val info = NsdServiceInfo().apply {
            serviceName = name
            serviceType = "_photopho._tcp"
            setPort(port)
            setAttribute("v", "1")
            setAttribute("id", deviceId)
            setAttribute("fp", fingerprint.take(16))
            setAttribute("os", "android")
        }
        val l = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) {}
            override fun onRegistrationFailed(info: NsdServiceInfo, code: Int) {
                synchronized(this@Advertiser) { if (listener === this) listener = null }
            }
            override fun onServiceUnregistered(info: NsdServiceInfo) {}
            override fun onUnregistrationFailed(info: NsdServiceInfo, code: Int) {}
        }
        // The listener is kept only if registerService returns normally, and dropped when the
        // registration fails later, so a failed attempt leaves start retryable.
        try { nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, l); listener = l }
        catch (e: RuntimeException) {}   // registration failure is non-fatal
    }

    @Synchronized
    fun stop() {
        val l = listener ?: return
        // Cleared before unregistering, so a failing unregister still lets start register again.
        listener = null
        try { nsd.unregisterService(l) } catch (e: RuntimeException) {}
    }
}
