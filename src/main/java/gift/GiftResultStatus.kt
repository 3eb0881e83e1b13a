package gift

/** How a gift request to the backend ended. */
enum class GiftResultStatus {
    SUCCESSFUL,
    FAILED,
    UNAUTHORIZED,
    MISSING_INTERNET_CONNECTION,
}
