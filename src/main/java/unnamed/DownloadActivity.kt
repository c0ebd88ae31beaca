/*
 * Shows a download's progress and outcome in one text view. onCreate starts downloadFile on the
 * main scope with the intent's URL, and the view shows percentages, then the saved file's path or
 * the failure's message.
 */
package unnamed

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Downloads the dictionary file named by the starting intent's data into the app's files folder. */
class DownloadActivity : Activity() {
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val status = TextView(this)
        setContentView(status)
        // Without a URL nothing starts and the view stays empty.
        val url = intent.data ?: return
        scope.launch {
            val result = DictionaryDownloader(this@DownloadActivity).downloadFile(
                url.toString(), Uri.fromFile(filesDir), url.lastPathSegment ?: "dictionary",
                { progress -> runOnUiThread { status.text = "${(progress * 100).toInt()}%" } }, 3, 0
            )
            status.text = result.fold({ it.path }, { it.message })
        }
    }

    override fun onDestroy() {
        // Cancelling the scope also cancels any download still running.
        scope.cancel()
        super.onDestroy()
    }
}
