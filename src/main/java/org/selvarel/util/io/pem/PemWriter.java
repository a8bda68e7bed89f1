/*
 * Writes PEM blocks through a buffered wrapper around another Writer: a BEGIN line, any "name:
 * value" header lines followed by a blank line, the content as Base64 in lines of at most 64
 * characters, and an END line. Because output is buffered, it reaches the target writer only after
 * a flush or close. Every line ends with the platform separator from newLine.
 */
package org.selvarel.util.io.pem;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

import org.selvarel.util.encoders.Base64;

public class PemWriter
    extends BufferedWriter
{
    /**
     * Its length sets the width of each Base64 line.
     */
    private char[] buf = new char[64];

    private final int lineSeparatorLength;

    public PemWriter(Writer out)
    {
        super(out);
        String property;

        if ((property = System.getProperty("line.separator")) != null)
        {
            this.lineSeparatorLength = property.length();
        }
        else
        {
            this.lineSeparatorLength = 2;
        }
    }

    public void writeObject(
            PemObjectGenerator objGen)
        throws IOException
    {
        PemObject obj = objGen.generate();

        writePreEncapsulationBoundary(obj.getType());

        if (!obj.getHeaders().isEmpty())
        {
            for (Iterator it = obj.getHeaders().iterator(); it.hasNext();)
            {
                // Every header entry must be a PemHeader, or the cast throws ClassCastException.
                PemHeader hdr = (PemHeader)it.next();

                this.write(hdr.getName());
                this.write(": ");
                this.write(hdr.getValue());
                this.newLine();
            }

            this.newLine();
        }

        writeEncoded(obj.getContent());
        writePostEncapsulationBoundary(obj.getType());
    }

    private void writeEncoded(
            byte[] bytes)
            throws IOException
    {
        bytes = Base64.encode(bytes);

        // Example: 100 encoded bytes give a 64-character line, then a 36-character line, each
        // followed by newLine. If encoding yields no bytes, nothing is written between the
        // boundaries.
        for (int i = 0; i < bytes.length; i += buf.length)
        {
            int index = 0;

            while (index != buf.length)
            {
                if ((i + index) >= bytes.length)
                {
                    break;
                }
                // Base64 output is ASCII, so the byte-to-char cast keeps each character unchanged.
                buf[index] = (char)bytes[i + index];
                index++;
            }
            this.write(buf, 0, index);
            this.newLine();
        }
    }

    private void writePreEncapsulationBoundary(
            String type)
            throws IOException
    {
        this.write("-----BEGIN " + type + "-----");
        this.newLine();
    }

    private void writePostEncapsulationBoundary(
            String type)
            throws IOException
    {
        this.write("-----END " + type + "-----");
        this.newLine();
    }
}
