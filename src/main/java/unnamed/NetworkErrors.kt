package unnamed

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException

/** Tells network failures apart for the retry and the message of a failed download. */
object NetworkErrors {
    /** Any socket timeout, reading, writing or connecting. */
    fun isTimeout(err: Exception): Boolean = err is SocketTimeoutException

    /** A connect timeout: the socket's own, or the system's "Connection timed out" that OkHttp wraps. */
    fun isConnectTimeout(err: Exception): Boolean =
        err is SocketTimeoutException && err.message.orEmpty().contains("connect", true) ||
            err is ConnectException && err.cause?.message.orEmpty().contains("timed out", true)

    /** A connection or HTTP/2 stream that the peer reset. */
    fun isConnectionReset(err: Exception): Boolean =
        err is IOException && err.message.orEmpty().contains("reset", true)
}
