package org.selvarel.util.encoders;

import java.io.IOException;
import java.io.OutputStream;

public class Base64Encoder
    implements Encoder
{
    protected final byte[] encodingTable =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

    protected byte padding = (byte)'=';
    protected final byte[] decodingTable = new byte[128];

    protected void initDecodeTable()
    {
        for (int i = 0; i < encodingTable.length; i++)
        {
            decodingTable[encodingTable[i]] = (byte)i;
        }

    }

    public Base64Encoder()
    {
        initDecodeTable();
    }

    /**
     * encode the input data producing a base 64 output stream.
     *
     * @return the number of bytes produced.
     */
    @Override
    public int encode(
        byte[] data,
        int off,
        int length,
        OutputStream out)
        throws IOException
    {
        int     b1, b2, b3;
        int     outLen;

        int     lengthFRT0 = (length / 3) * 3;
        int     lengthFRT1 = lengthFRT0 + off;

        for (int i = off; i < lengthFRT1; i += 3)
        {
            b1 = data[i] & 0xff;
            b2 = data[i + 1] & 0xff;
            b3 = data[i + 2] & 0xff;

            out.write(encodingTable[(b1 >>> 2) & 0x3f]);                // our first token 6 bits of the first byte.
            out.write(encodingTable[((b1 << 4) | (b2 >>> 4)) & 0x3f]);  // our second token is the 2 remaining bits from the first plus the first 4 bits of the second.
            out.write(encodingTable[((b2 << 2) | (b3 >>> 6)) & 0x3f]);  // our third token is the last 4 bits of the second plus the first 2 bits of the third.
            out.write(encodingTable[b3 & 0x3f]);                        // our fourth token is the last 6 bits of the third.
        }

        switch (length - lengthFRT0)
        {
        case 2:
            b1 = data[lengthFRT1] & 0xff;
            b2 = data[lengthFRT1 + 1] & 0xff;

            out.write(encodingTable[(b1 >>> 2) & 0x3f]);                // our first token 6 bits of the first byte.
            out.write(encodingTable[((b1 << 4) | (b2 >>> 4)) & 0x3f]);  // our second token is the 2 remaining bits from the first plus the first 4 bits of the second.
            out.write(encodingTable[(b2 << 2) & 0x3f]);                 // our third token is the last 4 bits of the second plus pad.
            out.write(padding);                                         // our fourth token is padding.

            break;

        case 1:
            b1 = data[lengthFRT1] & 0xff;

            out.write(encodingTable[(b1 >>> 2) & 0x3f]);                // our first token 6 bits of the first byte.
            out.write(encodingTable[(b1 << 4) & 0x3f]);                 // our second token is the 2 remaining bits from the first byte.

            out.write(padding);                                         // our third token is padding.
            out.write(padding);                                         // our fourth token is padding.

            break;

        case 0:

            break;
        }

        outLen    = (lengthFRT0 / 3) * 4 + ((length - lengthFRT0) == 0 ? 0 : 4);
        return outLen;
    }
}
