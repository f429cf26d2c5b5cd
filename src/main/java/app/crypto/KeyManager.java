package app.crypto;

import com.google.crypto.tink.shaded.protobuf.h_2;
import com.google.crypto.tink.shaded.protobuf.r0_2;

import java.security.GeneralSecurityException;

import app.proto.KeyData;

public interface KeyManager<P> {

    r0_2 parseKey(h_2 serialized) throws GeneralSecurityException;

    KeyData newKeyData(h_2 serialized) throws GeneralSecurityException;

    String getKeyType();

    P getPrimitive(h_2 key) throws GeneralSecurityException;

}
