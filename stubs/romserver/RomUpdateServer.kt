// Stand-in for Xiaomi's ROM update server (update.intl.miui.com / update.miui.com
// /updates/miotaV3.php), which can't be reached here. It reads requests and writes answers the way
// the app's UpdateCheckCoroutine.requestUpdate and RomApiClient.extractData do, and takes its ROMs
// from roms.json beside it. Start it with main(port), then run the app with
// -Drom.update.url=<the URL it prints>.
package romserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class RomUpdateServer(private val dataFile: File = File("stubs/romserver/roms.json")) {

    companion object {
        // The constants of the app: requestUpdate encrypts with the first, RomApiClient.decrypt
        // decrypts with the second, both with the same iv.
        const val REQUEST_KEY = "YOUR_16_BYTE_KEY"
        const val ANSWER_KEY = "YOUR_AES_KEY_16B"
        const val IV = "0102030405060708"
        const val PATH = "/updates/miotaV3.php"
    }

    private var server: HttpServer? = null

    /** The address to give the app in rom.update.url. */
    lateinit var url: String
        private set

    /** Listens on loopback [port] (0 takes a free one) and returns this server. */
    fun start(port: Int): RomUpdateServer {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext(PATH) { exchange -> exchange.use { answer(it) } }
        http.start()
        server = http
        url = URI("http", null, http.address.address.hostAddress, http.address.port, PATH, null, null).toString()
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    // One POST: q is the request JSON, AES/CBC encrypted, Base64 with line breaks, URL-encoded.
    // A device the data file lacks gets 404; the app then reports that no host answered.
    private fun answer(exchange: HttpExchange) {
        val (status, body) = try {
            val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8).split("&")
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val encrypted = Base64.getMimeDecoder().decode(form.getValue("q"))
            val request = JSONObject(String(cipher(Cipher.DECRYPT_MODE, REQUEST_KEY).doFinal(encrypted), Charsets.UTF_8))
            val data = JSONObject(dataFile.readText(Charsets.UTF_8))
            val rom = data.getJSONObject("devices").optJSONObject(request.getString("d"))
            if (rom == null) {
                404 to "Unknown device ${request.getString("d")}"
            } else {
                val reply = JSONObject()
                    .put("Code", JSONObject().put("code", 0).put("message", "ok"))
                    .put("LatestRom", rom)
                    .put("MirrorList", data.getJSONArray("mirrors"))
                val sealed = cipher(Cipher.ENCRYPT_MODE, ANSWER_KEY).doFinal(reply.toString().toByteArray(Charsets.UTF_8))
                200 to Base64.getEncoder().encodeToString(sealed)
            }
        } catch (e: Exception) {
            400 to "Bad request: ${e.message}"
        }
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun cipher(mode: Int, key: String): Cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
        init(mode, SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES"), IvParameterSpec(IV.toByteArray(Charsets.UTF_8)))
    }
}

/** Arguments: port, then optionally the data file (stubs/romserver/roms.json from the project root). */
fun main(args: Array<String>) {
    val server = if (args.size > 1) RomUpdateServer(File(args[1])) else RomUpdateServer()
    server.start(args.firstOrNull()?.toInt() ?: 0)
    println("ROM update server at ${server.url}")
}
