/*
 * Runs downloadFile against a local MockWebServer under Robolectric, saving "words.dic" into the
 * app's files folder, then checks the result's value or message and the file left behind. Each
 * test enqueues its responses first, because download blocks until the call ends. The client's
 * short read timeout turns a delayed response into a timeout.
 */
package unnamed

import android.net.Uri
import com.example.research.R
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class DictionaryDownloaderTest {
    private val server = MockWebServer()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * 300 ms is far below the 2-second header delay of delayed(), so each such attempt fails by
     * timeout.
     */
    private val client = OkHttpClient.Builder().readTimeout(300, TimeUnit.MILLISECONDS).build()
    private val downloader = DictionaryDownloader(context, client)
    private val dir = context.filesDir
    private val file = File(dir, "words.dic")

    @Before
    fun start() = server.start()

    @After
    fun stop() = server.close()

    /**
     * By default there are no retries, so each call uses one response; runBlocking hands the
     * result straight to plain assertions.
     */
    private fun download(maxRetries: Int = 0, folder: File = dir) = runBlocking {
        downloader.downloadFile(server.url("/words.dic").toString(), Uri.fromFile(folder), "words.dic", {}, maxRetries, 0)
    }

    private fun delayed() = MockResponse.Builder().body("late").headersDelay(2, TimeUnit.SECONDS).build()

    @Test
    fun httpErrorsGiveTheirMessages() {
        // 403, 404 and 503 each map to their own message, while 418 gets the generic message
        // carrying the code.
        for ((code, expected) in listOf(
            403 to context.getString(R.string.download_file_forbidden),
            404 to context.getString(R.string.download_file_not_found),
            503 to context.getString(R.string.download_server_error),
            418 to context.getString(R.string.download_file_error, 418),
        )) {
            server.enqueue(MockResponse(code = code))
            val error = download().exceptionOrNull() as ErrorInfo
            assertEquals(expected, error.message)
            assertEquals(code, error.code)
        }
        // Pins the generic message's default text, showing that the code is formatted into it.
        assertEquals("Download failed with HTTP status 418.", context.getString(R.string.download_file_error, 418))
    }

    @Test
    fun fileFailuresGiveTheirMessagesAndLeaveNoFile() {
        // A response with no body fails as empty, and no file is left behind.
        server.enqueue(MockResponse())
        assertEquals(context.getString(R.string.download_file_empty), download().exceptionOrNull()?.message)
        assertFalse(file.exists())

        server.enqueue(MockResponse(body = "aardvark\n"))
        // This folder never exists, so creating the file fails on both tries.
        val missingFolder = File(dir, "missing")
        assertEquals(
            context.getString(R.string.download_failed_create_file, "words.dic"),
            download(folder = missingFolder).exceptionOrNull()?.message
        )
    }

    @Test
    fun fileCreatedOnTheSecondTryGetsTheBody() {
        val lateFolder = File(dir, "late")
        server.enqueue(MockResponse(body = "aardvark\n"))
        // The folder appears between the first try (at the response) and the second (500 ms later).
        thread { server.takeRequest(); Thread.sleep(250); lateFolder.mkdir() }
        download(folder = lateFolder).getOrThrow()
        assertEquals("aardvark\n", File(lateFolder, "words.dic").readText())
    }

    @Test
    fun timeoutIsRetriedAndTheSecondAttemptSavesTheFile() {
        // The first attempt times out; the single retry gets the second response and saves its
        // body.
        server.enqueue(delayed())
        server.enqueue(MockResponse(body = "aardvark\nabacus\n"))
        assertEquals(Uri.fromFile(file), download(maxRetries = 1).getOrThrow())
        assertEquals("aardvark\nabacus\n", file.readText())
    }

    @Test
    fun timeoutWithNoRetriesLeftGivesTheTimeoutMessage() {
        server.enqueue(delayed())
        // With no retries the timeout is final, and it leaves no file.
        assertEquals(context.getString(R.string.download_timeout), download().exceptionOrNull()?.message)
        assertFalse(file.exists())
    }
}
