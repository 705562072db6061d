/*
 * Plain mutable holder for an RSA public key, given either as exponent and modulus strings or as
 * one public key string; toString prints all three values.
 */
package com.synevia.izon.utils.encryption;

public class RSAEncryptionKey {
	public String getExponent() {
		return mExponent;
	}
	public void setExponent(String exponent) {
		mExponent = exponent;
	}
	public String getModulus() {
		return mModulus;
	}
	public void setModulus(String modulus) {
		mModulus = modulus;
	}
	public String getPubKey() {
		return mPubKey;
	}
	public void setPubKey(String pubKey) {
		mPubKey = pubKey;
	}
	private String mExponent, mModulus, mPubKey;
	
	@Override
	public String toString(){
		return "exponent: " + mExponent + ", modulus: " + mModulus + ", pubkey: " + mPubKey;
	}
}
