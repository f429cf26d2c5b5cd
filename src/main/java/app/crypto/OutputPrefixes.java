/*
 * Computes the bytes placed in front of output made with a keyset key, chosen by the key's output
 * prefix type.
 */
package app.crypto;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import com.google.crypto.tink.proto.Keyset;

public final class OutputPrefixes {
    public static final byte[] EMPTY_BYTES = new byte[0];


    // A start byte followed by the key id, or nothing for raw keys.
    public static byte[] outputPrefixBytes(Keyset.Key key) throws GeneralSecurityException {
        ByteBuffer allocate;
        switch (key.getOutputPrefixType()) {
            case LEGACY:
            case CRUNCHY:
                // LEGACY and CRUNCHY share start byte 0; five bytes hold the start byte plus a
                // four-byte key id.
                allocate = ByteBuffer.allocate(5).put((byte) 0);
                break;
            case TINK:
                allocate = ByteBuffer.allocate(5).put((byte) 1);
                break;
            case RAW:
                return EMPTY_BYTES;
            default:
                throw new GeneralSecurityException("unknown output prefix type");
        }
        // ByteBuffer writes the id big-endian, so TINK with key id 258 gives 01 00 00 01 02.
        return allocate.putInt(key.getKeyId()).array();
    }
}
