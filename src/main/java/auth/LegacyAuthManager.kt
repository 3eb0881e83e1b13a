package auth

/**
 * The older flow's name for the same browser login; nothing in the code tells the two apart.
 */
typealias LegacyAuthManager = AuthManagerImpl
