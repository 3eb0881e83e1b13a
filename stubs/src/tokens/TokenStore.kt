// Stand-in for the publisher's auth library (not served here): its token store, which the app
// creates but never reads.
package tokens

class TokenStore
