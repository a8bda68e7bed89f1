package org.selvarel.util.encoders;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes bytes in a text encoding to a stream.
 */
public interface Encoder
{
    /**
     * Encodes data[off, off + length) and writes the text to out.
     */
    int encode(byte[] data, int off, int length, OutputStream out) throws IOException;
}
