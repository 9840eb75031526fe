// Stand-in for Firebase Database's validation of values to write; no registry here serves
// Firebase Database.
package validation

object ValueChecks {
    // Keys may not be empty nor hold . # $ [ ] / or ASCII control characters.
    private val invalidKey = Regex("[.#$\\[\\]/\\u0000-\\u001F\\u007F]")

    /** Fails on a map key, at any depth, that the database does not accept. */
    @JvmStatic
    fun check(value: Any?) {
        when (value) {
            is Map<*, *> -> value.forEach { (key, item) ->
                require(key is String && key.isNotEmpty() && !invalidKey.containsMatchIn(key)) { "Invalid key: $key" }
                check(item)
            }
            is List<*> -> value.forEach { check(it) }
        }
    }
}
