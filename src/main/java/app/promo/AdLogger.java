package app.promo;

import android.content.Context;
import android.util.Base64;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.KeyTemplates;
import com.google.crypto.tink.aead.AeadConfig;
import com.google.crypto.tink.integration.android.AndroidKeysetManager;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import abbi.io.abbisdk.SdkLog;

/**
 * Encrypts the values kept in the database, the preferences and the event files. The AES-GCM
 * keyset lives in the app's own preferences, wrapped by a master key in the Android Keystore
 * where there is one; the encrypted values are Base64 text.
 */
public class AdLogger {
    public static final String KEYSET_NAME = "wm_storage_keyset";
    public static final String KEYSET_PREFS = "wm_storage_keyset_prefs";
    public static final String MASTER_KEY_URI = "android-keystore://wm_storage_master_key";

    public final Aead aead;

    public AdLogger(Context context) {
        // The cipher stays null when there is no context or setup fails. After that, encrypt
        // returns null and decrypt throws.
        Aead primitive = null;
        try {
            // Without a context of its own the cipher takes the current one.
            Context ctx = context != null ? context : ViewUtils2.getCurrentContext();
            if (ctx != null) {
                // The AEAD types must be registered before a keyset of them can be built or read.
                AeadConfig.register();
                // The keyset is read from these preferences if it exists, otherwise generated from
                // the template and stored there, so the same key serves later runs.
                AndroidKeysetManager.Builder keysetManager = new AndroidKeysetManager.Builder()
                        .withSharedPref(ctx.getApplicationContext(), KEYSET_NAME, KEYSET_PREFS)
                        .withKeyTemplate(KeyTemplates.get("AES256_GCM"));
                // Without a Keystore no master key URI is set, so hosts without one still get a
                // cipher.
                if (hasAndroidKeystore()) {
                    keysetManager.withMasterKeyUri(MASTER_KEY_URI);
                }
                primitive = keysetManager.build().getKeysetHandle().getPrimitive(Aead.class);
            }
        } catch (Exception e) {
            SdkLog.error("failed to create cipher " + e.getMessage());
        }
        aead = primitive;
    }

    /**
     * Whether this host has the Android Keystore that holds the master key.
     */
    public static boolean hasAndroidKeystore() {
        try {
            // Only KeyStoreException counts as the Keystore being absent.
            KeyStore.getInstance("AndroidKeyStore");
            return true;
        } catch (KeyStoreException e) {
            return false;
        }
    }

    /**
     * @return the encrypted value, or null when the value is null or there is no cipher
     */
    public String encrypt(String value) throws Exception {
        if (value == null || aead == null) {
            return null;
        }
        // The associated data is empty, and decrypt must pass the same empty array.
        byte[] cipherText = aead.encrypt(value.getBytes(StandardCharsets.UTF_8), new byte[0]);
        // NO_WRAP keeps the text on one line, and decrypt decodes with the same flag.
        return Base64.encodeToString(cipherText, Base64.NO_WRAP);
    }

    /**
     * @throws GeneralSecurityException when the value was not encrypted by this cipher
     */
    public String decrypt(String value) throws GeneralSecurityException {
        if (aead == null) {
            throw new GeneralSecurityException("no cipher");
        }
        // Text that is not valid Base64 fails in decode with IllegalArgumentException, before the
        // cipher is reached.
        byte[] plainText = aead.decrypt(Base64.decode(value, Base64.NO_WRAP), new byte[0]);
        return new String(plainText, StandardCharsets.UTF_8);
    }
}
