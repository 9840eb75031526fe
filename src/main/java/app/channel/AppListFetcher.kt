/*
 * Reads the installed applications and keeps only those whose package name is in
 * PackageConfig.allowedPackages. For each one it builds a map of package name, version name,
 * numeric version code and a 100x100 PNG icon. If reading the installed list fails, it notifies
 * the reporter and stops; if one package fails, that package falls back to "unknown", 0 or an
 * empty icon instead of being skipped. Results go to the reporter in batches of up to five, and
 * then the hashtag upload is triggered. allowedPackages starts empty, so
 * PackageConfig.loadSettings must run first or nothing is collected.
 */
package app.channel

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.util.Log
import app.main.AppListReporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream

object AppListFetcher {

    /**
     * Each reporter call switches to Dispatchers.Main and finishes before the next step starts, so
     * the method itself can run on a background dispatcher.
     */
    suspend fun fetch(context: Context, scope: AppListReporter) {
        val pm = context.packageManager

        //설치된 모든 앱의 ApplicationInfo 목록을 리스트로 반환
        val packages: List<ApplicationInfo> = try {
            pm.getInstalledApplications(PackageManager.GET_META_DATA)
        } catch (e: SecurityException) {
            Log.e("AppListFetcher", "SecurityException: Permission denied for getting installed applications", e)
            // Returning here means no batches are sent and no hashtag upload happens.
            withContext(Dispatchers.Main) { scope.notifyPermissionDeniedAsyncAwait() }
            return
        } catch (e: Exception) {
            Log.e("AppListFetcher", "Unexpected error getting installed applications", e)
            withContext(Dispatchers.Main) { scope.showPermissionDialogAsyncAwait(e) }
            return
        }

        // 패키지(앱) 쿼리 권한 확인 로직
        if (packages.size <= 1 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            withContext(Dispatchers.Main) { scope.requestPermissionAsyncAwait() }
        }
        val list = mutableListOf<Map<String, Any?>>()

        for (pkg in packages) {
            val packageName = pkg.packageName

            //allowedPackages에 해당하는 앱만 수집
            if (packageName !in PackageConfig.allowedPackages) continue

            // 패키지에 대한 정보를 리스트에 추가하는 로직(패키지명, 패키지버전명, 패키지 아이콘)
            var packageInfo: PackageInfo? = null
            try {
                packageInfo = pm.getPackageInfo(packageName, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                Log.w("AppListFetcher", "Package not found: $packageName", e)
            } catch (e: SecurityException) {
                Log.w("AppListFetcher", "SecurityException for package: $packageName", e)
            } catch (e: Exception) {
                Log.e("AppListFetcher", "Unexpected error getting package info for: $packageName", e)
            }

            val versionName = packageInfo?.versionName ?: "unknown"
            val rawVersion = if (packageInfo != null) {
                // From API 28, longVersionCode also carries the major version bits; older versions
                // widen the int versionCode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo.longVersionCode
                } else {
                    packageInfo.versionCode.toLong()
                }
            } else 0L

            // 아이콘 처리
            var iconBytes: ByteArray = ByteArray(0)
            try {
                val drawable = pm.getApplicationIcon(pkg)
                // Only BitmapDrawable and AdaptiveIconDrawable become bitmaps. Any other drawable
                // gives null, nothing is compressed, and iconBytes ends up as an empty array.
                val originalBitmap: Bitmap? = when (drawable) {
                    is BitmapDrawable -> drawable.bitmap
                    is AdaptiveIconDrawable -> {
                        val bmp = Bitmap.createBitmap(
                            drawable.intrinsicWidth,
                            drawable.intrinsicHeight,
                            Bitmap.Config.ARGB_8888
                        )
                        val canvas = android.graphics.Canvas(bmp)
                        drawable.setBounds(0, 0, canvas.width, canvas.height)
                        drawable.draw(canvas)
                        bmp
                    }
                    else -> null
                }
                val resized = originalBitmap?.let {
                    Bitmap.createScaledBitmap(it, 100, 100, true)
                }
                val baos = ByteArrayOutputStream()
                resized?.compress(Bitmap.CompressFormat.PNG, 100, baos)
                iconBytes = baos.toByteArray()
                // Only the scaled copy is recycled; the original bitmap is left alone.
                resized?.recycle()
            } catch (e: Exception) {
                Log.e("AppListFetcher", "Error getting icon for package: $packageName", e)
                iconBytes = ByteArray(0)
            }

            // 최종적으로 정보 포함한 맵을 리스트에 추가
            list.add(
                mapOf(
                    "packageName" to packageName,
                    "versionName" to versionName,
                    "rawVersion" to rawVersion,
                    "icon" to iconBytes
                )
            )
        }

        // 리스트를 5개씩 나누어서 전송
        (0..(list.size - 1) step 5).forEach { i ->
            val subList = list.subList(i, minOf(i + 5, list.size))
            // With 12 entries, i is 0, 5 and 10, giving sublists of 5, 5 and 2. With no entries
            // the range 0..-1 is empty, so no batch is sent.
            withContext(Dispatchers.Main) { scope.sendInfoToFirestoreAsyncAwait(subList) }
        }
        // Runs after the batches even when nothing was collected.
        withContext(Dispatchers.Main) { scope.uploadHashtagToFirestoreAsyncAwait() }
    }
}
