/*
 * Checks that a cleartext Tink keyset written through KeysetHandles reads back unchanged, that the
 * stream reader returns an EncryptedKeyset message intact, and that OutputPrefixes builds a key's
 * ciphertext prefix from its output prefix type and id.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.crypto.tink.proto.EncryptedKeyset;
import com.google.crypto.tink.proto.KeyData;
import com.google.crypto.tink.proto.KeyStatusType;
import com.google.crypto.tink.proto.Keyset;
import com.google.crypto.tink.proto.OutputPrefixType;
import com.google.crypto.tink.shaded.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;

import org.junit.Test;

public class KeysetHandlesTest {

    /**
     * The key holds three fixed value bytes; the tests only serialize and compare it and never
     * encrypt with it.
     */
    private static Keyset.Key key(int id, OutputPrefixType prefixType) {
        return Keyset.Key.newBuilder()
                .setKeyId(id)
                .setStatus(KeyStatusType.ENABLED)
                .setOutputPrefixType(prefixType)
                .setKeyData(KeyData.newBuilder()
                        .setTypeUrl("type.googleapis.com/google.crypto.tink.AesGcmKey")
                        .setValue(ByteString.copyFrom(new byte[] {1, 2, 3}))
                        .setKeyMaterialType(KeyData.KeyMaterialType.SYMMETRIC))
                .build();
    }

    @Test
    public void writtenKeysetIsReadBack() throws Exception {
        Keyset keyset = Keyset.newBuilder().setPrimaryKeyId(7).addKey(key(7, OutputPrefixType.TINK)).build();
        KeysetHandle handle = KeysetHandles.readHandle(InputStreamKeysetReader.fromBytes(keyset.toByteArray()));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The writer lambda serializes the keyset it receives into the byte stream that is read
        // back below.
        KeysetHandles.writeHandle(handle, written -> written.writeTo(out));

        // Protobuf equality compares every field, so any lost or changed key field fails this.
        assertEquals(keyset, KeysetHandles.readHandle(InputStreamKeysetReader.fromBytes(out.toByteArray())).getKeyset());
    }

    @Test
    public void encryptedKeysetIsReadBack() throws Exception {
        EncryptedKeyset encrypted = EncryptedKeyset.newBuilder()
                .setEncryptedKeyset(ByteString.copyFrom(new byte[] {9, 8, 7})).build();

        assertEquals(encrypted, InputStreamKeysetReader.fromBytes(encrypted.toByteArray()).readKeyset());
    }

    @Test
    public void outputPrefixFollowsPrefixType() throws Exception {
        // The id gives the big-endian bytes 1, 2, 3, 4, which end every non-empty prefix below.
        int id = 0x01020304;
        assertArrayEquals(new byte[0], OutputPrefixes.outputPrefixBytes(key(id, OutputPrefixType.RAW)));
        // A TINK prefix is the marker byte 1 and the four id bytes; LEGACY and CRUNCHY use the
        // marker 0; RAW has no prefix; UNKNOWN_PREFIX throws.
        assertArrayEquals(new byte[] {1, 1, 2, 3, 4}, OutputPrefixes.outputPrefixBytes(key(id, OutputPrefixType.TINK)));
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4}, OutputPrefixes.outputPrefixBytes(key(id, OutputPrefixType.LEGACY)));
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4}, OutputPrefixes.outputPrefixBytes(key(id, OutputPrefixType.CRUNCHY)));
        assertThrows(GeneralSecurityException.class, () -> OutputPrefixes.outputPrefixBytes(key(id, OutputPrefixType.UNKNOWN_PREFIX)));
    }
}
