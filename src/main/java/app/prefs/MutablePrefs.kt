/*
 * Wraps a key-to-value map for editing. Reads go straight to the map, while set and remove first
 * check the frozen flag and throw IllegalStateException on a frozen copy.
 */
package app.prefs

/**
 * Preferences being edited inside an update. A frozen copy (one already handed back to the store)
 * refuses every change, so an edit cannot leak past its update.
 */
class MutablePrefs(
    val map: MutableMap<PrefKey<*>, Any> = LinkedHashMap(),
    private val frozen: Boolean = false
) {
    fun checkNotFrozen() {
        check(!frozen) { "Do mutate preferences once returned to DataStore." }
    }

    /** A read-only copy, so callers cannot change the map behind the frozen check. */
    fun asMap(): Map<PrefKey<*>, Any> = java.util.Collections.unmodifiableMap(LinkedHashMap(map))

    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: PrefKey<T>): T? = map[key] as T?

    /** A null value removes the key, as there is nothing to store. */
    operator fun <T> set(key: PrefKey<T>, value: T) {
        checkNotFrozen()
        // The cast to Any is reached only for non-null values, since the null branch removes the
        // key instead.
        if (value == null) map.remove(key) else map[key] = value as Any
    }

    fun <T> remove(key: PrefKey<T>) {
        checkNotFrozen()
        map.remove(key)
    }
}
