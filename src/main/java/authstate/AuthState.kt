package authstate

/**
 * What the fake-flow manager shows: the real access data, or one of the faked access cases.
 */
enum class AuthState {
    REAL_STATE,
    SUBSCRIBER_ACCESS,
    SUBSCRIBER_ACCESS_LIGHT,
    SUBSCRIBER_DEVICE_LIMIT_REACHED,
    IP_ACCESS,
    LOGGED_IN,
    LOGGED_OUT,
    AD_FREE_ACCESS,
    READING_LIST_ACCESS,
    GIFT_ACCESS,
}
