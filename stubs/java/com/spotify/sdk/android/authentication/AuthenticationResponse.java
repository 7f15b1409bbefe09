package com.spotify.sdk.android.authentication;

/**
 * Stand-in for the Spotify Android SDK's sign-in service: the outcome of a sign-in.
 */
public class AuthenticationResponse {

	public enum Type {
		CODE, TOKEN, ERROR, EMPTY
	}

	private final Type mType;
	private final String mCode;

	AuthenticationResponse(Type type, String code) {
		mType = type;
		mCode = code;
	}

	public Type getType() {
		return mType;
	}

	public String getCode() {
		return mCode;
	}
}
