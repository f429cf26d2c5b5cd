/*
 * Writes out a plain Keyset and may fail with IOException.
 */
package app.crypto;

import java.io.IOException;

import com.google.crypto.tink.proto.Keyset;

public interface KeysetWriter {

    void write(Keyset keyset) throws IOException;
}
