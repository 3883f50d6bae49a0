/*
 * Encrypts the passwords this service stores (connections, resources, users, monitor settings)
 * with AES/ECB/PKCS5Padding and Base64 text, and decrypts them again. The scheme is
 * deterministic on purpose: logins and password changes compare stored cipher text with freshly
 * encrypted input. The 128-bit key is the first 16 bytes of the SHA-256 of the secret in the
 * AES_SECRET environment variable, or of a local default secret when that is unset.
 * encryptWeb takes a password as the front end sends it (RSA-encrypted, see RSAUtil) and
 * returns its stored form.
 */
package com.pelvovex.service.watchDogs.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESUtils {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private static final String DEFAULT_SECRET = "watchDogs-local-aes-secret-0001";

    private static final SecretKeySpec KEY = buildKey();

    private static SecretKeySpec buildKey() {
        String env = System.getenv("AES_SECRET");
        String secret = (env == null || env.isEmpty()) ? DEFAULT_SECRET : env;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 加密明文，返回Base64密文；null返回null
     */
    public static String encrypt(String plainText) {
        if (plainText == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, KEY);
            return Base64.getEncoder().encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new RuntimeException("AES加密失败", e);
        }
    }

    /**
     * 解密Base64密文，返回明文；null返回null
     */
    public static String decrypt(String cipherText) {
        if (cipherText == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, KEY);
            return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText.trim())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException("AES解密失败", e);
        }
    }

    /**
     * 前端RSA加密的密码转换为AES存储密文；null返回null
     */
    public static String encryptWeb(String webCipherText) {
        if (webCipherText == null) {
            return null;
        }
        return encrypt(RSAUtil.decrypt(webCipherText));
    }
}
