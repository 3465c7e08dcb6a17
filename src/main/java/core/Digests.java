package core;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests of the texts the app signs its requests with.
 */
public class Digests {

    /**
     * The MD5 digest of the text's UTF-8 bytes.
     */
    public static byte[] digest(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        return MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
    }
}
