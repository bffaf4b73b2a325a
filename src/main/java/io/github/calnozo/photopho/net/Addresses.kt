/*
 * Lists the phone's IPv4 addresses on interfaces that are up and not loopback, drops loopback and
 * link-local ones, and flags as cable those whose interface name starts with a tethering prefix.
 */
package io.github.calnozo.photopho.net

import java.net.Inet4Address
import java.net.NetworkInterface

object Addresses {
    private val cableNames = listOf("rndis", "usb", "ncm")

    /** Usable IPv4 addresses, cable interfaces first. */
    fun list(): List<Address> {
        val out = ArrayList<Address>()
        val ifaces = try { NetworkInterface.getNetworkInterfaces()?.toList() ?: emptyList() }
                     catch (e: Exception) { emptyList() }
        for (ifc in ifaces) {
            if (!ifc.isUp || ifc.isLoopback) continue
            for (a in ifc.inetAddresses.toList()) {
                if (a !is Inet4Address || a.isLoopbackAddress || a.isLinkLocalAddress) continue
                val ip = a.hostAddress ?: continue
                out.add(Address(ip, cableNames.any { ifc.name.startsWith(it) }))
            }
        }
        // The sort is stable, so cable entries come first and each group keeps the interface
        // order.
        return out.sortedByDescending { it.cable }
    }
}
