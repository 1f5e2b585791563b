package storage

import android.content.Context
import java.io.File

/** Where the app keeps its files. */
class FileManager(context: Context) {

    /** The folder the web app is unpacked into and served from. */
    val webRoot: String = File(context.filesDir, "www").absolutePath
}
