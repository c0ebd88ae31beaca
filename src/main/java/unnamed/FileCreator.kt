package unnamed

import android.net.Uri
import java.io.File

/** Creates, finds and deletes files of a folder given as a file:// Uri. */
class FileCreator {
    /** Creates dirUri/name, replacing an existing file when overwrite is set; null when it can't be created. */
    fun create(dirUri: Uri, name: String, overwrite: Boolean): Uri? {
        // With a null path, Java's File uses the name alone.
        val file = File(dirUri.path, name)
        if (overwrite) file.delete()
        // createNewFile gives false for an existing file and throws when the folder is missing;
        // both return null.
        return runCatching { if (file.createNewFile()) Uri.fromFile(file) else null }.getOrNull()
    }

    fun deleteExisting(dirUri: Uri, name: String): Boolean = File(dirUri.path, name).delete()

    fun findFile(uri: Uri): File? = uri.path?.let(::File)
}
