package cmp

import com.usercentrics.sdk.ui.PredefinedUIResponse

/**
 * Arguments are passed by position. Reordering the response fields would silently swap values.
 */
fun PredefinedUIResponse.toUserConsentResponse(): UsercentricsConsentUserResponse {
    return UsercentricsConsentUserResponse(
        userInteraction,
        consents,
        controllerId
    )
}
