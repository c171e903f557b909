/*
 * Asks the user for broad storage access when Dart code calls requestForStoragePermissions. The
 * activity binding, set and cleared by the ActivityAware callbacks, must be present when the call
 * arrives, because both request paths start from the activity. The reply is sent at once and
 * carries no grant status.
 */
package storage.permission

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

/** StoragePermissionGetter */
@Suppress("DEPRECATION")
class StoragePermissionGetter : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
  companion object {
    /**
     * This request code is passed to both the settings screen and the runtime permission dialog.
     */
    const val REQUEST_FOR_STORAGE_PERMISSION = 23
  }

  private var binding: ActivityPluginBinding? = null

  /**
   * From Android 11 this opens the settings page for this app's all-files access and falls back to
   * the general all-files access list if starting that page throws. Earlier versions show the
   * runtime dialog for read and write storage.
   */
  private fun requestAllFilesAccess() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      try {
        val intent = Intent()
        intent.action = Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
        // The package URI selects this app's entry; binding!! and activity!! throw
        // NullPointerException when no activity is attached.
        intent.data = Uri.fromParts("package", binding!!.activity!!.packageName, null)
        binding!!.activity!!.startActivityForResult(intent, REQUEST_FOR_STORAGE_PERMISSION, null)
      } catch (e: Exception) {
        val intent = Intent()
        intent.action = Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
        binding!!.activity!!.startActivityForResult(intent, REQUEST_FOR_STORAGE_PERMISSION, null)
      }
    } else {
      ActivityCompat.requestPermissions(
          binding!!.activity!!,
          arrayOf(
              Manifest.permission.WRITE_EXTERNAL_STORAGE,
              Manifest.permission.READ_EXTERNAL_STORAGE
          ),
          REQUEST_FOR_STORAGE_PERMISSION
      )
    }
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    val channel =
        MethodChannel(
            flutterPluginBinding.binaryMessenger,
            "storage_permission_getter_channel"
        )
    channel.setMethodCallHandler(this)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    this.binding = binding
  }

  override fun onDetachedFromActivityForConfigChanges() {
    binding = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    this.binding = binding
  }

  override fun onDetachedFromActivity() {
    binding = null
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    if (call.method == "requestForStoragePermissions") {
      requestAllFilesAccess()
      result.success(null)
    } else {
      result.notImplemented()
    }
  }
}
