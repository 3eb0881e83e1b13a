package core

/**
 * How an analytics upload ended.
 */
enum class SendResult {
    Success,
    BadRequest,
    ServerError,
    Other,
}
