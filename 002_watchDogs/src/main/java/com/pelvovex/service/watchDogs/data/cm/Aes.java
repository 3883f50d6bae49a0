/*
 * Encrypts and decrypts strings with AES, using one of four fixed passphrases picked by a numeric
 * type. encryptStr and decryptStr derive the key from characters 10 to 25 of the passphrase's Md5
 * digest string, then call encrypt or decrypt. Those two methods convert between UTF-8 text and an
 * uppercase hex string through byte2hex and hex2byte. Errors are logged and returned as null
 * rather than thrown, and isCipherText checks whether a string has the shape encryptStr produces.
 */
package com.pelvovex.service.watchDogs.data.cm;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.extern.slf4j.Slf4j;

/**
 * java实现AES加密算法，首先生成密钥，通过密钥对初始串加密和解密
 */
@Slf4j
public class Aes {

	/**
	 * 对明文进行加密
	 */
	private static String encrypt(String plainText, String passWord) {
		/* 获得Key和加密解密工具类 */
		try {
			// The UTF-8 bytes of passWord are used directly as the AES key, so their count must be
			// a valid AES key size; otherwise init throws and the method returns null.
			byte[] key = passWord.getBytes(StandardCharsets.UTF_8);
			SecretKeySpec sKeySpec = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			/* 初始化加密操作 */
			cipher.init(Cipher.ENCRYPT_MODE, sKeySpec);
			// A null plainText returns null, the same result as a failure, so callers cannot tell
			// the two apart.
			if(plainText == null) {
				return null;
			}
			/* 加密 */
			byte[] encryptedText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			return byte2hex(encryptedText);
		} catch (Exception e) {
			log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
			return null;
		}
	}

	/**
	 * 对密文进行解密
	 */
	private static String decrypt(String cipherText, String passWord) {
		/* 获得Key和加密解密工具类 */
		try {
			byte[] key = passWord.getBytes(StandardCharsets.UTF_8);
			SecretKeySpec sKeySpec = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			/* 初始化解密操作 */
			cipher.init(Cipher.DECRYPT_MODE, sKeySpec);
			if(cipherText == null) {
				return null;
			}
			/* 解密 */
			byte[] plainText = cipher.doFinal(hex2byte(cipherText));
			return new String(plainText, StandardCharsets.UTF_8);
		}
		catch (Exception e) {
			log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
			return null;
		}
	}


	/**
	 * 16进制字符串转字节码
	 */
	public static byte[] hex2byte(String strHex) {
		if(strHex == null) {
			return null;
		}
		int l = strHex.length();
		// Hex digits must come in pairs, so an odd length returns null; for example "0AFF" becomes
		// {0x0A, (byte)0xFF}.
		if (l % 2 == 1) {
			return null;
		}
		byte[] b = new byte[l / 2];
		for (int i = 0; i != l / 2; i++) {
			b[i] = (byte) Integer.parseInt(strHex.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}

	/**
	 * 字节码转16进制字符串
	 */
	public static String byte2hex(byte[] b) {
		StringBuilder hs = new StringBuilder();
		String sTmp;
		for (byte value : b) {
			// Masking with 0xFF stops sign extension, so byte -1 becomes 255 and then "ff". Single
			// digits get a leading zero, so 10 gives "0a". An empty array gives "".
			sTmp = Integer.toHexString(value & 0XFF);
			if (sTmp.length() == 1) {
				hs.append("0").append(sTmp);
			}
			else {
				hs.append(sTmp);
			}
		}
		return hs.toString().toUpperCase();
	}


	/**
	 * 取源串MD5值的第10到26位作为密钥
	 */
	private static String getKey(String src) {
		// This yields 16 characters, which make a 16-byte key when each character is a single byte
		// in UTF-8.
		return Md5.generateMD5Code(src).substring(10, 26);
	}

	/**
	 * Any type outside 1 to 4 returns an empty string, which differs from the null returned on
	 * failure.
	 */
	public static String encryptStr(String plainTxt, int type){
		switch (type) {
			case 1:
				return encrypt(plainTxt, getKey("<AES_PASSPHRASE_1>"));
			case 2:
				return encrypt(plainTxt, getKey("<AES_PASSPHRASE_2>"));
			case 3:
				return encrypt(plainTxt, getKey("<AES_PASSPHRASE_3>"));
			case 4:
				return encrypt(plainTxt, getKey("<AES_PASSPHRASE_4>"));
		}
		return "";
	}

	/**
	 * This uses the same type-to-key mapping as encryptStr, so text must be decrypted with the
	 * type it was encrypted with.
	 */
	public static String decryptStr(String cipherText, int type){
		switch (type) {
			case 1:
				return decrypt(cipherText, getKey("<AES_PASSPHRASE_1>"));
			case 2:
				return decrypt(cipherText, getKey("<AES_PASSPHRASE_2>"));
			case 3:
				return decrypt(cipherText, getKey("<AES_PASSPHRASE_3>"));
			case 4:
				return decrypt(cipherText, getKey("<AES_PASSPHRASE_4>"));
		}
		return "";
	}

	public static boolean isCipherText(String src) {
		String hexRegex = "[0-9ABCDEF]{32}";
		String hexRegex1 = "[0-9ABCDEF]{64}";
		Pattern pattern = Pattern.compile(hexRegex);
		Pattern pattern1 = Pattern.compile(hexRegex1);

		// Only lengths 32 and 64 pass, which is 16 or 32 bytes of hex. Lowercase hex is rejected,
		// which matches byte2hex's uppercase output.
		if (src == null || !(src.length()==32 || src.length()==64)) {
			return false;
		}else {
			Matcher matcher = pattern.matcher(src);
			Matcher matcher1 = pattern1.matcher(src);
			return matcher.find()||matcher1.find();
		}
	}

	public static void main(String[] args) throws UnsupportedEncodingException{
        System.out.println(encryptStr("public",4));
		System.out.println(decryptStr("9FF6ABAF8C7249C7121F5F5BF32C94D588417566C133",4));
	}
}
