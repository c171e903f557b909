package info.qualavik.qualavik_player

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Environment
import android.provider.Settings
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowStatFs
import stubs.Dart

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val activity = Dart.launch()
  private val app = shadowOf(activity.application)

  private fun call(channel: String, method: String, vararg arguments: Pair<String, Any>) =
      Dart.call(activity, channel, method, mapOf(*arguments))

  private fun assertStarted(intent: Intent, action: String, data: String, type: String? = null) {
    assertEquals(action, intent.action)
    assertEquals(data, intent.dataString)
    assertEquals(type, intent.type)
  }

  @Test
  fun wakeLockIsHeld() {
    assertEquals("success Wake lock enabled.", call("force_wake_lock", "enableWakeLock").text)
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
  }

  @Test
  fun overlayPermissionIsCheckedAndRequested() {
    ShadowSettings.setCanDrawOverlays(true)
    assertEquals("success true", call("permission_overlay", "checkOverlayPermission").text)
    ShadowSettings.setCanDrawOverlays(false)
    assertEquals("success false", call("permission_overlay", "checkOverlayPermission").text)
    assertEquals("success null", call("permission_overlay", "requestOverlayPermission").text)
    // Overlay requests go through startActivityForResult, which the shadow records together with
    // its request code; the test pins that code to 7.
    val started = shadowOf(activity).nextStartedActivityForResult
    assertStarted(started.intent, Settings.ACTION_MANAGE_OVERLAY_PERMISSION, "package:info.qualavik.qualavik_player")
    assertEquals(7, started.requestCode)
  }

  @Test
  fun diskSpaceComesFromStatFs() {
    // Replaces the figures Dart.launch registered with 100 total, 50 free and 40 available blocks.
    // With the 4096-byte shadow block size the reply must hold 100 × 4096 = 409600 total, 50 ×
    // 4096 = 204800 free and 40 × 4096 = 163840 available bytes.
    ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 50, 40)
    assertEquals(
        mapOf("blockSize" to 4096L, "totalSize" to 409600L, "availableSize" to 163840L, "freeSize" to 204800L),
        call("InternalSpace", "getDiskSpaceInfo").value)
  }

  @Test
  fun checksumIsSha256OrAnErrorForAMissingFile() {
    // The expected digest is the standard SHA-256 test vector for the three bytes "abc". A missing
    // path must answer with error code "error" and the message "File not found".
    val file = File(activity.filesDir, "a.bin").apply { writeText("abc") }
    assertEquals(
        "success ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
        call("shaCheckSum", "validateChecksum", "path" to file.path).text)
    assertEquals("error error File not found", call("shaCheckSum", "validateChecksum", "path" to "/no/such/file").text)
  }

  @Test
  fun installStartsTheInstallerOnAContentUriOrAnswersError() {
    val apk = "application/vnd.android.package-archive"
    val saved = File(activity.filesDir, "update.apk").apply { writeText("apk") }
    assertEquals("success true", call("OverTheAirUpdated", "install", "path" to saved.path).text)
    // A file under filesDir maps to the provider's files/ path, and one under external storage
    // maps to its external/ path. Both intents carry the APK MIME type.
    assertStarted(app.nextStartedActivity, Intent.ACTION_VIEW, "content://info.qualavik.qualavik_player.provider/files/update.apk", apk)
    val downloaded = File(Environment.getExternalStorageDirectory(), "update.apk").apply { writeText("apk") }
    assertEquals("success true", call("OverTheAirUpdated", "install", "path" to downloaded.path).text)
    assertStarted(app.nextStartedActivity, Intent.ACTION_VIEW, "content://info.qualavik.qualavik_player.provider/external/update.apk", apk)
    // checkActivities(true) makes startActivity throw when no activity resolves the intent. That
    // failure must come back as the ERROR code rather than a success.
    app.checkActivities(true)
    assertEquals(
        "error ERROR An error occurred whilst installing OTA updates.",
        call("OverTheAirUpdated", "install", "path" to saved.path).text)
  }

  @Test
  fun settingsScreensOpenAndAnswer() {
    assertEquals("success null", call("unknownSource", "openUnknownSourcesSettings").text)
    assertStarted(app.nextStartedActivity, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "package:info.qualavik.qualavik_player")
    assertEquals("success null", call("manageExternal", "openManageFilesAccessSettings").text)
    assertStarted(app.nextStartedActivity, Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, "package:info.qualavik.qualavik_player")
  }

  @Test
  fun pdfPagesAreCountedAndRendered() {
    val pdf = File(activity.filesDir, "two.pdf")
    // Builds a two-page PDF with PDFBox: a 200×100 page, then a 120×300 page, so the two pages can
    // be told apart by size.
    PDDocument().use {
      it.addPage(PDPage(PDRectangle(200f, 100f)))
      it.addPage(PDPage(PDRectangle(120f, 300f)))
      it.save(pdf)
    }
    val notPdf = File(activity.filesDir, "a.txt").apply { writeText("no pdf") }
    val channel = "pdf_viewer_library/pdf"
    assertEquals("success 2", call(channel, "getPageCount", "filePath" to pdf.path).text)
    assertEquals("error ARGUMENT_ERROR File path is missing", call(channel, "getPageCount").text)
    assertEquals("error UNAVAILABLE Unable to get page count", call(channel, "getPageCount", "filePath" to notPdf.path).text)

    // The test expects pageNumber 1 to be the second page, rendered as a PNG of its 120×300 point
    // size. pageNumber 2 lies past the end and must give UNAVAILABLE.
    val png = call(channel, "renderPage", "filePath" to pdf.path, "pageNumber" to 1).value as ByteArray
    val page = BitmapFactory.decodeByteArray(png, 0, png.size)
    assertEquals(listOf(120, 300), listOf(page.width, page.height))
    assertEquals(
        "error ARGUMENT_ERROR File path or page number is missing",
        call(channel, "renderPage", "filePath" to pdf.path).text)
    assertEquals(
        "error UNAVAILABLE Rendering failed",
        call(channel, "renderPage", "filePath" to pdf.path, "pageNumber" to 2).text)
  }

  @Test
  fun unknownMethodsAreNotImplemented() {
    for (channel in listOf("force_wake_lock", "permission_overlay", "InternalSpace", "shaCheckSum", "OverTheAirUpdated",
        "unknownSource", "manageExternal", "pdf_viewer_library/pdf")) {
      // The channel name is the assertion message, so a failure shows which handler answered
      // something other than notImplemented.
      assertEquals(channel, "notImplemented", call(channel, "unknown").text)
    }
  }
}
