/*
 * Launches MainActivity through the Dart stub under Robolectric and checks that it acquires a wake
 * lock and registers exactly the listed channels.
 */
package info.qualavik.qualavik_player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers
import stubs.Dart

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun appStartsWithWakeLockAndEveryChannel() {
    val activity = Dart.launch()
    assertNotNull(ShadowPowerManager.getLatestWakeLock())
    // The handler map is private, so reflection reads it; comparing its key set means any missing
    // or extra channel fails, in any order.
    val handlers = ReflectionHelpers.getField<Map<String, Any>>(activity.flutterEngine!!.dartExecutor, "handlers")
    assertEquals(
        setOf(
            "storage_permission_checker_channel", "storage_permission_getter_channel", "force_wake_lock",
            "permission_overlay", "InternalSpace", "shaCheckSum", "OverTheAirUpdated", "unknownSource",
            "manageExternal", "pdf_viewer_library/pdf"),
        handlers.keys)
  }
}
