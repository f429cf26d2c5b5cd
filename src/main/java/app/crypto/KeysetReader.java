/*
 * Reads a keyset either as a plain Keyset or as an EncryptedKeyset.
 */
package app.crypto;

import java.io.IOException;

import com.google.crypto.tink.proto.EncryptedKeyset;
import com.google.crypto.tink.proto.Keyset;

public interface KeysetReader {

    Keyset read() throws IOException;

    EncryptedKeyset readKeyset() throws IOException;
}
