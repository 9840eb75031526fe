// Stands in for okhttp's HTTP/2 connection (okhttp3.internal.http2.Http2Connection, whose failing
// is internal to okhttp): its frame writer, and close(...) that fails the connection.
package http2;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import okhttp3.internal.http2.ErrorCode;

public final class Connection {
    public final Writer writer;
    /** Why the connection failed; null while it is open. */
    public ErrorCode closeCode;
    public IOException closeCause;

    public Connection(OutputStream out) {
        this.writer = new Writer(out);
    }

    /** Fails the connection: records the codes and cause and closes the writer. */
    public synchronized void close(ErrorCode connectionCode, ErrorCode streamCode, IOException cause) {
        if (closeCode != null) {
            return;
        }
        // Unlike okhttp's Http2Connection, no GOAWAY frame is written before the writer closes,
        // and streamCode is not used.
        closeCode = connectionCode;
        closeCause = cause;
        try {
            writer.out.close();
        } catch (IOException ignored) {
            // already failing; the first cause is the one kept
        }
    }

    public static final class Writer {
        final DataOutputStream out;

        Writer(OutputStream out) {
            this.out = new DataOutputStream(out);
        }

        /** Writes one PING frame: 8 payload bytes, type 6, flag 1 on an ack, stream 0. */
        public synchronized void ping(int payload1, int payload2, boolean ack) throws IOException {
            out.writeShort(0);
            out.writeByte(8);
            out.writeByte(6);
            out.writeByte(ack ? 1 : 0);
            out.writeInt(0);
            out.writeInt(payload1);
            out.writeInt(payload2);
            out.flush();
        }
    }
}
