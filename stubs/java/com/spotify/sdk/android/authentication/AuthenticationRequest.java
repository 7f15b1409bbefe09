package com.spotify.sdk.android.authentication;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Stand-in for the Spotify Android SDK's sign-in service: what a sign-in asks for, as the address
 * of the sign-in page.
 */
public class AuthenticationRequest {
	final Uri mUri;

	AuthenticationRequest(Uri uri) {
		mUri = uri;
	}

	public static class Builder {
		private final Uri.Builder mUri = Uri.parse("https://accounts.spotify.com/authorize").buildUpon();

		public Builder(String clientId, AuthenticationResponse.Type responseType, String redirectUri) {
			mUri.appendQueryParameter("client_id", clientId)
					.appendQueryParameter("response_type", responseType.name().toLowerCase())
					.appendQueryParameter("redirect_uri", redirectUri);
		}

		public Builder setScopes(String[] scopes) {
			mUri.appendQueryParameter("scope", TextUtils.join(" ", scopes));
			return this;
		}

		public AuthenticationRequest build() {
			return new AuthenticationRequest(mUri.build());
		}
	}
}
