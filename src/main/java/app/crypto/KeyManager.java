/*
 * Declares what a handler for one key type offers: parsing serialized key bytes, building key data
 * from them, naming its key type, and producing a primitive of type P from a key.
 */
package app.crypto;

import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.MessageLite;

import java.security.GeneralSecurityException;

import com.google.crypto.tink.proto.KeyData;

public interface KeyManager<P> {

    MessageLite parseKey(ByteString serialized) throws GeneralSecurityException;

    KeyData newKeyData(ByteString serialized) throws GeneralSecurityException;

    String getKeyType();

    P getPrimitive(ByteString key) throws GeneralSecurityException;

}
