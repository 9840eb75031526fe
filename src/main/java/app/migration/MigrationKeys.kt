package app.migration

/** Keys of the shared-preferences migration. */
object MigrationKeys {
    /**
     * Marker for "migrate every key": callers compare by identity, so this instance, not its
     * (empty) contents, carries the meaning.
     */
    @JvmField
    val ALL_KEYS: Set<String> = LinkedHashSet()
}
