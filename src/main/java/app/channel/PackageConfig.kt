package app.channel

import android.content.Context
import org.json.JSONObject

object PackageConfig {

    // 허용된 앱 목록 패키지명 저장용 변수
    var allowedPackages: Set<String> = setOf()
        private set

    // 해시태그명 맵 저장용 변수
    var hashtagMap: Map<String, String> = mapOf()
        private set

    // 패키지명, 해시태그명 목록 갱신 함수
    fun loadSettings(service: Context) {
        // Both values are replaced on every call, so entries removed from preferences do not
        // linger.
        val prefs = service.getSharedPreferences("allowed_packages", Context.MODE_PRIVATE)
        allowedPackages = prefs.getStringSet("allowedList", emptySet()) ?: emptySet<String>()

        val mapJson = prefs.getString("hashtagMap", null)
        // A missing key parses as an empty object, and malformed JSON falls back to an empty map.
        hashtagMap = try {
            val json = JSONObject(mapJson ?: "{}")
            json.keys().asSequence().associateWith { json.getString(it) }
        } catch (e: Exception) {
            emptyMap()
        }
    }
}
