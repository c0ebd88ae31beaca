/*
 * Starts DownloadActivity on a MockWebServer URL under Robolectric and reads what its text view
 * ends up showing. shownAfterDownloading polls the main looper, because progress and the result
 * reach the view only through main-thread tasks, until the text is neither empty nor a percentage.
 */
package unnamed

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import com.example.research.R
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadActivityTest {
    private val server = MockWebServer().apply { start() }

    @After
    fun stop() = server.close()

    /** Starts the activity on the URL and runs the main looper until the view shows more than a percentage. */
    private fun shownAfterDownloading(path: String): Pair<DownloadActivity, String> {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(server.url(path).toString()))
        // setup() runs onCreate, which launches the download.
        val activity = Robolectric.buildActivity(DownloadActivity::class.java, intent).setup().get()
        val view = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        // At most 1000 rounds of 10 ms, about ten seconds, before giving up.
        repeat(1000) {
            // Runs posted tasks, including progress updates and the coroutine's resumption.
            shadowOf(Looper.getMainLooper()).idle()
            if (view.text.isNotEmpty() && !view.text.endsWith("%")) return activity to view.text.toString()
            Thread.sleep(10)
        }
        throw AssertionError("nothing shown but '${view.text}'")
    }

    @Test
    fun downloadsTheFileAndShowsItsPath() {
        val bytes = ByteArray(12000) { (it % 251).toByte() }
        server.enqueue(MockResponse.Builder().body(okio.Buffer().write(bytes)).build())
        // The URL's last path segment, "words.dic", becomes the saved file's name.
        val (activity, shown) = shownAfterDownloading("/dictionaries/words.dic")
        val saved = File(activity.filesDir, "words.dic")
        // On success the view shows the file's path, and the saved bytes must match exactly.
        assertEquals(saved.path, shown)
        assertArrayEquals(bytes, saved.readBytes())
    }

    @Test
    fun notFoundShowsItsMessage() {
        server.enqueue(MockResponse(code = 404))
        val (activity, shown) = shownAfterDownloading("/missing.dic")
        assertEquals(activity.getString(R.string.download_file_not_found), shown)
    }
}
