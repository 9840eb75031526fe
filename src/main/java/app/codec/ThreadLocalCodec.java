/*
 * Supplies a per-thread value whose type depends on kind: 0 gives a UTF-8 decoder, 1 a UTF-8
 * encoder, 2 a Long zero and any other kind an HTTP-style date formatter. Keeping one per thread
 * matters because CharsetDecoder, CharsetEncoder and SimpleDateFormat hold state and are not
 * thread-safe.
 */
package app.codec;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import okhttp3.internal.Util;

public final class ThreadLocalCodec extends ThreadLocal {
    public final int kind;

    public ThreadLocalCodec(int i) {
        super();
        this.kind = i;
    }

    @Override
    public final Object initialValue() {
        switch (this.kind) {
            case 0:
                CharsetDecoder newDecoder = Charset.forName("UTF8").newDecoder();
                // REPORT makes bad input throw CharacterCodingException instead of being silently
                // replaced.
                CodingErrorAction codingErrorAction = CodingErrorAction.REPORT;
                newDecoder.onMalformedInput(codingErrorAction);
                newDecoder.onUnmappableCharacter(codingErrorAction);
                return newDecoder;
            case 1:
                CharsetEncoder newEncoder = Charset.forName("UTF8").newEncoder();
                CodingErrorAction encoderErrorAction = CodingErrorAction.REPORT;
                newEncoder.onMalformedInput(encoderErrorAction);
                newEncoder.onUnmappableCharacter(encoderErrorAction);
                return newEncoder;
            case 2:
                // Autoboxed to a Long, so callers of get must cast to Long, not Integer.
                return 0L;
            default:
                // Example output: "Tue, 05 Mar 2024 08:09:10 GMT"; Locale.US keeps the day and
                // month names in English.
                DateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                // Non-lenient parsing rejects values such as day 32 instead of rolling them into
                // the next month.
                simpleDateFormat.setLenient(false);
                simpleDateFormat.setTimeZone(Util.UTC);
                return simpleDateFormat;
        }
    }
}
