/*
 * Serves several unrelated roles chosen by the kind fixed in each constructor, and reuses the
 * untyped fields port, target and holder for whatever that role needs. As a worker pool, start()
 * puts a HandlerThread in holder and its Handler in target, so post() only works after start() and
 * before quit(). In the transaction role (kind 4), runTransaction blocks on a result from the Dart
 * side, and completeTransaction fulfils the completion source kept in target. Kinds 1 and 5 hold a
 * parsed HTTP status line and kind 2 a scheme, host and port, each of which toString() rebuilds.
 */
package firestore.watch;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class WorkerHandle implements worker.WorkerPool
{
    // Selects the role of this instance, e.g. the format used by toString().
    public final int kind;

    /**
     * Depending on the role, this holds a port, a status code, a thread priority or a transaction
     * key.
     */
    public int port;
    public Object target;
    public Object holder;

    public WorkerHandle()
    {
        kind = 2;
    }

    /**
     * Parses an HTTP status line such as "HTTP/1.1 200 OK" or "ICY 200 OK".
     *
     * @param statusLine The status line to parse.
     *
     * @return A handle holding the protocol, the status code and the message.
     */
    public static WorkerHandle parseStatusLine
    (
            String statusLine
    ) throws java.net.ProtocolException
    {
        // Parse status line like: HTTP/1.0 200 OK
        okhttp3.Protocol protocol;
        // Index where the three-digit code begins: 9 after "HTTP/1.x " and 4 after "ICY ".
        int codeStart;

        if (statusLine.startsWith("HTTP/1."))
        {
            // "HTTP/1.0 200 OK" or "HTTP/1.1 200 OK"
            if (statusLine.length() < 9
                    || statusLine.charAt(8) != ' ') throw new
                    java.net.ProtocolException("Unexpected status line: " + statusLine);
            // Character 7 is the minor version digit. "HTTP/1.1 200 OK" gives 1 and so HTTP_1_1,
            // '0' gives HTTP_1_0, and any other character is rejected.
            int statusDigit = statusLine.charAt(7) - '0';
            protocol = statusDigit == 0 ? okhttp3.Protocol.HTTP_1_0
                    : statusDigit == 1 ? okhttp3.Protocol.HTTP_1_1
                    : null;
            if (protocol == null) throw new
                    java.net.ProtocolException("Unexpected status line: " + statusLine);

            codeStart = 9;
        }

        else if (statusLine.startsWith("ICY "))
        {
            // "ICY 200 OK"
            protocol = okhttp3.Protocol.HTTP_1_0;
            // ICY lines carry no version and are mapped to HTTP_1_0, so toString() later prints
            // them as "HTTP/1.0".
            codeStart = 4;
        }

        else
        {
            throw new java.net.ProtocolException("Unexpected status line: " + statusLine);
        }

        // Parse response code like: 200
        if (statusLine.length() < codeStart + 3)
        {
            throw new java.net.ProtocolException("Unexpected status line: " + statusLine);
        }

        int code;
        try
        {
            // Exactly three characters are taken. For "HTTP/1.1 404 Not Found", substring(9, 12)
            // is "404"; non-numeric text turns into a ProtocolException.
            code = Integer.parseInt(statusLine.substring(codeStart, codeStart + 3));
        }
        catch (NumberFormatException e)
        {
            throw new java.net.ProtocolException("Unexpected status line: " + statusLine);
        }

        // Parse an optional response message like: OK or Not Found
        String message;
        // Text after the code must begin with a space, so "HTTP/1.1 200OK" fails, while "HTTP/1.1
        // 200" yields an empty message.
        if (statusLine.length() > codeStart + 3)
        {
            if (statusLine.charAt(codeStart + 3) != ' ')
            {
                throw new java.net.ProtocolException("Unexpected status line: " + statusLine);
            }
            message = statusLine.substring(codeStart + 4);
        }
        else
        {
            message = "";
        }

        // Kind 1 makes toString() rebuild the line from the protocol, the code and the message.
        return new WorkerHandle(protocol, code, message, 1);
    }

    public WorkerHandle
            (
                    channels.MethodChannel channel,
                    int port
            )
    {
        // The completion source in target is fulfilled by completeTransaction, the channel in
        // holder is used by runTransaction, and port is sent to Dart as the transaction key.
        this.kind = 4;
        this.target = new com.google.android.gms.tasks.TaskCompletionSource();
        this.holder = channel;
        this.port = port;
    }

    public WorkerHandle
            (
                    int port,
                    int kind
            )
    {
        this.kind = kind;

        // Kind 6 also allocates a set in holder and a list in target; every other kind stores only
        // the port.
        switch (kind)
        {
            case 6:
            {
                this.port = port;
                this.holder = new java.util.HashSet();
                this.target = new ArrayList();
            }
            break;
            default:
            {
                this.port = port;
            }
        }
    }

    public WorkerHandle
            (
                    WatchStream watchStream,
                    listener.StreamListener watchStreamStateListener
            )
    {
        // In this role, target holds the stream and holder holds its state listener.
        this.kind = 0;
        this.target = watchStream;
        this.port = 0;
        this.holder = watchStreamStateListener;
    }

    public WorkerHandle
            (
                    Enum protocol,
                    int code,
                    String message,
                    int kind
            )
    {
        this.kind = kind;
        this.holder = protocol;
        this.port = code;
        this.target = message;
    }

    @Override
    public void quit()
    {
        // A null holder (never started or already quit) makes quit a no-op; a holder of another
        // type throws ClassCastException.
        var thread = (HandlerThread) this.holder;

        if (thread != null)
        {
            thread.quit();
            // Clearing both fields makes a second quit do nothing; a post after quit fails because
            // target is null.
            holder = null;
            target = null;
        }
    }

    /**
     * Requires start() first, since target only holds the Handler after that call.
     */
    @Override
    public void post
            (
                    worker.WorkerTask data
            )
    {
        ((Handler) target).post(data.runnable);
    }

    /*
     * Sends the current value at the entry's path to the Dart side on the main thread, waits for the handler's
     * result and, unless it was aborted or failed, stores the returned value at that path.
     */
    public database.TransactionOutcome runTransaction
            (
                    database.MutableEntry mutableEntry
            )
    {
        // The holder's value is the whole tree, and path selects the node that this transaction
        // reads and replaces.
        util.Holder combiner = mutableEntry.holder;
        app.value.Node value = combiner.value;
        final HashMap<String, Object> snapshotData = new HashMap<>();
        final HashMap<String, Object> args = new HashMap<>();
        location.NodePath path = mutableEntry.path;

        // A path without a last key sends a null key.
        snapshotData.put("key", path.lastKey() != null ? path.lastKey().name : null);
        app.value.Node node = value.getChild(path);
        snapshotData.put("value", node.getValue());
        args.put("snapshot", snapshotData);
        args.put("transactionKey", port);

        try
        {
            // The request carries its own completion source, which the main-thread runnable is
            // handed. Tasks.await throws when called on the main thread, so this method must run
            // on another thread.
            var handle = new transaction.TransactionRequest((channels.MethodChannel) holder);
            // Run transaction on the main thread.
            new Handler(Looper.getMainLooper()).post(new plugin.DispatchRunnable(19, handle, args));

            // Await the transaction handler result.
            Map<String, Object> result =
                    (Map<String, Object>) com.google.android.gms.tasks.Tasks.await(((com.google.android.gms.tasks.TaskCompletionSource) handle.completion).getTask());
            // A null result, or a missing "aborted" or "exception" entry that fails unboxing,
            // throws and ends in the catch as an uncommitted outcome.
            Objects.requireNonNull(result);
            final boolean aborted = (boolean) result.get("aborted");
            final boolean exception = (boolean) result.get("exception");
            // Check the result
            if (aborted || exception) return new database.TransactionOutcome(false, null);

            var newValue = result.get("value");
            // Validate the returned value for the path before converting it.
            location.ValueValidator mutableTree = new location.ValueValidator(path);
            // The raw value is validated against the path, converted, then checked again before
            // any node is built from it.
            mutableTree.validate(newValue);
            Object newValueObject = convert.ValueConverter.convert(newValue);
            validation.ValueChecks.check(newValueObject);
            value = share.NodeUtilities.fromObject
                    (
                            newValueObject,
                            tree.BlankNode.INSTANCE
                    );
            // Writes the new node into the holder's tree at path and reports what is stored there
            // after updateChild.
            combiner.value = combiner.value.updateChild(path, value);
            // Return the result.
            return new database.TransactionOutcome(true, combiner.value.getChild(path));
        }
        catch (Exception e)
        {
            // Any failure, including an interrupted or failed wait, a bad cast or a validation
            // error, is logged and reported as not committed.
            Log.e("firebase_database", "An unexpected exception occurred for a transaction.", e);
            return new database.TransactionOutcome(false, null);
        }
    }

    public void completeTransaction
            (
                    database.DbError databaseError,
                    boolean committed,
                    database.Snapshot snapshot
            )
    {
        var source = (com.google.android.gms.tasks.TaskCompletionSource) target;

        // An error takes precedence over the snapshot when both are given.
        if (databaseError != null)
        {
            source.setException(errors.ErrorMapper.toException(databaseError));
        }

        else if (snapshot != null)
        {
            // Create a map to be sent to the dart.
            plugin.SnapshotData transactionResult = new plugin.SnapshotData(snapshot);
            final HashMap<String, Object> result = new HashMap<>();
            result.put("committed", committed);
            // Work on a copy of the snapshot map.
            HashMap snapshotMap = transactionResult.data;
            // The snapshot map is copied first and "committed" is added last, so a "committed" key
            // already in the snapshot is overwritten.
            transactionResult.data = new HashMap<>();
            transactionResult.data.putAll(snapshotMap);
            transactionResult.data.putAll(result);
            // Set the result on the task handler which will be sent to the dart side.
            source.setResult(transactionResult.data);
        }
    }

    public ops.Operation createOperation()
    {
        return new ops.Operation(this, model.Marker.DEFAULT, false, 7);
    }

    @Override
    public void start()
    {
        // port serves as the thread priority here. The thread must be started before getLooper(),
        // which waits until the thread's looper exists.
        holder = new HandlerThread("Sqflite", port);
        ((Thread) holder).start();
        target = new Handler(((HandlerThread) holder).getLooper());
    }

    @Override
    public String toString()
    {
        switch (kind)
        {
            case 1:
            {
                String message = (String) target;
                StringBuilder result = new StringBuilder();
                // Any protocol other than HTTP_1_0 prints as HTTP/1.1. For example, HTTP_1_1 with
                // code 200 and message "OK" gives "HTTP/1.1 200 OK"; a null message is left out.
                result.append(holder == okhttp3.Protocol.HTTP_1_0 ? "HTTP/1.0" : "HTTP/1.1")
                        .append(' ').append(port);

                if (message != null)
                {
                    result.append(' ').append(message);
                }
                return result.toString();
            }
            case 2:
            {
                StringBuilder result = new StringBuilder();
                result.append((String) holder).append("://");

                // A colon in the host marks an IPv6 literal, which is bracketed, so "::1" prints
                // as "[::1]".
                if (((String) target).indexOf(':') != -1)
                {
                    result.append('[').append((String) target).append(']');
                }
                else
                {
                    result.append((String) target);
                }

                // The port is printed only when it differs from the scheme's default. With "http",
                // port 80 prints no port and 8080 adds ":8080". A port of -1 falls back to the
                // default and prints nothing, and an unknown scheme with -1 also prints nothing.
                int effectivePort = port != -1 ? port
                        : ((String) holder).equals("http") ? 80
                        : ((String) holder).equals("https") ? 443
                        : -1;
                int schemeDefaultPort = ((String) holder).equals("http") ? 80
                        : ((String) holder).equals("https") ? 443
                        : -1;

                if (effectivePort != schemeDefaultPort)
                {
                    result.append(':').append(effectivePort);
                }
                return result.toString();
            }
            case 5:
            {
                StringBuilder result = new java.lang.StringBuilder();

                if (holder == okhttp3.Protocol.HTTP_1_0)
                {
                    result.append("HTTP/1.0");
                }
                else
                {
                    result.append("HTTP/1.1");
                }

                // Unlike kind 1, the space and the message are always appended, even when the
                // message is empty.
                result.append(' ').append(port)
                        .append(' ').append((String) target);

                return result.toString();
            }
            default:
                // Any other kind uses Object's identity-based string.
                return super.toString();
        }
    }
}
