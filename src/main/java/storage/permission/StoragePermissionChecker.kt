package storage.permission

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import androidx.core.content.ContextCompat
import n7.a_2
import u7.k_2

/** StoragePermissionChecker */
class StoragePermissionChecker : a_2, k_2.c_2 {
  private var context: Context? = null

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

  override fun i(flutterPluginBinding: a_2.b_2) {
    context = flutterPluginBinding.a()
    val channel =
        k_2(
            flutterPluginBinding.b(),
            "storage_permission_checker_channel"
        )
    channel.e(this)
  }

  override fun m(binding: a_2.b_2) {}

  override fun a(call: u7.j_2, result: k_2.d_2) {
    if (call.a == "checkStoragePermissions") {
      result.a(hasStoragePermission())
    } else {
      result.c()
    }
  }
}
