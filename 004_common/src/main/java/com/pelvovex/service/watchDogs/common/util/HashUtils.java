/*
 * SHA-256 digests as lower-case hex text. Each thread keeps its own MessageDigest so that the
 * data-check readers can hash many rows without creating one per call; clearDigest drops the
 * current thread's instance when a reader is done.
 */
package com.pelvovex.service.watchDogs.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

    private static final ThreadLocal<MessageDigest> SHA256 = new ThreadLocal<>();

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * UTF-8编码后计算SHA-256；null按字符串"null"计算
     */
    public static String digestBySHA256(String text) throws NoSuchAlgorithmException {
        MessageDigest digest = SHA256.get();
        if (digest == null) {
            digest = MessageDigest.getInstance("SHA-256");
            SHA256.set(digest);
        }
        digest.reset();
        byte[] hash = digest.digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
        char[] out = new char[hash.length * 2];
        for (int i = 0; i < hash.length; i++) {
            out[i * 2] = HEX[(hash[i] >> 4) & 0x0F];
            out[i * 2 + 1] = HEX[hash[i] & 0x0F];
        }
        return new String(out);
    }

    public static void clearDigest() {
        SHA256.remove();
    }
}
