/*
 * Groups unrelated suspend bodies behind one function type, and the integer kind fixed at
 * construction decides which body invoke runs and how target, payload and the argument are cast.
 * Kinds 0 and 1 are checks over a read state and stored preferences, and kinds 2 to 5 forward the
 * payload to a method channel, a permission request or a channel result. The last branch deletes
 * preference keys. Kind 6 measures download speed through checkConnection, which turns any failure
 * into 0.0, and kind 7 posts an encrypted update query through requestUpdate. Kind 8 runs a stored
 * block on the caller's dispatcher and holds the calling thread until it finishes.
 */
package app.permission

import android.content.Context
import android.util.Base64
import app.cdn.ApiResponse
import app.cdn.DeviceInfo
import app.cdn.RomApiClient
import androidx.core.app.ActivityCompat
import results.MethodChannelResult
import channels.MethodChannel
import app.keys.PrefKeys
import app.migration.MigrationKeys
import app.prefs.MutablePrefs
import com.elvovel.pro.MainActivity
import java.io.InputStream
import java.net.HttpURLConnection
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * Suspend block shared by several call sites; [kind] selects which body runs.
 */
class UpdateCheckCoroutine(target: Any?, val payload: Any?, val kind: Int) : suspend (Any?) -> Any? {

    /**
     * Unlike payload, this can be reassigned after construction; kinds 2 to 7 cast it and throw if
     * it is still null.
     */
    var target: Any? = target

    constructor(payload: Any?, kind: Int) : this(null, payload, kind)

    /**
     * Stores the block as payload under kind 8, the only branch that runs it.
     */
    constructor(block: suspend CoroutineScope.() -> Any?) : this(null, block, 8)

    /** Downloads up to 1 MiB from [url] and returns the measured speed in bytes per second, or 0.0. */
    private fun checkConnection(url: String): Double {
        var conn: HttpURLConnection? = null
        var inputStream: InputStream? = null
        try {
            val start = System.currentTimeMillis()
            val url2 = java.net.URL(url)
            conn = url2.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            // The range is inclusive, so it asks for exactly 1048576 bytes, matching maxBytes; if
            // a server ignores ranges and answers 200, the read loop still enforces the cap.
            conn.setRequestProperty("Range", "bytes=0-1048575")
            conn.connectTimeout = 8000
            conn.readTimeout = 6000
            conn.instanceFollowRedirects = true

            conn.connect()

            val elapsed = System.currentTimeMillis() - start
            // A connect that takes more than 5 s counts as unusable and yields 0.0, even though
            // the 8 s connect timeout was not reached.
            if (elapsed > 5000) {
                conn.disconnect()
                return 0.0
            }

            // Timing starts before responseCode, so the wait for the response headers counts
            // toward the measured duration.
            val readStart = System.currentTimeMillis()
            val responseCode = conn.responseCode
            var totalRead = 0
            val buffer = ByteArray(8192)
            val maxBytes = 1024 * 1024
            val maxTime = 6000L

            if (responseCode == 200 || responseCode == 206) {
                inputStream = conn.inputStream
                val deadline = System.currentTimeMillis() + maxTime

                // The loop stops at the 1 MiB cap, at the 6 s deadline or at end of stream; the
                // deadline is checked only between reads, so one blocking read can run past it
                // until the read timeout fires.
                while (totalRead < maxBytes && System.currentTimeMillis() <= deadline) {
                    val bytesToRead = minOf(buffer.size, maxBytes - totalRead)
                    val bytesRead = inputStream.read(buffer, 0, bytesToRead)
                    if (bytesRead == -1) break
                    totalRead += bytesRead
                }
                inputStream.close()
                inputStream = null

                // Elapsed whole milliseconds are divided by 1000.0. For example, 1048576 bytes in
                // 2000 ms gives 524288.0 bytes per second, while a read that ends within the same
                // millisecond gives zero duration and falls through to 0.0.
                val duration = (System.currentTimeMillis() - readStart) / 1000.0
                if (totalRead > 0 && duration > 0) {
                    return totalRead.toDouble() / duration
                }
            }
            // A status other than 200 or 206 reaches this point without reading the body and ends
            // at 0.0.
            conn.disconnect()
        } catch (e: java.net.SocketTimeoutException) {
            // Each exception type is handled alike: whatever was opened is released, and the
            // method falls through to 0.0.
            conn?.disconnect()
            inputStream?.close()
        } catch (e: java.net.UnknownHostException) {
            conn?.disconnect()
            inputStream?.close()
        } catch (e: Exception) {
            conn?.disconnect()
            inputStream?.close()
        }
        return 0.0
    }

