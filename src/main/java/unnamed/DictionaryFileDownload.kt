/*
 * Downloads one file over HTTP into a document directory given by a Uri. It streams the response
 * body to a content-resolver output stream and reports fractional progress as it goes. The
 * extension relies on DictionaryDownloader's httpClient, fileCreator and context, plus its
 * awaitResponse, cleanupTempFile and deletePartialDownload helpers. Errors come back as
 * Result.failure with a localized message, while cancellation is rethrown after partial output is
 * removed. Retryable network errors restart the whole download recursively with attempt + 1 after
 * an exponential backoff, until attempt reaches maxRetries.
 */
package unnamed

import android.net.Uri
import android.util.Log
import com.example.research.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.CancellationException

/**
 * Runs entirely on Dispatchers.IO and, on success, yields the Uri of the written document.
 */
internal suspend fun DictionaryDownloader.downloadFile(
    url: String,
    listDirUri: Uri,
    filename: String,
    progressCallback: (Float) -> Unit,
    maxRetries: Int,
    attempt: Int
): Result<Uri> = withContext(Dispatchers.IO) {
    // These are declared outside the try so that the catch block can release whichever of them had
    // been acquired before the failure.
    var call: Call? = null
    var response: Response? = null
    var destUri: Uri? = null
    var os: OutputStream? = null

    try {
        ensureActive()

        // Download the file
        val request = Request.Builder()
            .url(url)
            .header("Cache-Control", "no-cache, no-store, must-revalidate")
            .build()
        call = httpClient.newCall(request)
        response = awaitResponse(call)

        if (!response.isSuccessful) {
            response.close()
            // The status code still reads correctly after close, because closing only releases the
            // body.
            val httpCode = response.code

            val errorRes =
                when (httpCode) {
                    403 -> R.string.download_file_forbidden
                    404 -> R.string.download_file_not_found
                    500, 502, 503, 504 ->
                        R.string.download_server_error

                    else ->
                        R.string.download_file_error
                }

            // Only the generic message takes a format argument: for example, a 418 response
            // formats download_file_error with 418.
            val errorMsg = if (errorRes == R.string.download_file_error) {
                context.getString(errorRes, httpCode)
            } else {
                context.getString(errorRes)
            }

            return@withContext Result.failure(ErrorInfo(errorMsg, response.code))
        }

        ensureActive()
        val body = response.body
        // OkHttp reports -1 when the length is unknown, so every totalSize > 0 check below skips
        // progress and the size-shortfall check in that case.
        val totalSize = body.contentLength()

        destUri = fileCreator.create(listDirUri, filename, true)

        // Check if the file was created successfully; if not, clean up and try once more after a short delay
        if (destUri == null) {
            withContext(Dispatchers.IO) {
                fileCreator.deleteExisting(listDirUri, filename)
            }
            // A stale document is deleted first, then creation is tried exactly once more before
            // giving up.
            delay(DictionaryDownloader.FILE_CREATE_RETRY_DELAY)
            destUri = fileCreator.create(listDirUri, filename, true)
            if (destUri == null) {
                response.close()
                val errorMsg = context.getString(R.string.download_failed_create_file, filename)
                return@withContext Result.failure(IOException(errorMsg))
            }
        }

        // Mode "wt" truncates any existing content, so leftover bytes from an earlier, longer file
        // cannot trail the new data.
        os = context.contentResolver.openOutputStream(destUri, "wt")
        if (os == null) {
            response.close()
            val errorMsg = context.getString(R.string.download_failed_open_output_stream, filename)
            return@withContext Result.failure(IOException(errorMsg))
        }

        os.use { output ->
            body.byteStream().use { inputSource ->
                val buf = ByteArray(8192) // 8 KiB buffer

                var downloadedSize = 0L
                var lastYieldDownloadedSize = 0L
                // Give other coroutines a chance to run after every 256 KiB written
                val step = 262144L
                var lastPercent = -1

                while (true) {
                    // Each read returns at most 8192 bytes, or -1 at the end of the stream.
                    val len = inputSource.read(buf)
                    if (len == -1) break

                    // Checking before every write lets cancellation stop the copy between chunks.
                    // The resulting CancellationException reaches the catch block below.
                    ensureActive()
                    output.write(buf, 0, len)

                    downloadedSize += len

                    if (totalSize > 0) {
                        // For example, with totalSize 1,000,000 and 81,920 bytes written, progress
                        // is 0.08192 and percent is 8. The callback fires only when that whole
                        // number changes, or on every chunk once it reaches 100.
                        val progress = downloadedSize.toFloat() / totalSize
                        val percent = (progress * 100f).toInt()

                        // Notify only when the whole percentage changes, and always once complete
                        if (percent != lastPercent || percent >= 100) {
                            progressCallback(progress)
                            lastPercent = percent
                        }
                    }

                    // The count is in bytes rather than reads, since reads can return less than a
                    // full buffer. With full 8 KiB reads, this yields once every 32 chunks.
                    if (downloadedSize - lastYieldDownloadedSize >= step) {
                        lastYieldDownloadedSize = downloadedSize
                        yield()
                    }
                }
            }
        }

        response.close()

        // Verify the written file is neither empty nor shorter than announced
        val file = fileCreator.findFile(destUri)
        // If the file cannot be found, the checks are skipped and the download still succeeds. For
        // example, 900 bytes written against 1000 announced deletes the file and reports it as
        // incomplete.
        if (file != null && file.exists()) {
            val size = file.length()
            if (size == 0L) {
                file.delete()
                val errorMsg = context.getString(R.string.download_file_empty)
                return@withContext Result.failure(IOException(errorMsg))
            }
            if (totalSize > 0 && size < totalSize) {
                file.delete()
                val errorMsg = context.getString(R.string.download_file_incomplete)
                return@withContext Result.failure(IOException(errorMsg))
            }
        }

        Result.success(destUri)
    } catch (err: Exception) {
        // Cancelling the call aborts any network transfer still in flight.
        call?.cancel()
        response?.close()
        // Close the output stream
        os?.close()

        // Cancellation is rethrown rather than wrapped in a Result, so the caller's coroutine
        // still sees it.
        if (err is CancellationException) {
            cleanupTempFile(listDirUri, filename)
            deletePartialDownload(destUri, listDirUri, filename)
            throw err
        }

        val isRetryable =
            if (NetworkErrors.isConnectionReset(err) || NetworkErrors.isTimeout(err) || NetworkErrors.isConnectTimeout(err)) {
                true
            } else if (err is IOException) {
                val message = err.message ?: ""
                // These are case-insensitive substring checks on the message. Any other exception
                // type that the classifiers above do not recognize is never retried.
                message.contains("connection", true) ||
                    message.contains("connection reset", true) ||
                    message.contains("connection refused", true) ||
                    message.contains("network", true) ||
                    message.contains("unreachable", true) ||
                    message.contains("no route", true) ||
                    message.contains("broken pipe", true) ||
                    message.contains("ECONNRESET", true) ||
                    message.contains("ECONNREFUSED", true) ||
                    message.contains("ENETUNREACH", true)
            } else {
                false
            }

        // For example, with maxRetries 3 and a first attempt of 0, up to four requests are made in
        // total.
        if (isRetryable && attempt < maxRetries) {
            cleanupTempFile(listDirUri, filename)
            deletePartialDownload(destUri, listDirUri, filename)

            // Exponential backoff, capped at the maximum delay
            val backoff = (DictionaryDownloader.RETRY_BASE_DELAY * (1 shl attempt))
                .coerceAtMost(DictionaryDownloader.MAX_RETRY_DELAY)
            delay(backoff)

            // The same progressCallback is reused, so progress starts again from zero.
            return@withContext downloadFile(url, listDirUri, filename, progressCallback, maxRetries, attempt + 1)
        }

        Log.e("DictionaryDownloader", "Download failed for $url", err)
        cleanupTempFile(listDirUri, filename)
        deletePartialDownload(destUri, listDirUri, filename)

        // The first matching case wins, and the original exception is kept as the cause.
        val errorMessage = when {
            NetworkErrors.isTimeout(err) -> context.getString(R.string.download_timeout)
            NetworkErrors.isConnectTimeout(err) -> context.getString(R.string.download_connection_timeout)
            NetworkErrors.isConnectionReset(err) -> context.getString(R.string.download_connection_reset)
            err is SecurityException -> context.getString(R.string.download_no_write_permission)
            else -> context.getString(R.string.download_error)
        }
        Result.failure(IOException(errorMessage, err))
    }
}
