/*
 * Process-wide holder of the Flutter engine and a flag, both plain mutable fields set from
 * outside.
 */
package com.elvovel.pro

import io.flutter.embedding.engine.FlutterEngine

/** The engine the activity was configured with, for code that reaches Dart from outside it. */
object EngineHolder {
    var engine: FlutterEngine? = null

    /** Set to use the engine without the plugin registration (EngineSetup.setUp). */
    var skipEngineSetup = false
}
