package storage.permission

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import n7.a_2
import u7.k_2
import u7.o_2

/** StoragePermissionGetter */
@Suppress("DEPRECATION")
class StoragePermissionGetter : a_2, k_2.c_2 {
  companion object {
    const val REQUEST_FOR_STORAGE_PERMISSION = 23
  }

  private var binding: o_2? = null

  private fun requestAllFilesAccess() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      try {
        val intent = Intent()
        intent.action = Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
        intent.data = Uri.fromParts("package", binding!!.a()!!.packageName, null)
        binding!!.a()!!.startActivityForResult(intent, REQUEST_FOR_STORAGE_PERMISSION, null)
      } catch (e: Exception) {
        val intent = Intent()
        intent.action = Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
        binding!!.a()!!.startActivityForResult(intent, REQUEST_FOR_STORAGE_PERMISSION, null)
      }
    } else {
      ActivityCompat.requestPermissions(
          binding!!.a()!!,
          arrayOf(
              Manifest.permission.WRITE_EXTERNAL_STORAGE,
              Manifest.permission.READ_EXTERNAL_STORAGE
          ),
          REQUEST_FOR_STORAGE_PERMISSION
      )
    }
  }

  override fun i(flutterPluginBinding: a_2.b_2) {
    val channel =
        k_2(
            flutterPluginBinding.b(),
            "storage_permission_getter_channel"
        )
    channel.e(this)
  }

  override fun m(binding: a_2.b_2) {}

  override fun a(call: u7.j_2, result: k_2.d_2) {
    if (call.a == "requestForStoragePermissions") {
      requestAllFilesAccess()
      result.a(null)
    } else {
      result.c()
    }
  }
}
