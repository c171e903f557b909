// Stand-in for the app's Dart side, which no registry serves here: launches the real MainActivity
// under Robolectric on a host set up as a phone has it, and sends it channel calls as Dart would.
// Run by name: mvn -B -q test -Dtest=Dart -Dcalls="<channel> <method> [key=value ...]; ..."
package stubs

import android.os.Environment
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import info.qualavik.qualavik_player.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class Dart {
  /** A reply as Dart reads it. */
  class Reply : MethodChannel.Result {
    var text: String? = null
    var value: Any? = null

    override fun success(result: Any?) {
      value = result
      text = "success $result"
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
      text = "error $errorCode $errorMessage"
    }

    override fun notImplemented() {
      text = "notImplemented"
    }
  }

  companion object {
    /** Launches MainActivity with target/sdcard as shared storage and this disk's figures for /data. */
    fun launch(): MainActivity {
      val sdcard = File("target/sdcard").absoluteFile.apply { mkdirs() }
      ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath())
      ShadowEnvironment.addExternalDir(sdcard.path)
      val disk = File(".").absoluteFile
      val block = ShadowStatFs.BLOCK_SIZE
      ShadowStatFs.registerStats(
          Environment.getDataDirectory(),
          (disk.totalSpace / block).toInt(),
          (disk.freeSpace / block).toInt(),
          (disk.usableSpace / block).toInt())
      return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Sends one call through the engine's messenger and waits for its reply. */
    fun call(activity: MainActivity, channel: String, method: String, arguments: Map<String, Any> = mapOf()): Reply {
      val reply = Reply()
      activity.flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), reply)
      val deadline = System.currentTimeMillis() + 20_000
      while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (reply.text != null || System.currentTimeMillis() > deadline) return reply
        Thread.sleep(10)
      }
    }
  }

  @Test
  fun run() {
    val activity = launch()
    val calls = System.getProperty("calls", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }
    for ((n, line) in calls.withIndex()) {
      val words = line.split(Regex("\\s+"))
      val arguments =
          words.drop(2).associate { word ->
            val (key, value) = word.split('=', limit = 2)
            key to (value.toIntOrNull() ?: value)
          }
      val reply = call(activity, words[0], words[1], arguments)
      val bytes = reply.value as? ByteArray
      val shown =
          if (bytes == null) reply.text
          else File("target/dart-reply-$n.bin").absoluteFile.also { it.writeBytes(bytes) }
              .let { "success ${it.path} (${bytes.size} bytes)" }
      println("${words[0]} ${words[1]} -> ${shown ?: "no reply"}")
      val app = shadowOf(RuntimeEnvironment.getApplication())
      while (true) {
        val intent = app.nextStartedActivity ?: break
        println("  started ${intent.action} ${intent.data ?: ""} ${intent.type ?: ""}".trimEnd())
      }
    }
  }
}
