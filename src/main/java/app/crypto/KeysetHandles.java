/*
 * Links keyset handles and storage: reading builds a handle from the reader's plain keyset, and
 * writing passes the handle's keyset to the writer.
 */
package app.crypto;

import java.io.IOException;
import java.security.GeneralSecurityException;

public final class KeysetHandles {

    public static KeysetHandle readHandle(KeysetReader reader) throws IOException, GeneralSecurityException {
        return KeysetHandle.fromKeyset(reader.read());
    }

    public static void writeHandle(KeysetHandle handle, KeysetWriter writer) throws IOException {
        writer.write(handle.getKeyset());
    }
}
