/*
 * Plain value holder for the operating system, its version and the device model.
 */
package app.model

data class DeviceInfo(
    val os: String,
    val osVersion: String,
    val deviceModel: String,
)
