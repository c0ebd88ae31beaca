package unnamed

import android.content.Context
import android.net.Uri
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.coroutines.executeAsync

/** Downloads dictionary files with [downloadFile]; the client is a parameter so tests can shorten its timeouts. */
class DictionaryDownloader(
    val context: Context,
    val httpClient: OkHttpClient = OkHttpClient()
) {
    /**
     * One creator serves every call on this downloader.
     */
    val fileCreator = FileCreator()

    /** Suspends until the response's headers arrive; cancelling the coroutine cancels the call. */
    suspend fun awaitResponse(call: Call): Response = call.executeAsync()

    /** Deletes whatever a failed attempt left under the file's name in the folder. */
    fun cleanupTempFile(listDirUri: Uri, filename: String) {
        // The delete result is ignored, so a name with no file left behind is not an error.
        fileCreator.deleteExisting(listDirUri, filename)
    }

    /** Deletes the destination file, when one was created. */
    fun deletePartialDownload(destUri: Uri?, listDirUri: Uri, filename: String) {
        // A null destUri means no file was created, so nothing is deleted.
        destUri?.let { fileCreator.findFile(it)?.delete() }
    }

    /**
     * The second-try file test counts on FILE_CREATE_RETRY_DELAY staying above its 250 ms wait.
     */
    companion object {
        /** Milliseconds before a file that could not be created is tried once more. */
        const val FILE_CREATE_RETRY_DELAY = 500L

        /** Milliseconds before the first retry of a network failure; each retry doubles it. */
        const val RETRY_BASE_DELAY = 1000L

        /** The longest wait between retries, in milliseconds. */
        const val MAX_RETRY_DELAY = 16000L
    }
}
