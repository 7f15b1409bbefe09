package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the Spotify Android SDK's sign-in service, which is not rebuilt here. Sign-in opens
 * the sign-in page for a result; the result is the redirect URI, with ?code=... or ?error=..., as
 * the returned Intent's data. A cancel or a result with no data is an empty response.
 */
public class AuthenticationClient {

	public static void openLoginActivity(Activity contextActivity, int requestCode, AuthenticationRequest request) {
		contextActivity.startActivityForResult(new Intent(Intent.ACTION_VIEW, request.mUri), requestCode);
	}

	public static AuthenticationResponse getResponse(int resultCode, Intent intent) {
		Uri uri = intent == null ? null : intent.getData();
		if (resultCode != Activity.RESULT_OK || uri == null) {
			return new AuthenticationResponse(AuthenticationResponse.Type.EMPTY, null);
		}
		String code = uri.getQueryParameter("code");
		if (code != null) {
			return new AuthenticationResponse(AuthenticationResponse.Type.CODE, code);
		}
		return new AuthenticationResponse(AuthenticationResponse.Type.ERROR, null);
	}

	/**
	 * The stand-in keeps no sign-in session, so there is nothing to end.
	 */
	public static void logout(Context context) {
	}
}
