// Stand-in for the Flutter engine (io.flutter.embedding.engine), which no registry serves here:
// it runs no Dart code, it only routes channel calls and hands plugins their bindings.
package io.flutter.embedding.engine

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterEngine(context: Context) {
  val dartExecutor = DartExecutor()
  val plugins =
      PluginRegistry(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor))
}

class DartExecutor : BinaryMessenger {
  private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
  private val mainThread = Handler(Looper.getMainLooper())

  val binaryMessenger: BinaryMessenger
    get() = this

  override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
    if (handler == null) handlers.remove(channel) else handlers[channel] = handler
  }

  /**
   * Unlike Flutter's DartExecutor, which sends encoded bytes to Dart, this hands the call object
   * to a handler set here.
   */
  override fun send(channel: String, call: MethodCall, reply: MethodChannel.Result) {
    mainThread.post {
      val handler = handlers[channel]
      try {
        if (handler == null) reply.notImplemented() else handler.onMethodCall(call, reply)
      } catch (e: RuntimeException) {
        reply.error("error", e.message, null)
      }
    }
  }
}
