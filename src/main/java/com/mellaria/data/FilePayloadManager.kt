package com.mellaria.data

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * The files staged for the browsers: picked documents and installed apps' APKs, in the order they
 * were added. Received uploads are written beside them but not staged.
 */
class FilePayloadManager private constructor(private val context: Context) {

    private val _sharedFiles = MutableStateFlow<List<SharedFile>>(emptyList())
    val sharedFiles: StateFlow<List<SharedFile>> = _sharedFiles.asStateFlow()

    fun getAllFiles(): List<SharedFile> = _sharedFiles.value

    fun getFileById(id: String): SharedFile? = _sharedFiles.value.firstOrNull { it.id == id }

    /** Stages a picked document with its display name, size and type; a uri already staged is skipped. */
    suspend fun addUri(uri: Uri) = withContext(Dispatchers.IO) {
        if (_sharedFiles.value.any { it.uri == uri }) return@withContext
        var name: String? = null
        var size = -1L
        if (uri.scheme == "file") {
            val file = File(uri.path ?: "")
            name = file.name
            size = file.length()
        } else {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (nameIdx >= 0) name = cursor.getString(nameIdx)
                    if (sizeIdx >= 0 && !cursor.isNull(sizeIdx)) size = cursor.getLong(sizeIdx)
                }
            }
        }
        val fileName = name ?: uri.lastPathSegment ?: "file"
        val mime = resolveMimeType(fileName, context.contentResolver.getType(uri))
        stage(fileName, size.coerceAtLeast(0L), mime, uri)
    }

    /** Stages the base APK of an installed app under [sanitizedApkName]. */
    suspend fun addApkFile(packageName: String, appName: String) = withContext(Dispatchers.IO) {
        val apk = File(context.packageManager.getApplicationInfo(packageName, 0).sourceDir)
        stage(sanitizedApkName(appName), apk.length(), APK_MIME, Uri.fromFile(apk))
    }

    fun removeFile(id: String) {
        _sharedFiles.update { list -> list.filterNot { it.id == id } }
    }

    /** A new file in the received folder; a name already taken gets " (n)" before its extension. */
    fun createTargetUploadFile(name: String): File {
        val dir = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir, "MellaRia")
        dir.mkdirs()
        var target = File(dir, name)
        var n = 1
        while (target.exists()) {
            target = File(dir, "${name.substringBeforeLast('.')} (${n++})" +
                if (name.contains('.')) ".${name.substringAfterLast('.')}" else "")
        }
        return target
    }

    private fun stage(name: String, size: Long, mime: String, uri: Uri) {
        val file = SharedFile(UUID.randomUUID().toString(), name, size, formatBytes(size), mime, uri)
        _sharedFiles.update { it + file }
    }

    companion object {
        private const val APK_MIME = "application/vnd.android.package-archive"

        @SuppressLint("StaticFieldLeak") // holds the application context only
        @Volatile
        private var instance: FilePayloadManager? = null

        fun getInstance(context: Context): FilePayloadManager =
            instance ?: synchronized(this) {
                instance ?: FilePayloadManager(context.applicationContext).also { instance = it }
            }

        /** The staged name of an app's APK; the screens compare staged files against it. */
        fun sanitizedApkName(appName: String): String =
            appName.replace(Regex("[^A-Za-z0-9._ -]"), "_").trim().ifEmpty { "app" } + ".apk"

        /** 1023 -> "1023 B", 1536 -> "1.5 KB", 3145728 -> "3.0 MB" (units of 1024). */
        fun formatBytes(bytes: Long): String {
            if (bytes < 1024) return "$bytes B"
            val units = listOf("KB", "MB", "GB", "TB")
            var value = bytes / 1024.0
            var unit = 0
            while (value >= 1024 && unit < units.size - 1) {
                value /= 1024
                unit++
            }
            return String.format(Locale.US, "%.1f %s", value, units[unit])
        }

        /** The given type unless it is missing or generic, else the type of the name's extension. */
        fun resolveMimeType(fileName: String, mimeType: String?): String {
            if (!mimeType.isNullOrBlank() && mimeType != "application/octet-stream") return mimeType
            val ext = fileName.substringAfterLast('.', "").lowercase(Locale.US)
            if (ext == "apk") return APK_MIME
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
        }
    }
}
