package cmp

import com.usercentrics.sdk.ui.PredefinedUIResponse

/**
 * Arguments are passed by position. Reordering the response fields would silently swap values, and
 * only the first one goes through UserInteractionMapper.
 */
fun PredefinedUIResponse.toUserConsentResponse(): UsercentricsConsentUserResponse {
    return UsercentricsConsentUserResponse(
        UserInteractionMapper.map(d()),
        b(),
        c()
    )
}
