/*
 * Provides the parts of a ROM update check: a POST helper, AES-CBC decryption of Base64 replies
 * that falls back to a JSON data field, and version-number parsing. checkForUpdate runs
 * UpdateCheckCoroutine synchronously with this client and the device info, then turns the parsed
 * JSON of the resulting ApiResponse into a RomVersionInfo. It decides whether an update exists by
 * comparing the latest version's numbers with the device's incremental. Unusable replies raise
 * IOException rather than producing a RomVersionInfo, and isSuccess is set to true in the one
 * RomVersionInfo this code builds.
 */
package app.cdn

import android.content.Context
import android.util.Base64
import app.permission.UpdateCheckCoroutine
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class RomApiClient(val context: Context) {

    companion object {
        // Maps device codenames to the codename used for lookups
        @JvmField
        val codenameAliases = mapOf(
            "heat" to "fire",
            "gust" to "gale",
            "pond" to "lake",
            "stone" to "rock",
            "citrine" to "beryl",
            "rain" to "fog",
            "aether" to "earth",
            "spesn" to "spes",
            "pissarropro" to "pissarro",
            "sweet_k6a" to "sweet",
            "rubypro" to "ruby",
            "iron" to "gold",
            "amber" to "agate",
            "XIG07" to "degas"
        )
    }

    /**
     * Sends the body as UTF-8 with the given headers and returns the status with the body text;
     * connecting and reading each wait at most 15 seconds.
     */
    fun post(url: String, headers: Map<String, String>, body: String): HttpResult {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            for ((key, value) in headers) {
                connection.setRequestProperty(key, value)
            }
            // Must be set before outputStream is requested, since HttpURLConnection refuses an
            // output stream otherwise.
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val responseCode = connection.responseCode
            // For an error status, HttpURLConnection throws IOException from inputStream, so the
            // failure reaches the caller instead of an HttpResult.
            val rawResponse = connection.inputStream.bufferedReader(Charsets.UTF_8).readText()
            return HttpResult(responseCode, rawResponse)
        } finally {
            // Runs after success and after an exception alike, so the connection is released on
            // every path.
            connection.disconnect()
        }
    }

    /**
     * AES in CBC mode with PKCS5 padding; wrong padding or an input length that is not a whole
     * number of blocks throws, which decryptBase64 turns into null.
     */
    fun decrypt(data: ByteArray): String {
        val key = SecretKeySpec("YOUR_AES_KEY_16B".toByteArray(Charsets.UTF_8), "AES")
        val iv = IvParameterSpec("0102030405060708".toByteArray(Charsets.UTF_8))
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, key, iv)
        return String(cipher.doFinal(data), Charsets.UTF_8)
    }

    // Decrypts the response directly, or the "data" field when the response is a JSON object
    fun extractData(response: String): String? {
        // The whole reply is tried as ciphertext first; a plain JSON reply fails to decode or
        // decrypt and falls through to the check below.
        val decrypted = decryptBase64(response)
        if (decrypted != null) {
            return decrypted
        }
        if (response.trimStart().startsWith("{")) {
            try {
                // optString gives an empty string when data is missing, and the check below treats
                // that as nothing to decrypt.
                val data = JSONObject(response).optString("data")
                if (data.isNotEmpty()) {
                    return decryptBase64(data)
                }
            } catch (e: Exception) {
            }
        }
        // Null covers a reply that cannot be decrypted as well as JSON that is malformed or has no
        // usable data field.
        return null
    }

    fun parseVersionNumbers(version: String): List<Int> {
        // Strips everything but digits and dots, e.g. V1.0.5.0.ABC becomes 1.0.5.0. and splits to
        // 1,0,5,0 and an empty piece that mapNotNull drops.
        val digits = Pattern.compile("[^0-9.]").matcher(version).replaceAll("")
        return digits.split(".").mapNotNull { it.toIntOrNull() }
    }

    // Tries standard Base64 first, then the URL-safe alphabet
    fun decryptBase64(data: String): String? {
        return try {
            // Any failure here, in decoding or in decryption, leads to the URL-safe retry.
            decrypt(Base64.decode(data, Base64.DEFAULT))
        } catch (e: Exception) {
            try {
                decrypt(Base64.decode(data, Base64.URL_SAFE))
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * Asks the update server for this device's latest ROM through UpdateCheckCoroutine kind 7. No
     * reply, or a reply without a ROM, throws, so the background check is retried later.
     */
    fun checkForUpdate(deviceInfo: DeviceInfo): RomVersionInfo {
        // runBlocking holds the calling thread until the coroutine finishes; the cast throws
        // ClassCastException if the result is not an ApiResponse.
        val response = runBlocking { UpdateCheckCoroutine(this@RomApiClient, deviceInfo, 7).invoke(null) } as ApiResponse
        val json = response.parsedJson ?: throw IOException(response.error ?: "Unreadable reply (${response.statusCode})")
        val latest = json.optJSONObject("LatestRom") ?: throw IOException("No ROM in the reply: $json")
        // getString throws JSONException when version is missing, so a ROM entry without one fails
        // the check as well.
        val latestVersion = latest.getString("version")
        // Only the first mirror is used; the value is null when MirrorList is absent.
        val mirror = json.optJSONArray("MirrorList")?.optString(0)
        return RomVersionInfo(
            name = latest.optString("name", deviceInfo.product),
            downloadUrl = if (mirror == null) "" else "$mirror/$latestVersion/${latest.optString("filename")}",
            updateAvailable = isNewer(parseVersionNumbers(latestVersion), parseVersionNumbers(deviceInfo.incremental)),
            fileSize = latest.optString("filesize"),
            androidVersion = latest.optString("codebase"),
            changelog = toPlain(latest.optJSONObject("changelog") ?: JSONObject()) as Map<*, *>,
            currentVersion = deviceInfo.incremental,
            latestVersion = latestVersion,
            isSuccess = true
        )
    }

    // Number by number from the left; a missing number counts as 0, so 1.0 equals 1.0.0
    private fun isNewer(latest: List<Int>, current: List<Int>): Boolean {
        for (i in 0 until maxOf(latest.size, current.size)) {
            // E.g. [1,2] against [1,1,9]: index 0 differs by 0 and index 1 by 1, so latest is
            // newer and the later numbers are never read.
            val diff = latest.getOrElse(i) { 0 } - current.getOrElse(i) { 0 }
            if (diff != 0) return diff > 0
        }
        // Equal versions, including two empty lists, are not newer.
        return false
    }

    // Plain maps and lists, so the changelog can travel over a method channel
    private fun toPlain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { toPlain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { toPlain(value.get(it)) }
        else -> value
    }

}
