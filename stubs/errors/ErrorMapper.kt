// Stand-in for the Firebase Database plugin's mapping of database errors to exceptions; no
// registry here serves the plugin.
package errors

import database.DbError

/** A database error as an exception, keeping its code and message. */
class DbException(@JvmField val code: Int, message: String) : Exception(message)

object ErrorMapper {
    @JvmStatic
    fun toException(error: DbError): Exception = DbException(error.code, error.message)
}
