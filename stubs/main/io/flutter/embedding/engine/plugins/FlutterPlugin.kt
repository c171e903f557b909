// Stand-in for Flutter's plugin API (io.flutter.embedding.engine.plugins), which no registry
// serves here.
package io.flutter.embedding.engine.plugins

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
  fun onAttachedToEngine(binding: FlutterPluginBinding)

  fun onDetachedFromEngine(binding: FlutterPluginBinding)

  class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger)
}

class PluginRegistry(private val pluginBinding: FlutterPlugin.FlutterPluginBinding) {
  private var activityBinding: ActivityPluginBinding? = null

  fun add(plugin: FlutterPlugin) {
    plugin.onAttachedToEngine(pluginBinding)
    val binding = activityBinding
    if (plugin is ActivityAware && binding != null) plugin.onAttachedToActivity(binding)
  }

  /**
   * Unlike Flutter's registry, this stores the binding only. Plugins added before it get no
   * onAttachedToActivity call; only plugins added afterwards do.
   */
  fun attachToActivity(activity: Activity) {
    activityBinding = ActivityPluginBinding(activity)
  }
}
