/*
 * Answers a storage-permission query from the Dart side over a method channel. onAttachedToEngine
 * stores the application context and registers the handler, and it must run before
 * hasStoragePermission is used. On Android 11 and later the check is all-files access; earlier
 * versions require both read and write storage permissions.
 */
package storage.permission

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** StoragePermissionChecker */
class StoragePermissionChecker : FlutterPlugin, MethodChannel.MethodCallHandler {
  private var context: Context? = null

  /**
   * Returns true only when access is granted; context!! throws if this is called before the plugin
   * is attached.
   */
  private fun hasStoragePermission(): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      Environment.isExternalStorageManager()
    } else {
      val write = ContextCompat.checkSelfPermission(context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)
      val read = ContextCompat.checkSelfPermission(context!!, Manifest.permission.READ_EXTERNAL_STORAGE)
      read == PackageManager.PERMISSION_GRANTED &&
          write == PackageManager.PERMISSION_GRANTED
    }
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    context = flutterPluginBinding.applicationContext
    val channel =
        MethodChannel(
            flutterPluginBinding.binaryMessenger,
            "storage_permission_checker_channel"
        )
    channel.setMethodCallHandler(this)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

  /**
   * Any other method name gets notImplemented rather than an error.
   */
  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    if (call.method == "checkStoragePermissions") {
      result.success(hasStoragePermission())
    } else {
      result.notImplemented()
    }
  }
}
