// Stand-in for the Flutter host activity (Flutter is not to be had here): it creates the engine
// when the activity is created and hands it to configureFlutterEngine.
package host

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

abstract class FlutterHostActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    /**
     * Empty here, while FlutterActivity's default registers the generated plugins.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
