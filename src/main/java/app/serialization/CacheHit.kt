package app.serialization

import kotlinx.serialization.json.Json

/**
 * The JSON format for backend responses and cached rows. Fields the app doesn't know are skipped,
 * so a newer backend doesn't break decoding.
 */
data class CacheHit(
    val json: Json = Json { ignoreUnknownKeys = true },
) : SerializationInterface