    private fun requestUpdate(
        apiClient: RomApiClient,
        deviceInfo: DeviceInfo,
        context: Context
    ): ApiResponse {
        val originalCodename = deviceInfo.codename
        val region = deviceInfo.region

        // Outside region CN, a non-empty codename gets the _global suffix once. For example, foo
        // in EU becomes foo_global and foo_global stays as it is, while CN or an empty codename is
        // sent unchanged.
        val effectiveCodename = if (region != "CN" && originalCodename.isNotEmpty()) {
            if (originalCodename.endsWith("_global")) originalCodename
            else "${originalCodename}_global"
        } else {
            originalCodename
        }

        // Prefers the code stored under flutter.languageCode and falls back to the device locale
        // when the key is absent or the read throws.
        val languageCode = try {
            val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val code = prefs.getString("flutter.languageCode", null) ?: Locale.getDefault().language
            code.lowercase()
        } catch (e: Exception) {
            Locale.getDefault().language.lowercase()
        }

        // Only ru, uk or ua, and de get their own locale; every other code, including an empty
        // one, is sent as en_US.
        val language = when (languageCode) {
            "ru" -> "ru_RU"
            "uk", "ua" -> "uk_UA"
            "de" -> "de_DE"
            else -> "en_US"
        }

        // The fields d, p and pn all carry the effective codename, and ov and v both carry the
        // incremental build, v with a prefix.
        val js = JSONObject().apply {
            put("b", "F")
            put("c", deviceInfo.release)
            put("d", effectiveCodename)
            put("f", "1")
            put("id", "")
            put("l", language)
            put("ov", deviceInfo.incremental)
            put("p", effectiveCodename)
            put("pn", effectiveCodename)
            put("r", region)
            put("security", "")
            put("token", "")
            put("v", "MIUI-${deviceInfo.incremental}")
            put("unlock", "0")

            val androidVer = try {
                deviceInfo.release.toFloatOrNull()
            } catch (e: NumberFormatException) {
                null
            }

            // A release of 15 or above, such as 15 or 15.1, adds the options object; a release
            // that does not parse as a number becomes null, counts as 0 and adds nothing.
            if ((androidVer ?: 0f) >= 15f) {
                put("options", JSONObject().apply { put("av", "9.1.3") })
            }
        }.toString()

        val key = "YOUR_16_BYTE_KEY"
        val iv = "0102030405060708"

        val secretKey = SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES")
        val ivSpec = IvParameterSpec(iv.toByteArray(Charsets.UTF_8))
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec)
        val encrypted = cipher.doFinal(js.toByteArray(Charsets.UTF_8))
        // Base64.DEFAULT output may contain line breaks as well as the characters +, / and =.
        val qValue = Base64.encodeToString(encrypted, Base64.DEFAULT)

        val headers = mapOf(
            "User-Agent" to "Dalvik/2.1.0 (Linux; U; Android) com.android.updater",
            "Accept" to "*/*",
            "Content-Type" to "application/x-www-form-urlencoded; charset=UTF-8",
            "X-Requested-With" to "com.android.updater"
        )

        // URL-encoding keeps the line breaks, + and / of the Base64 text intact inside the form
        // body, where they would otherwise be misread.
        val body = "q=${java.net.URLEncoder.encode(qValue, "UTF-8")}&t=&s=1"

        // The rom.update.url system property replaces both hosts, e.g. with the stand-in server of
        // stubs/romserver on this machine.
        val urls = System.getProperty("rom.update.url")?.let { listOf(it) } ?: listOf(
            "https://update.intl.miui.com/updates/miotaV3.php",
            "https://update.miui.com/updates/miotaV3.php"
        )

