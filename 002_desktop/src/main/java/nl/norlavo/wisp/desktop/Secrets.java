/*
 * Stores, fetches and removes byte values by name; LocalCipher treats a null from get as absent.
 */
package nl.norlavo.wisp.desktop;

import java.io.IOException;

/**
 * A store of named secrets.
 */
public interface Secrets {
    byte[] get(String name) throws IOException;

    void put(String name, byte[] value) throws IOException;

    void delete(String name) throws IOException;
}
