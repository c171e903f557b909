// Stand-in for the Flutter engine's platform channels (io.flutter.plugin.common), which no
// registry serves here. Calls pass as objects, without Flutter's message codec.
package io.flutter.plugin.common

interface BinaryMessenger {
  fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

  /** Hands a call from Dart to the handler set on [channel], on the main thread. */
  fun send(channel: String, call: MethodCall, reply: MethodChannel.Result)
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
  @Suppress("UNCHECKED_CAST")
  fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  interface Result {
    fun success(result: Any?)

    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

    fun notImplemented()
  }

  fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)
}
