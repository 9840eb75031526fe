// Stand-in for Firebase Database's conversion to plain Java types; no registry here serves
// Firebase Database.
package convert

object ValueConverter {
    /** The value in plain types: whole numbers as Long, floats as Double, maps keyed by strings. */
    @JvmStatic
    fun convert(value: Any?): Any? = when (value) {
        null, is String, is Boolean, is Long, is Double -> value
        is Int, is Short, is Byte -> (value as Number).toLong()
        is Float -> value.toDouble()
        is Map<*, *> -> value.entries.associate { (key, item) ->
            require(key is String) { "Map keys must be strings: $key" }
            key to convert(item)
        }
        is List<*> -> value.map { convert(it) }
        else -> throw IllegalArgumentException("Can't convert ${value.javaClass.name}")
    }
}
