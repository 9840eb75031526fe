// Stands in for okhttp's HTTP/2 error codes (va.b_2, okhttp3.internal.http2.ErrorCode): only the
// one used here, with its code on the wire.
package va;

public enum b_2 {
    PROTOCOL_ERROR(1);

    public final int httpCode;

    b_2(int httpCode) {
        this.httpCode = httpCode;
    }
}
