// Stand-in for the publisher's auth library (dk.jp.jpauthmanager, not served here): the latest
// access-management answer, written from its callers.
package dk.jp.jpauthmanager.entities.internal

import dk.jp.jpauthmanager.entities.bff.accessManagement.AccessManagementResponse

data class AccessManagementResponseState(
    val accessManagementResponse: AccessManagementResponse?,
)
