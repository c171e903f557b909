// Stand-in for the file the Flutter tool generates from the app's pub plugins; none are known here,
// so it registers nothing.
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
  @JvmStatic fun registerWith(flutterEngine: FlutterEngine) {}
}
