// Stand-in for the publisher's auth library (dk.jp.jpauthmanager, not served here): the OpenID tokens sent to
// the backend, written from its callers.
package dk.jp.jpauthmanager.entities.bff.accessManagement

import kotlinx.serialization.Serializable

@Serializable
data class Tokens(
    val idToken: String?,
    val accessToken: String?,
)
