/* Tests RSAUtil: the front end's RSA-encrypted passwords decrypt with the service key. */
package com.pelvovex.service.watchDogs.common.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

/**
 * The class is public so that AESUtilsTest can reuse webEncrypt to produce front-end input.
 */
public class RSAUtilTest {

    /** The public half that the front end encrypts with (RSAUtil's header). */
    private static final String PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuUJzgYKnkqDfiIjVfbxwd4JbylEWH2Dfbda7Ei19E1if"
            + "L6W+2znwxifbGs1J/s+7Rr3JBhQh/etyHOIMbb+EXbOx5l8zfrStu2QzX9pxE+dwfJyGG8EynAjqaNRBDQKGrAPB"
            + "QtfJlao9DDl0Djb5HanvOMbrqO3De0w11l1KRrcNaq4K9pnM/mh8rGNQsnsOWHyh8P0wuIAuSRQfeAfcrERnDnbE"
            + "rUN7kqF3I8oViLRg7NK7OMQv1bNknCdWhZMa//XlkryS7R2kPn8QHBfBh9DaD8Ddz69ud3j90B8w0iRsaLGdB999"
            + "S+trs29jjxNzbgAuLEyTmxI38mrsh2Yf+wIDAQAB";

    /** Encrypts as the front end does: RSA/ECB/PKCS1Padding, Base64 text. */
    public static String webEncrypt(String plain) throws Exception {
        // PKCS#1 v1.5 padding is randomised, so the same password encrypts differently on each
        // call. Tests therefore compare decrypted text, not cipher text.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // PUBLIC_KEY is Base64 of an X.509 SubjectPublicKeyInfo, which is the form
        // X509EncodedKeySpec expects.
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY))));
        // The password is encoded as UTF-8 so multibyte characters survive the round trip. PKCS#1
        // padding limits the input to the modulus length minus 11 bytes.
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void decryptsWhatTheFrontEndEncrypted() throws Exception {
        // The input mixes $ signs and non-ASCII characters to exercise both escaping and charset
        // handling.
        assertThat(RSAUtil.decrypt(webEncrypt("Pa$$w0rd密码"))).isEqualTo("Pa$$w0rd密码");
        assertThat(RSAUtil.decrypt(null)).isNull();
    }

    @Test
    void rejectsTextNotEncryptedWithItsKey() {
        // The string "plain" is valid Base64 but is not a block encrypted with the matching key,
        // so decryption fails. The failure surfaces as an unchecked RuntimeException.
        assertThatThrownBy(() -> RSAUtil.decrypt(Base64.getEncoder().encodeToString("plain".getBytes())))
                .isInstanceOf(RuntimeException.class);
    }
}
