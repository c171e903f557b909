/*
 * Acts as the Flutter host activity and exposes native Android services to Dart through method
 * channels registered in configureFlutterEngine. The services are a wake lock, shortcuts to the
 * overlay, unknown-source and all-files settings screens, disk space figures, SHA-256 file
 * checksums, APK installation, and PDF page counting and rendering. Each channel handler matches
 * the method name, calls a private helper and answers once through result, replying notImplemented
 * for any other name. The wake lock is created in onCreate and acquired only later, by the
 * force_wake_lock channel. PDF rendering alone leaves the calling thread: it renders on the IO
 * dispatcher and replies from the main dispatcher.
 */
package info.qualavik.qualavik_player

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.os.StatFs
import android.provider.Settings
import androidx.annotation.NonNull
import androidx.annotation.RequiresApi
import androidx.core.content.FileProvider
import org.apache.commons.codec.binary.Hex
import org.apache.commons.codec.digest.DigestUtils
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import storage.permission.StoragePermissionChecker
import storage.permission.StoragePermissionGetter

class MainActivity : FlutterActivity() {

    /**
     * Null until onCreate builds it. The lock is created once per activity instance and acquired
     * only on request from Dart.
     */
    private var mWakeLock: PowerManager.WakeLock? = null
    /**
     * Channel names are matched exactly against the names Dart uses to open its MethodChannel, so
     * renaming one here breaks that call.
     */
    private val PDF_CHANNEL: String = "pdf_viewer_library/pdf"
    private val VIDEO_OUTPUT_MANAGER_CHANNEL = "video_output_manager"
    private val UNKNOWN_SOURCE_CHANNEL: String = "unknownSource"
    private val OVERLAY_PERMISSION_CHANNEL: String = "permission_overlay"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val powerManager: PowerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // FULL_WAKE_LOCK keeps the screen on at full brightness, and ACQUIRE_CAUSES_WAKEUP turns
        // the screen on at the moment the lock is acquired. Creating the lock does not hold it.
        mWakeLock = powerManager.newWakeLock(
            PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "MyApp::ForceWakeLockTag"
        )
    }

    override fun configureFlutterEngine(@NonNull flutterEngine: FlutterEngine) {

        // Registers the plugins declared for the Flutter app before the two storage plugins are
        // added by hand below.
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        flutterEngine.plugins.add(StoragePermissionChecker())
        flutterEngine.plugins.add(StoragePermissionGetter())

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "force_wake_lock").setMethodCallHandler { call, result ->
            if (call.method == "enableWakeLock") {
                // The timeout is 55 × 60 × 100000 = 330,000,000 ms, after which the system
                // releases the lock by itself. The !! throws a NullPointerException if a call
                // arrives while mWakeLock is still null.
                mWakeLock!!.acquire(55 * 60 * 100000L)
                result.success("Wake lock enabled.")

            } else {
                result.notImplemented()
            }
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            OVERLAY_PERMISSION_CHANNEL
        ).setMethodCallHandler { methodCall, result ->

            when (methodCall.method) {

                "checkOverlayPermission" -> {

                    // Sends a Boolean. It is always true below API 23.
                    result.success(hasOverlayPermission())
                }

                "requestOverlayPermission" -> {
                    requestOverlayPermission()
                    // Replies before the user has acted in the settings screen, so Dart learns the
                    // outcome only by calling checkOverlayPermission again.
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "InternalSpace").setMethodCallHandler { call, result ->
            if (call.method == "getDiskSpaceInfo") {
                // Sends a map of four Long values in bytes.
                result.success(getDiskSpaceInfo())
            } else {
                result.notImplemented()
            }
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "shaCheckSum").setMethodCallHandler { call, result ->
            if (call.method == "validateChecksum") {
                val path: String? = call.argument<String>("path")
                // A missing path makes computeChecksum throw, and the exception leaves this
                // handler without a call to result.
                result.success(computeChecksum(path))
            } else {
                result.notImplemented()
            }
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "OverTheAirUpdated").setMethodCallHandler { call, result ->
            if (call.method == "install") {
                val path: String? = call.argument<String>("path")
                // True here means only that the installer screen was launched. It does not mean
                // the update finished installing.
                if (installApk(path)) result.success(true) else result.error(
                    "ERROR",
                    "An error occurred whilst installing OTA updates.",
                    null
                )
            } else {
                result.notImplemented()
            }
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, UNKNOWN_SOURCE_CHANNEL).setMethodCallHandler { call, result ->
            if (call.method == "openUnknownSourcesSettings") {
                openUnknownSourcesSettings()
                // Also replies success below API 26, where nothing is opened.
                result.success(null)
            } else {
                result.notImplemented()
            }
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "manageExternal").setMethodCallHandler { call, result ->
            if (call.method == "openManageFilesAccessSettings") {
                openManageFilesAccessSettings()
                // Below API 30 no screen opens, but the call still succeeds with null.
                result.success(null)
            } else {
                result.notImplemented()
            }
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, PDF_CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "renderPage" -> {
                    val filePath: String? = call.argument("filePath")
                    val pageNumber: Int? = call.argument("pageNumber")
                    if (filePath != null && pageNumber != null) {
                        // Dart expects the reply on the main thread, so the coroutine starts on
                        // Dispatchers.Main. renderPage switches to IO for the file work, and
                        // result is then called back on Main.
                        CoroutineScope(Dispatchers.Main).launch {
                            val imageData = renderPage(filePath, pageNumber)
                            if (imageData != null) {
                                result.success(imageData)
                            } else {
                                result.error("UNAVAILABLE", "Rendering failed", null)
                            }
                        }
                    } else {
                        // Both arguments must be present. pageNumber is passed on unchanged as a
                        // zero-based index.
                        result.error("ARGUMENT_ERROR", "File path or page number is missing", null)
                    }
                }

                "getPageCount" -> {
                    val filePath: String? = call.argument("filePath")
                    if (filePath != null) {
                        // Runs synchronously on the calling thread. The value -1 is the helper's
                        // failure marker and becomes an UNAVAILABLE error.
                        val pageCount = getPageCount(filePath)
                        if (pageCount != -1) {
                            result.success(pageCount)
                        } else {
                            result.error("UNAVAILABLE", "Unable to get page count", null)
                        }
                    } else {
                        result.error("ARGUMENT_ERROR", "File path is missing", null)
                    }
                }

                else -> result.notImplemented()
            }

        }

    }

    /*****************************************************************************
     * Helper methods (util)  *
     *****************************************************************************/

    private fun requestOverlayPermission() {
        // The settings screen for this permission exists only from API 23. Below that the call
        // does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            val myIntent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
            myIntent.data = Uri.fromParts("package", packageName, null)
            // Started for a result with request code 7. The reply to Dart does not wait for that
            // result.
            startActivityForResult(myIntent, 7)
        }

    }

    // Before API 23 the overlay permission is granted at install time
    private fun hasOverlayPermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.canDrawOverlays(this)

        return true
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun openManageFilesAccessSettings() {

        // The runtime check keeps the call a no-op on older devices despite @RequiresApi.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
            intent.data = Uri.parse("package:$packageName")
            startActivity(intent)
        }

    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun openUnknownSourcesSettings() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            intent.data = Uri.parse("package:$packageName")
            startActivity(intent)
        }

    }

    /*****************************************************************************
     * Methods for handling accessible storage and ability to heavy files (ota) *
     *****************************************************************************/
    private fun getDiskSpaceInfo(): Map<String, Long> {
        // Measures the filesystem that holds the data directory, where app-private files live.
        val path = Environment.getDataDirectory().absolutePath
        val stat = StatFs(path)
        val blockSize: Long
        val totalSize: Long
        val availableSize: Long
        val freeSize: Long //f_bfree

        blockSize = stat.blockSizeLong
        // Each size is block count times block size. For example, 1,000,000 blocks of 4096 bytes
        // give 4,096,000,000 bytes.
        totalSize = stat.blockCountLong * blockSize
        availableSize = stat.availableBlocksLong * blockSize
        // freeSize counts every free block. availableSize excludes blocks reserved for privileged
        // use, so it is usually the smaller of the two.
        freeSize = stat.freeBlocksLong * blockSize

        return mapOf<String, Long>(
            "blockSize" to blockSize,
            "totalSize" to totalSize,
            "availableSize" to availableSize,
            "freeSize" to freeSize,
        )
    }

    @Throws(IllegalStateException::class)
    private fun computeChecksum(path: String?): String {

        var inputStream: InputStream? = null

        try {

            // A null path throws a NullPointerException here, and neither catch below handles it.
            inputStream = FileInputStream(File(path!!))
            // Reads the whole stream and returns the 32-byte SHA-256 digest.
            val digest = DigestUtils.sha256(inputStream)

            // Lower-case hex turns the 32 bytes into 64 characters, which is the string sent to
            // Dart.
            val checkSum = String(Hex.encodeHex(digest))

            println(checkSum)

            return checkSum

        } catch (ex: FileNotFoundException) {

            throw IllegalStateException("File not found", ex)

        } catch (ex: IOException) {

            throw IllegalStateException("Unknown IO error", ex)

        } finally {

            try {

                inputStream?.close()

            } catch (ex: IOException) {

                // In Kotlin an exception thrown from finally replaces any return or exception that
                // came from the try block.
                throw IllegalStateException("Cannot close IO stream", ex)

            }

        }
    }

    @RequiresApi(Build.VERSION_CODES.N)
    private fun installApk(path: String?): Boolean {

        var output = true
        println("Build.VERSION.SDK_INT " + Build.VERSION.SDK_INT)
        println("Build.VERSION.N " + Build.VERSION_CODES.Q)

        val intent = Intent(Intent.ACTION_VIEW)
        // A null path throws before the try block. getApkUri also runs outside the try, so its
        // exceptions propagate to the caller.
        val apkUri = getApkUri(applicationContext, File(path!!))
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
        // NEW_TASK is needed because the activity is started from the application context.
        // READ_URI_PERMISSION lets the installer read the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        try {
            // Only a failure to start the installer is caught and turned into false.
            applicationContext.startActivity(intent)
        } catch (ex: Exception) {
            println("[Platform] Error during OTA installation.")
            println(ex.message)
            output = false
        }
        return output
    }

    @SuppressLint("QueryPermissionsNeeded")
    private fun getApkUri(context: Context, apkFile: File): Uri {
        val apkUri: Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Use FileProvider to get the content:// URI
            apkUri = FileProvider.getUriForFile(
                context,
                "info.qualavik.qualavik_player.provider",
                apkFile
            )
        } else {
            // For lower API levels, use the file URI
            apkUri = Uri.fromFile(apkFile)
        }
        return apkUri
    }

    private fun getPageCount(filePath: String): Int {
        var pfd: ParcelFileDescriptor? = null
        var pdfRenderer: PdfRenderer? = null
        // The value of the try or catch block is the result. finally runs afterwards without
        // changing it.
        return try {
            pfd = ParcelFileDescriptor.open(File(filePath), ParcelFileDescriptor.MODE_READ_ONLY)
            pdfRenderer = PdfRenderer(pfd)
            pdfRenderer.pageCount
        } catch (e: IOException) {
            e.printStackTrace()
            -1
        } finally {
            try {
                // The renderer is closed before the descriptor it reads from.
                pdfRenderer?.close()
                pfd?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    private suspend fun renderPage(filePath: String, pageNumber: Int): ByteArray? {
        // File access and rendering run on the IO dispatcher, and the suspend call returns the
        // value to the main-dispatcher coroutine.
        return withContext(Dispatchers.IO) {
            var pfd: ParcelFileDescriptor? = null
            var pdfRenderer: PdfRenderer? = null
            var bitmap: Bitmap? = null
            var byteArrayOutputStream: ByteArrayOutputStream? = null
            try {
                pfd = ParcelFileDescriptor.open(File(filePath), ParcelFileDescriptor.MODE_READ_ONLY)
                pdfRenderer = PdfRenderer(pfd)
                // An index outside 0 until pageCount throws, and the catch below turns that into
                // null.
                val page = pdfRenderer.openPage(pageNumber)
                bitmap =
                    Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                // PdfRenderer allows only one open page at a time, and it must be closed before
                // the renderer.
                page.close()
                byteArrayOutputStream = ByteArrayOutputStream()
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
                byteArrayOutputStream.toByteArray()
            } catch (e: Exception) {
                e.printStackTrace()
                // Any failure yields null, which the handler reports as UNAVAILABLE.
                null
            } finally {
                try {
                    pdfRenderer?.close()
                    pfd?.close()
                    byteArrayOutputStream?.close()
                    // Recycling frees the bitmap's pixel memory once the PNG bytes have been
                    // copied out.
                    bitmap?.recycle()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }


}
