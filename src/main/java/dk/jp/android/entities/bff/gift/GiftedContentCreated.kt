package dk.jp.android.entities.bff.gift

import kotlinx.serialization.Serializable

/**
 * A gift of one article; nativeAppTokenUrl is the link that opens it for the receiver.
 */
@Serializable
data class GiftedContentCreated(
    val articleId: Int? = null,
    val nativeAppTokenUrl: String? = null,
)
