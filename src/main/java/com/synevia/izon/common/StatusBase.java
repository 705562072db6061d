/*
 * Carries the outcome of an operation through parsers and completions. Callers start from the
 * default success status, and each step that fails overwrites the code, message and domain through
 * the setters.
 */
package com.synevia.izon.common;

/**
 * Result of an operation: code 0 is success, any other code a failure, with an optional message and
 * the domain (usually the class name) that set it.
 */
public class StatusBase {
	private int mCode;
	private String mMessage;
	private String mDomain;

	public StatusBase() {
		// The default is code 0, so a fresh status means success until some step sets another
		// code.
		this(0, null, null);
	}

	public StatusBase(int code, String message, String domain) {
		mCode = code;
		mMessage = message;
		mDomain = domain;
	}

	public int getCode() {
		return mCode;
	}

	public void setCode(int code) {
		mCode = code;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public String getDomain() {
		return mDomain;
	}

	public void setDomain(String domain) {
		mDomain = domain;
	}

	@Override
	public String toString() {
		return "code: " + mCode + ", message: " + mMessage + ", domain: " + mDomain;
	}
}
