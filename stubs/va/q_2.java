// Stands in for okhttp's HTTP/2 connection (va.q_2, okhttp3.internal.http2.Http2Connection):
// its frame writer w, and a(...) that fails the connection.
package va;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class q_2 {
    public final Writer w;
    /** Why the connection failed; null while it is open. */
    public b_2 closeCode;
    public IOException closeCause;

    public q_2(OutputStream out) {
        this.w = new Writer(out);
    }

    /** Fails the connection: records the codes and cause and closes the writer. */
    public synchronized void a(b_2 connectionCode, b_2 streamCode, IOException cause) {
        if (closeCode != null) {
            return;
        }
        closeCode = connectionCode;
        closeCause = cause;
        try {
            w.out.close();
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
        public synchronized void v(int payload1, int payload2, boolean ack) throws IOException {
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
