/*
 * A key identified by its name alone; equality, hashing and text all use the name, so it works as
 * a map key.
 */
package app.prefs

/**
 * Typed key of a stored preference. Two keys with the same name are the same key whatever their
 * type, so a value is found under its name alone.
 */
class PrefKey<T>(val name: String) {
    override fun equals(other: Any?): Boolean = other is PrefKey<*> && other.name == name

    override fun hashCode(): Int = name.hashCode()

    override fun toString(): String = name
}
