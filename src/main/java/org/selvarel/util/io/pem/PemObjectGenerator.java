package org.selvarel.util.io.pem;

/**
 * Gives the PemObject that PemWriter writes.
 */
public interface PemObjectGenerator
{
    PemObject generate();
}
