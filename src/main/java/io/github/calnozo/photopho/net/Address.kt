package io.github.calnozo.photopho.net

/** A reachable IPv4 address on this phone. cable = on a USB tethering interface — preferred. */
data class Address(val ip: String, val cable: Boolean)
