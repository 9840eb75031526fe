/*
 * Makes PrefKey<String> instances from a name; keys compare by name only.
 */
package app.keys

import app.prefs.PrefKey

/** Builds typed preference keys. */
object PrefKeys {
    fun stringKey(name: String): PrefKey<String> = PrefKey(name)
}
