/*
 * Computes the CRC-32 checksum of a string's bytes in the platform default charset and returns it
 * as a decimal string, or an empty string on failure.
 */
package app.promo;

import abbi.io.abbisdk.SdkLog;

import java.nio.charset.Charset;
import java.util.zip.CRC32;

public class Crc32Util {
    public static String crc32(String str) {
        try {
            byte[] bytes = str.getBytes(Charset.defaultCharset());
            final CRC32 checksum = new CRC32();
            checksum.update(bytes);
            return String.valueOf(checksum.getValue());
        } catch (Exception exception) {
            SdkLog.error("Failed to Encrypt CRC32" + exception.getLocalizedMessage());
        }
        return "";
    }
}
