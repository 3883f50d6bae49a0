/* Tests AESUtils: stored passwords round-trip and web passwords become their stored form. */
package com.pelvovex.service.watchDogs.common.util;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class AESUtilsTest {

    @Test
    void decryptReversesEncryptAndCipherTextIsStable() {
        String cipher = AESUtils.encrypt("root@123中文");
        assertThat(cipher).isNotEqualTo("root@123中文");
        assertThat(AESUtils.decrypt(cipher)).isEqualTo("root@123中文");
        // logins compare stored cipher text with freshly encrypted input
        assertThat(AESUtils.encrypt("root@123中文")).isEqualTo(cipher);
        assertThat(AESUtils.encrypt(null)).isNull();
        assertThat(AESUtils.decrypt(null)).isNull();
    }

    @Test
    void encryptWebStoresTheFrontEndPasswordAsEncryptDoes() throws Exception {
        assertThat(AESUtils.encryptWeb(RSAUtilTest.webEncrypt("secret-1"))).isEqualTo(AESUtils.encrypt("secret-1"));
        assertThat(AESUtils.encryptWeb(null)).isNull();
    }
}
