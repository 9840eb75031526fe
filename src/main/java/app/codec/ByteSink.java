package app.codec;

import a9.d_2;

/**
 * Collects byte chunks; accept returns false when a chunk is rejected.
 */
public interface ByteSink {
    boolean accept(byte[] bytes);

    d_2 toResult();
}
