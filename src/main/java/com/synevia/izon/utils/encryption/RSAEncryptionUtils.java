/*
 * Encrypts text with an RSA public key supplied either as exponent and modulus or as a PEM public
 * key. Both overloads build a PublicKey through KeyFactory, encrypt with PKCS#1 v1.5 padding and
 * return Base64 text. Any failure, such as a malformed key or a plaintext too long for the key, is
 * printed and returned as null.
 */
package com.synevia.izon.utils.encryption;

import android.util.Base64;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAEncryptionUtils {

	/**
	 * @param expo
	 *            public exponent, decimal
	 * @param mod
	 *            modulus, hexadecimal
	 * @param p
	 *            plain text to encrypt
	 * @return Base64 encoded string, or null on failure
	 */
	public static String encrypt(String expo, String mod, String p) {
		try {
			// Exponent is parsed as decimal, modulus as hexadecimal
			BigInteger bigE = new BigInteger(expo);
			BigInteger bigN = new BigInteger(mod, 16);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			RSAPublicKeySpec keySpec = new RSAPublicKeySpec(bigN, bigE);
			PublicKey pubKey = keyFactory.generatePublic(keySpec);
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, pubKey);
			// A single doFinal means the plaintext must fit in one RSA block, at most the key size
			// in bytes minus 11 for this padding.
			byte[] cipherData = cipher.doFinal(p.getBytes());
			// Base64.DEFAULT wraps long output with newlines.
			return Base64.encodeToString(cipherData, Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static String encrypt(String pubkey, String data) {
		try {
			// Stripping the PEM header and footer leaves the Base64 body of an X.509
			// SubjectPublicKeyInfo structure.
			String publicKey = pubkey.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "");
			byte[] byteKey = Base64.decode(publicKey.getBytes("UTF-8"), Base64.DEFAULT);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			X509EncodedKeySpec spec = new X509EncodedKeySpec(byteKey);
			PublicKey pubKey = keyFactory.generatePublic(spec); 
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, pubKey);
			byte[] cipherData = cipher.doFinal(data.getBytes());
			return Base64.encodeToString(cipherData, Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
