/*
 * Status code and UTF-8 body text returned by RomApiClient.post.
 */
package app.cdn

data class HttpResult(
    val statusCode: Int,
    val rawResponse: String
)
