/*
 * Decrypts the passwords that the web front end sends RSA-encrypted (RSA/ECB/PKCS1Padding,
 * Base64 text) with this service's private key. The key is read from the RSA_PRIVATE_KEY
 * environment variable (Base64 PKCS#8) when set; otherwise the built-in local key pair is used,
 * whose public half (Base64 X.509) the front end encrypts with:
 *   MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuUJzgYKnkqDfiIjVfbxwd4JbylEWH2Dfbda7Ei19E1if
 *   L6W+2znwxifbGs1J/s+7Rr3JBhQh/etyHOIMbb+EXbOx5l8zfrStu2QzX9pxE+dwfJyGG8EynAjqaNRBDQKGrAPB
 *   QtfJlao9DDl0Djb5HanvOMbrqO3De0w11l1KRrcNaq4K9pnM/mh8rGNQsnsOWHyh8P0wuIAuSRQfeAfcrERnDnbE
 *   rUN7kqF3I8oViLRg7NK7OMQv1bNknCdWhZMa//XlkryS7R2kPn8QHBfBh9DaD8Ddz69ud3j90B8w0iRsaLGdB999
 *   S+trs29jjxNzbgAuLEyTmxI38mrsh2Yf+wIDAQAB
 */
package com.pelvovex.service.watchDogs.common.util;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * The private key is built once per JVM, on the first decrypt call, and every later call reuses
 * it.
 */
public class RSAUtil {

    /**
     * PKCS#1 v1.5 padding in ECB mode. The ciphertext must have been made with the same
     * transformation for doFinal to accept it.
     */
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * Base64 PKCS#8 private key. It is used only when RSA_PRIVATE_KEY is unset or holds only
     * whitespace.
     */
    private static final String DEFAULT_PRIVATE_KEY =
            "MIIEbJPQRASTBihvqckF7q1VRKBVPOBUSHEqxrPdFhYESeVPNTE8NgBYlhrGnI+QjDL8rZK2jvrMRCCpEU3s1tjI" +
            "LX0TEU4cry5dBfXNH6gxfLc+a8iBehvIMTT503Od4ssfb4Jbk0ZlRdH+uE95GMQw0rLR28Z5jUWbrMMnKZwx5LXT" +
            "AoasJ1VM40cXxu2DHJVZDuruxs74ipoa8lQ7AFHBCKvQxn8houw3pbc+lBepX6Kegj2FlVPt/DM3lJ6SDU91W9fn" +
            "RGcOesRdF4kAuOpdhiSKfRGa4et6dN/Gz0HjK1pKkot/1qILmFEuGeY+rpIgJ5KD2ZvRnB5Co234kT4EBqKHQVro" +
            "sZ0H510U22mlk6GHY5CrNH6zXXJnHpfxkgwERw/2CvEXITXGbeJTD8CTPFRIYajwCmP2jgIk4h+1eSkvY0rOpdXu" +
            "7sLSBrcpb/tvu1D29MkenAXytIqQXp5kPLqUsCTkuc1PbcZMuQVGgOhc/t29JEfy/O1e4b/3SR2lhzxV/ZLpsEvI" +
            "TQfxNqoZhTFITHBU54H/DTkPfBkf9tvOn7KieJJdl+DaRo7h+Iiq3wiXgl58M3tavlwRCH2GW7S/HVsyIGB/r8n2" +
            "TboS0m1xBDCvCkrWwwA2sgTXyBimLV8h/G/92FvA90jppc6/lDJ2VBGgPeB3ihalOYGSnU+x3ON9/Gn7WloK+avp" +
            "Iyc+UtfBP40tAzXNaaYfRuyWkieNc2SC7CeU5j+WmRWPyBRjqufJXnzdUGbsWuI7gry/pNOE9lHNi5pywW/EKrWw" +
            "LLYYG1TIm76+QNEfbVeLTQ64b2s4MKgOwNxVPtnl5rH+1sEyIZ9Aw6wfIDa/t5OlqMAnXIHbHXp0srNSaBchPx+c" +
            "Qv+mtP8rfaBLUbzmNFlyPE4pSmM91XGEWGQMFOIj8dKGpPOGLuoY5XqOzpNT0V0G9VNFpdHU1A4lQVLI1hNZeAWZ" +
            "Whr7a1EihDvyWxQYJ+BdK/CMJeQ2Ls6veG9naSXWvBoBPQhSDNdOSXrUsTUtu0TcM7umUJoXrAQmnFGp/gU+YLJE" +
            "MpEj1dzCItREY54+jurllQwlFI5PMh/lEm+TdqxmAQAWxBLJuL1PyYhIaiHiEGzDemb7CtaX/mVpkojtQDNUM7Z9" +
            "gqd2n1WQzbnPCBNChpJ2ywh0k60CKXCBf06cxj6xFWoAEhatsiikhG9H4ZKMrUI96uMJNnN6jsattTfHSEfOw2EK" +
            "fguNtmbDRmpS8jkiFFU453jHITrgk9EzCKxOUu1iPrHPBB/iCqMYLYK+Fc5HQpnxqw2C9qL+qqv5GRcQxb+afLof" +
            "F+w9jAif73bryyUhkLIn9P2E5jpp+BnVmNCCNrPKX78i/dcxU4ne8/ZhG5ZcYLBHyLDMFpZlKN4atR2/jDLqV3O3" +
            "n5CcSSBLPvAnTOzOWjAkcZyXMFc2A2d+58lnvaOIjRBU6DbXws+nYU5QFfCTDHxdZdrOHLM9Wh4bFkP2RCJw2JqV" +
            "W65JY/GimmFHboETmRq5S3D4yi9z1AmYcQMW4stRzJsTBSEcH0d3O9OGDyW8c91dV5UhiL1q8B9Wjjw8Yv3lyvE5" +
            "v0jYmDhVs8yiJNGIJJ81s3eogsnVpz1Gl0krwx==";

    /**
     * volatile lets the double-checked lock below publish a fully built key to other threads.
     */
    private static volatile PrivateKey privateKey;

    /**
     * Double-checked locking: the environment is read and the key parsed at most once when all
     * goes well. Later changes to RSA_PRIVATE_KEY are not seen.
     */
    private static PrivateKey getPrivateKey() throws Exception {
        if (privateKey == null) {
            synchronized (RSAUtil.class) {
                if (privateKey == null) {
                    String env = System.getenv("RSA_PRIVATE_KEY");
                    // A set value is trimmed before decoding. An empty or blank value falls back
                    // to the built-in key.
                    String encoded = (env == null || env.trim().isEmpty()) ? DEFAULT_PRIVATE_KEY : env.trim();
                    // The MIME decoder skips line breaks, so a key pasted across several lines
                    // still decodes.
                    byte[] der = Base64.getMimeDecoder().decode(encoded);
                    // If decoding or key parsing throws, privateKey stays null. The next decrypt
                    // call tries again and fails the same way until the key text is corrected.
                    privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
                }
            }
        }
        return privateKey;
    }

    /**
     * 解密前端RSA加密的密文（Base64），返回UTF-8明文；null返回null，解密失败抛出RuntimeException
     */
    public static String decrypt(String cipherText) {
        if (cipherText == null) {
            return null;
        }
        try {
            // A new Cipher is made for each call rather than kept in a field.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getPrivateKey());
            // The ciphertext is trimmed and MIME-decoded, so surrounding whitespace and line
            // breaks from the request do not break decoding.
            byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(cipherText.trim()));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Bad Base64, a key that does not match, or bad padding all surface here as one
            // RuntimeException carrying the cause.
            throw new RuntimeException("RSA解密失败", e);
        }
    }
}
