/*
 * Reads a Tink keyset, plain or encrypted, by parsing protobuf bytes from a wrapped stream. The
 * static factory wraps a byte array in such a stream. Each read closes the stream in a finally
 * block, so it is closed even when parsing fails.
 */
package app.crypto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;

import com.google.crypto.tink.proto.EncryptedKeyset;
import com.google.crypto.tink.proto.Keyset;

public final class InputStreamKeysetReader implements KeysetReader {
    private final InputStream stream;

    public static KeysetReader fromBytes(byte[] value) {
        return new InputStreamKeysetReader(new ByteArrayInputStream(value));
    }


    private InputStreamKeysetReader(InputStream stream) {
        this.stream = stream;
    }

    @Override
    public EncryptedKeyset readKeyset() throws IOException {
        try {
            // The empty extension registry means no protobuf extensions are registered for this
            // parse.
            return EncryptedKeyset.parseFrom(this.stream, ExtensionRegistryLite.getEmptyRegistry());
        } finally {
            this.stream.close();
        }
    }


    @Override
    public Keyset read() throws IOException {
        try {
            return Keyset.parseFrom(this.stream, ExtensionRegistryLite.getEmptyRegistry());
        } finally {
            this.stream.close();
        }
    }
}
