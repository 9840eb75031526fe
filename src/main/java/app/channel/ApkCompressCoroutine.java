/*
 * Runs as a coroutine body that packs one APK file into a single-entry zip under the app's
 * external files directory and returns the file the caller should use. invoke asks create for a
 * fresh copy bound to the given continuation and runs invokeSuspend on it at once, so the stored
 * context, file and names carry over unchanged. The zip is returned only when it is at least 10
 * percent smaller than the APK, the original file when it is not, and null when any Exception
 * escapes the work.
 */
package app.channel;

import android.content.Context;
import android.util.Log;

import kotlinx.coroutines.CoroutineScope;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ApkCompressCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final Context context;
    public final File file;
    public final String packageName;
    public final String versionName;

    public ApkCompressCoroutine(Context context, File file, String str, String str2, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.context = context;
        this.packageName = str;
        this.versionName = str2;
        this.file = file;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation continuation) {
        String str = this.versionName;
        File file = this.file;
        // The incoming value is ignored; only the four captured fields and the new continuation go
        // into the copy.
        ApkCompressCoroutine apkCompressCoroutine = new ApkCompressCoroutine(this.context, file, this.packageName, str, continuation);
        return apkCompressCoroutine;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // The returned copy is the one that runs, so work never happens on the prototype instance
        // that was first constructed.
        ApkCompressCoroutine apkCompressCoroutine = (ApkCompressCoroutine) create((CoroutineScope) scope, (kotlin.coroutines.Continuation) continuation);
        return apkCompressCoroutine.invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed prior result rethrows here, before any file is touched.
        kotlin.ResultKt.throwOnFailure(result);
        try {
            // The directory is created on demand and reused across calls, so earlier outputs may
            // already sit in it.
            File dir = new File(this.context.getExternalFilesDir(null), "temp_compress");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The output name comes from package and version, so a second run for the same pair
            // overwrites the earlier zip.
            File compressed = new File(dir, this.packageName + "-" + this.versionName + "-compressed.zip");
            Log.i("AppsShare", "Compressing APK: " + this.file.length() + " bytes");
            FileInputStream input = new FileInputStream(this.file);
            try {
                ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(compressed));
                try {
                    // The entry is named with the .apk suffix, so unzipping yields a file with the
                    // same package-version name.
                    zipOutputStream.putNextEntry(new ZipEntry(this.packageName + "-" + this.versionName + ".apk"));
                    byte[] chunk = new byte[8192];
                    while (true) {
                        int read = input.read(chunk);
                        // read returns -1 at end of stream; the 8192-byte buffer is never empty,
                        // so a 0 here cannot come from the buffer size.
                        if (read <= 0) {
                            break;
                        }
                        zipOutputStream.write(chunk, 0, read);
                    }
                    zipOutputStream.closeEntry();
                } catch (Throwable t) {
                    // close with t as the cause, then rethrow it
                    kotlin.io.CloseableKt.closeFinally(zipOutputStream, t);
                    throw t;
                }
                zipOutputStream.close();
            } catch (Throwable t) {
                kotlin.io.CloseableKt.closeFinally(input, t);
                throw t;
            }
            input.close();
            // Both lengths are read after the streams are closed, so the compressed size includes
            // the zip's closing records.
            long originalLength = this.file.length();
            long compressedLength = compressed.length();
            // Example: 10,000,000 bytes shrinking to 9,500,000 gives (1 - 0.95) * 100 = 5.0, which
            // is under 10, so the zip is deleted and the original returned.
            double reduction = (1.0d - ((double) compressedLength) / originalLength) * 100;
            Log.i("AppsShare", "Compression completed: " + originalLength + " -> " + compressedLength + " bytes (" + String.format("%.1f", new Object[]{Double.valueOf(reduction)}) + "% reduction)");
            if (reduction < 10.0d) {
                Log.w("AppsShare", "Compression ratio too low, using original file");
                compressed.delete();
                return this.file;
            }
            return compressed;
        } catch (Exception e) {
            Log.e("AppsShare", "Failed to compress APK file", e);
            return null;
        }
    }
}
