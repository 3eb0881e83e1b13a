package core

import kotlinx.serialization.SerializationException

/**
 * Turns an upload failure into a SendResult.
 */
object ExceptionMapper {
    /**
     * Data that cannot be serialized is the client's fault (BadRequest); anything else, network
     * failures included, is Other.
     */
    fun map(e: Exception): SendResult = when (e) {
        is SerializationException -> SendResult.BadRequest
        else -> SendResult.Other
    }
}
