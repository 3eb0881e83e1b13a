/*
 * Supplies the fixed tag that authentication code logs under.
 */
package app.auth

object AuthLogTag {
    fun get(): String = "AuthManager"
}
