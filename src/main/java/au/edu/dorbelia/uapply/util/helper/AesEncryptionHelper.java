/*
 * Encrypts and decrypts the PIN with AES in CBC mode, under a key derived by PBKDF2 from a fixed
 * passphrase and a stored salt. doGenerateSalt makes the salt once. doEncryptPin and doDecryptPin
 * must then be given that same salt, since getCipher derives the key from it and also uses its
 * bytes as the IV. Every failure ends in an empty string rather than an exception.
 */
package au.edu.dorbelia.uapply.util.helper;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the PIN for storage with a key derived from a random salt, and decrypts it for
 * the services that need it.
 */
public final class AesEncryptionHelper {

    private static final String PASSPHRASE = "au.edu.dorbelia.uapply";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * Must stay 16, the AES block size, because the salt bytes are also the IV. Any other length
     * makes cipher init fail, and both methods then return an empty string.
     */
    private static final int SALT_LENGTH = 16;
    private static final int ITERATIONS = 1000;
    private static final int KEY_LENGTH = 256;

    private AesEncryptionHelper() {}

    public static String doGenerateSalt() {
        byte[] salt = new byte[SALT_LENGTH];
        new SecureRandom().nextBytes(salt);
        // 16 bytes encode to 24 Base64 characters. NO_WRAP keeps them on one line, matching the
        // decode in getCipher.
        return Base64.encodeToString(salt, Base64.NO_WRAP);
    }

    public static String doEncryptPin(String pin, String salt) {
        try {
            // PKCS5 padding fills up to the next 16-byte block, so a 4-digit PIN gives 16 bytes of
            // ciphertext, which is 24 Base64 characters.
            byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE, salt).doFinal(pin.getBytes("UTF-8"));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    public static String doDecryptPin(String pin, String salt) {
        try {
            // A wrong salt or damaged input usually fails the padding check and lands in the
            // catch, giving an empty string.
            byte[] decrypted = getCipher(Cipher.DECRYPT_MODE, salt).doFinal(Base64.decode(pin, Base64.NO_WRAP));
            return new String(decrypted, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static Cipher getCipher(int mode, String salt) throws GeneralSecurityException {
        byte[] saltBytes = Base64.decode(salt, Base64.NO_WRAP);
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        // The key is derived anew on every call with 1000 iterations, so each encrypt or decrypt
        // pays for the full derivation.
        byte[] key = factory.generateSecret(
                new PBEKeySpec(PASSPHRASE.toCharArray(), saltBytes, ITERATIONS, KEY_LENGTH)).getEncoded();
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(saltBytes));
        return cipher;
    }
}
