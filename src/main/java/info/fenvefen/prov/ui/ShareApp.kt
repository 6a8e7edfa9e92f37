/*
 * Copies the installed APK into the cache and offers it through a share chooser.
 */
package info.fenvefen.prov.ui

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/** Hand the running app to another device as a plain APK file. */
fun shareApk(context: Context) {
    val src = File(context.applicationInfo.sourceDir)
    val dir = File(context.cacheDir, "share").apply { mkdirs() }
    // Overwriting replaces any copy left by an earlier share.
    val out = File(dir, "fenvefen-setup.apk").also { src.copyTo(it, overwrite = true) }
    // The authority must match a FileProvider declared as packageName + ".files" that exposes this
    // cache folder, or this call throws IllegalArgumentException.
    val uri = FileProvider.getUriForFile(context, context.packageName + ".files", out)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "application/vnd.android.package-archive"
        putExtra(Intent.EXTRA_STREAM, uri)
        // Lets the chosen receiving app read the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(send, "Send the app"))
}
