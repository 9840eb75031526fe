// Stand-in for the plugin registration that the Flutter build generates (no plugins are built here).
package setup

import android.util.Log
import io.flutter.embedding.engine.FlutterEngine

object EngineSetup {
    fun setUp(engine: FlutterEngine) {
        engine.pluginsRegistered = true
        Log.i("EngineSetup", "Flutter plugins registered")
    }
}
