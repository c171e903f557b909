// Stand-in for Flutter's FlutterActivity, which no registry serves here: it shows no Flutter view.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
  var flutterEngine: FlutterEngine? = null
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val engine = FlutterEngine(this)
    flutterEngine = engine
    engine.plugins.attachToActivity(this)
    configureFlutterEngine(engine)
  }

  open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
