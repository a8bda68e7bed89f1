package org.selvarel.util.io.pem;

/**
 * A "name: value" line written above a PEM object's content.
 */
public class PemHeader
{
    private String name;
    private String value;

    /**
     * No check is made: the name and value are kept exactly as given.
     */
    public PemHeader(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }
}
