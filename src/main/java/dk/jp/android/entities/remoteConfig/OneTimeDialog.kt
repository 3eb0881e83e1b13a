package dk.jp.android.entities.remoteConfig

import kotlinx.serialization.Serializable

/** A message from remote config shown once per device between its start and end dates. */
@Serializable
data class OneTimeDialog(
    val uuid: String,
    val title: String? = null,
    val body: String? = null,
    val start: String? = null,
    val end: String? = null,
    val priority: Int = 0,
)
