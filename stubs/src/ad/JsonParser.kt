// Stand-in for the Usercentrics consent SDK's internal JSON setup (not served here).
package ad

import kotlinx.serialization.json.Json

/** Decodes the SDK's cached payloads; keys the classes don't know are skipped. */
class JsonParser(val json: Json = setupJsonDecoder())

fun setupJsonDecoder(): Json = Json { ignoreUnknownKeys = true }
