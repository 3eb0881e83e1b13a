// Stand-in for the Usercentrics consent SDK's internal host resolver (not served here).
package network

interface NetworkResolver {
    val baseUrl: String
}
