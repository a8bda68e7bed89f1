/*
 * Holds one PEM block's type, header list and content bytes. generate returns the object itself,
 * so it can be passed to PemWriter.writeObject, which takes a PemObjectGenerator.
 */
package org.selvarel.util.io.pem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Basic PemObject Generator
 */
public class PemObject
        implements PemObjectGenerator
{
    /**
     * Shared read-only empty list for objects built without headers.
     */
    private static final List EMPTY_HEADERS = Collections.unmodifiableList(new ArrayList());

    private String type;
    private List headers;
    private byte[] content;

    public PemObject(String type, byte[] content)
    {
        this(type, EMPTY_HEADERS, content);
    }

    public PemObject(String type, List headers, byte[] content)
    {
        this.type = type;
        // A read-only view, not a copy: later changes to the caller's list still show through.
        this.headers = Collections.unmodifiableList(headers);
        // The array is stored as given, not copied.
        this.content = content;
    }

    public String getType()
    {
        return type;
    }

    public List getHeaders()
    {
        return headers;
    }

    public byte[] getContent()
    {
        return content;
    }

    @Override
    public PemObject generate()
    {
        return this;
    }
}
