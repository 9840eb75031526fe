/*
 * Outcome of one API call: status, raw body, then decrypted text, parsed JSON or an error.
 */
package app.cdn

import org.json.JSONObject

data class ApiResponse(
    val success: Boolean,
    val statusCode: Int,
    val rawResponse: String,
    val decryptedData: String? = null,
    val parsedJson: JSONObject? = null,
    val error: String? = null
)
