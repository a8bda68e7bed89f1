package org.selvarel.util.encoders;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Base64 encoding through Base64Encoder.
 */
public class Base64
{
    private static final Encoder encoder = new Base64Encoder();

    /**
     * Returns the standard Base64 text of data, as ASCII bytes.
     */
    public static byte[] encode(
        byte[] data)
    {
        // Every 3 input bytes become 4 characters, and a last partial group is padded to 4: 5
        // bytes give (5+2)/3*4 = 8.
        ByteArrayOutputStream bOut = new ByteArrayOutputStream((data.length + 2) / 3 * 4);

        try
        {
            encoder.encode(data, 0, data.length, bOut);
        }
        catch (IOException e)
        {
            throw new IllegalStateException("exception encoding base64 string: " + e.getMessage(), e);
        }

        return bOut.toByteArray();
    }
}