        // Hosts are tried in order, and the first 200 response wins; a non-200 status or any
        // exception moves on to the next URL.
        for (url in urls) {
            try {
                val httpResult = apiClient.post(url, headers, body)
                if (httpResult.statusCode == 200) {
                    // The result still counts as success when extractData returns null or non-JSON
                    // text; only parsedJson is then null.
                    val data = apiClient.extractData(httpResult.rawResponse)
                    return ApiResponse(
                        success = true,
                        statusCode = httpResult.statusCode,
                        rawResponse = httpResult.rawResponse,
                        decryptedData = data,
                        parsedJson = data?.let { try { JSONObject(it) } catch (e: Exception) { null } },
                        error = null
                    )
                }
            } catch (e: Exception) {
                continue
            }
        }

        // Reached only when no URL returned 200; the status codes seen along the way are not kept,
        // so -1 and the error text are all the caller gets.
        return ApiResponse(
            success = false,
            statusCode = -1,
            rawResponse = "",
            decryptedData = null,
            parsedJson = null,
            error = "All requests failed"
        )
    }

    @Suppress("UNCHECKED_CAST")
    @OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
    override suspend fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                val state = p1 as ReadState
                // True only for a ReadValue not newer than the payload state. With the payload at
                // version 3, a ReadValue at 3 passes, one at 4 fails, and any ReadFailure fails; a
                // FinalFailure payload lets every ReadValue pass.
                return state is ReadValue && state.version <= (payload as ReadState).version
            }
            1 -> {
                val prefs = p1 as MutablePrefs
                val existingKeys = prefs.asMap().keys.map { it.name }
                val keysToMigrate = payload as Set<String>
                // The identity check against ALL_KEYS forces a true result whatever is stored.
                // Otherwise any absent key gives true: {a, b} against stored {a} gives true, and
                // an empty set gives false.
                return keysToMigrate === MigrationKeys.ALL_KEYS || keysToMigrate.any { it !in existingKeys }
            }
            2 -> {
                (target as MethodChannel).invokeMethod("batch", payload as List<*>, null)
                return Unit
            }
            3 -> {
                (target as MethodChannel).invokeMethod(
                    "error",
                    mapOf(
                        "code" to "UNEXPECTED_ERROR",
                        "message" to "Unexpected error: ${(payload as Exception).message}"
                    ),
                    null
                )
                return Unit
            }
            4 -> {
                // The payload list is copied into an array; 1337 is the request code the activity
                // receives back with the permission result.
                ActivityCompat.requestPermissions(
                    target as MainActivity,
                    (payload as ArrayList<String>).toTypedArray(),
                    1337
                )
                return Unit
            }
            5 -> {
                (target as MethodChannelResult).success(payload as List<*>)
                return Unit
            }
            6 -> return checkConnection((target as String) + (payload as String).removePrefix("/"))
            7 -> {
                val apiClient = target as RomApiClient
                return requestUpdate(apiClient, payload as DeviceInfo, apiClient.context)
            }
            8 -> {
                // Runs the block on the caller's dispatcher and blocks until its result is ready.
                val scope = p1 as CoroutineScope
                // The caller's scope must carry a ContinuationInterceptor, or the !! throws.
                val interceptor = scope.coroutineContext[ContinuationInterceptor]!!
                val deferred = CompletableDeferred<Any?>()
                val block = payload as suspend CoroutineScope.() -> Any?
                GlobalScope.launch(interceptor, CoroutineStart.UNDISPATCHED) {
                    deferred.completeWith(runCatching { block() })
                }
                // If the waiting thread is interrupted, the wait starts over until the deferred
                // completes; getCompleted then returns the value or rethrows the block's
                // exception.
                while (!deferred.isCompleted) {
                    try {
                        return runBlocking(interceptor) { deferred.await() }
                    } catch (e: InterruptedException) {
                        continue
                    }
                }
                return deferred.getCompleted()
            }
            else -> {
                val prefs = p1 as MutablePrefs
                val keys = payload as List<String>?
                if (keys != null) {
                    for (key in keys) {
                        prefs.remove(PrefKeys.stringKey(key))
                    }
                } else {
                    prefs.checkNotFrozen()
                    prefs.map.clear()
                }
                return Unit
            }
        }
    }
}
