/*
 * Holds the top-level document as a list of clients plus one project info object.
 */
package dk.jp.common.entities.googleServices

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class GoogleServicesEntity(
    val client: List<Client>,
    @SerialName("project_info")
    val projectInfo: ProjectInfo
)
