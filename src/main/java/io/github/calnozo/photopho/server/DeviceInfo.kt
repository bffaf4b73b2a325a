package io.github.calnozo.photopho.server

/** The phone's identity, name, model, app version and fingerprint. */
data class DeviceInfo(
    val deviceId: String,
    val name: String,
    val model: String,
    val appVersion: String,
    val fingerprint: String,
)
