/*
 * Wraps a Tink Keyset proto. The only way to build one is fromKeyset, which throws
 * GeneralSecurityException for a null keyset or one with no keys.
 */
package app.crypto;

import java.security.GeneralSecurityException;

import com.google.crypto.tink.proto.Keyset;

public final class KeysetHandle {
    private final Keyset keyset;


    private KeysetHandle(Keyset keyset) {
        this.keyset = keyset;
    }

    // A keyset without keys holds no key material.
    public static KeysetHandle fromKeyset(Keyset keyset) throws GeneralSecurityException {
        if (keyset == null || keyset.getKeyCount() <= 0) {
            throw new GeneralSecurityException("empty keyset");
        }
        return new KeysetHandle(keyset);
    }

    public Keyset getKeyset() {
        return this.keyset;
    }
}
