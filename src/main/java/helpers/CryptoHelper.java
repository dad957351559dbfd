package helpers;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher of the server's protocol data: AES/CBC/PKCS5 over Base64 text, the key being the
 * SHA-256 of the key string and the IV the first 16 bytes of the SHA-256 of the IV string.
 */
public class CryptoHelper {

    /**
     * Returns the UTF-8 text, or null when anything fails (null input, bad Base64, wrong key).
     */
    public static String decrypt(String key, String data, String iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec(key), ivSpec(iv));
            return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Hidden strings are not decoded here: the argument is what the Secrets getters are asked with.
     */
    public static String decodeKey(String encoded) {
        return encoded;
    }

    /** The AES key of a key string; the config server stand-in encrypts with it too. */
    public static SecretKeySpec keySpec(String key) throws Exception {
        return new SecretKeySpec(sha256(key), "AES");
    }

    /** The IV of an IV string; the config server stand-in encrypts with it too. */
    public static IvParameterSpec ivSpec(String iv) throws Exception {
        return new IvParameterSpec(Arrays.copyOf(sha256(iv), 16));
    }

    private static byte[] sha256(String text) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }
}
