/*
 * Tests the two storage-permission channels on both sides of Android 11. Tests left at the
 * configured SDK expect two things: the check follows the MANAGE_EXTERNAL_STORAGE app op, and the
 * request opens the all-files-access settings screen. Tests that lower Build.VERSION.SDK_INT to Q
 * expect the check to need both READ and WRITE_EXTERNAL_STORAGE, and the request to ask for them
 * at runtime.
 */
package storage.permission

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.AppOpsManager
import android.os.Build
import android.os.Process
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import stubs.Dart

@RunWith(RobolectricTestRunner::class)
class StoragePermissionTest {
  private val activity = Dart.launch()
  /**
   * SDK_INT is captured when the test instance is built, before any test overwrites it, so
   * restoreSdk can put back the value Robolectric set.
   */
  private val sdk = Build.VERSION.SDK_INT

  @After fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)

  private fun check() = Dart.call(activity, "storage_permission_checker_channel", "checkStoragePermissions").text

  private fun request() = Dart.call(activity, "storage_permission_getter_channel", "requestForStoragePermissions").text

  @Test
  fun checkFollowsAllFilesAccessFromAndroid11() {
    val appOps = shadowOf(activity.getSystemService(AppOpsManager::class.java))
    appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), activity.packageName, AppOpsManager.MODE_ALLOWED)
    assertEquals("success true", check())
    appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), activity.packageName, AppOpsManager.MODE_ERRORED)
    assertEquals("success false", check())
  }

  @Test
  fun checkNeedsReadAndWriteBeforeAndroid11() {
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
    val app = shadowOf(activity.application)
    // Both permissions are denied first so the test starts from a known state. With only READ
    // granted the check must still answer false.
    app.denyPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
    app.grantPermissions(READ_EXTERNAL_STORAGE)
    assertEquals("success false", check())
    app.grantPermissions(WRITE_EXTERNAL_STORAGE)
    assertEquals("success true", check())
  }

  @Test
  fun requestOpensAllFilesAccessSettingsFromAndroid11() {
    assertEquals("success null", request())
    val started = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started.intent.action)
    assertEquals("package:info.qualavik.qualavik_player", started.intent.dataString)
    // The settings request from Android 11 and the runtime request below it both use request code
    // 23.
    assertEquals(23, started.requestCode)
  }

  @Test
  fun requestAsksForRuntimePermissionsBeforeAndroid11() {
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
    assertEquals("success null", request())
    val asked = shadowOf(activity).lastRequestedPermission
    assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE), asked.requestedPermissions)
    assertEquals(23, asked.requestCode)
  }

  @Test
  fun otherMethodsAreNotImplemented() {
    assertEquals("notImplemented", Dart.call(activity, "storage_permission_checker_channel", "other").text)
    assertEquals("notImplemented", Dart.call(activity, "storage_permission_getter_channel", "other").text)
  }
}
