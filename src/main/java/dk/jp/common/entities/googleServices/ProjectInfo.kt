package dk.jp.common.entities.googleServices

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The project_info object of google-services.json; all three keys are required.
 */
@Serializable
internal data class ProjectInfo(
    @SerialName("project_number") val projectNumber: String,
    @SerialName("project_id") val projectId: String,
    @SerialName("storage_bucket") val storageBucket: String
)
