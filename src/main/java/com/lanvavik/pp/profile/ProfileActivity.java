/*
 * Shows the signed-in user's profile: name and picture read once from profiles/<userId>, the app
 * version, an about text that opens an email chooser when tapped, and a logout button. The
 * activity is its own Firebase listener, so onDataChange fills the views when that single read
 * completes. It reports RESULT_OK to its caller unless the user logs out, in which case it
 * finishes with RESULT_LOGGED_OUT.
 */
package com.lanvavik.pp.profile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.lanvavik.pp.Images.SquareInternetImageView;
import com.lanvavik.pp.R;
import com.lanvavik.pp.firebase.FirebaseUtils;
import com.lanvavik.pp.spotify.SpotifyUtils;

public class ProfileActivity extends Activity implements ValueEventListener {
	public static final int RESULT_LOGGED_OUT = 1253;
	private SquareInternetImageView mProfileImage;
	private TextView mUserName;
	private TextView mVersion;
	private TextView mAboutText;
	private View mLogoutButton;
	private Firebase mFirebase;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This default result means that leaving with back reports OK; only the logout button
		// replaces it.
		setResult(RESULT_OK);
		setContentView(R.layout.profile);

		mProfileImage = (SquareInternetImageView)findViewById(R.id.profile_imageview_user);
		mUserName = (TextView)findViewById(R.id.profile_textview_name);
		mVersion = (TextView)findViewById(R.id.profile_textview_version);
		mAboutText = (TextView)findViewById(R.id.profile_textview_about_text);
		mLogoutButton = findViewById(R.id.profile_button_logout);
		mProfileImage.setPlaceholderImage(R.drawable.avatar_large);
		mFirebase = FirebaseUtils.getFirebase("profiles/" + FirebaseUtils.getUserId());
		mFirebase.addListenerForSingleValueEvent(this);
		// The app's own package is always installed, so the NameNotFoundException branch only
		// logs.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;
			mVersion.setText(getString(R.string.version, version));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		SpannableStringBuilder builder = new SpannableStringBuilder();
		//Add the first, unhighlighted part
		builder.append(getString(R.string.about_text_part_1));
		//Record position of highlighted part
		int spanStart = builder.length();
		// spanStart..spanEnd covers exactly part 2. For example, a 12-character part 1 and a
		// 6-character part 2 give the range [12, 18).
		builder.append(getString(R.string.about_text_part_2));
		int spanEnd = builder.length();
		//Add final, unhighlighted part
		builder.append(getText(R.string.about_text_part_3));
		//Set color and bold style
		builder.setSpan(new ForegroundColorSpan(0xFFF34F80), spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge unstyled. Part 3 is appended
		// through getText, so any styling in that resource survives, unlike the getString parts.
		builder.setSpan(new StyleSpan(Typeface.BOLD), spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mAboutText.setText(builder);
		mAboutText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_SENDTO with a mailto URI limits the choice to email apps, addressed to
				// the feedback address.
				Intent sendIntent = new Intent()
						.setAction(Intent.ACTION_SENDTO)
						.setData(Uri.fromParts("mailto", getString(R.string.feedback_email), null));
				startActivity(Intent.createChooser(sendIntent, getString(R.string.feedback_email_chooser_title)));

			}
		});

		mLogoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SpotifyUtils.logOutUser(getApplicationContext());
				// The result has to be set before finish() for the caller to receive it.
				setResult(RESULT_LOGGED_OUT);
				finish();
			}
		});
	}

	@Override
	public void onDataChange(DataSnapshot dataSnapshot) {
		String userName = (String)dataSnapshot.child("name").getValue();
		String imageUrl = (String)dataSnapshot.child("profile_picture").getValue();
		// A profile without a name falls back to showing the raw user id.
		if (userName != null) {
			mUserName.setText(userName);
		} else {
			mUserName.setText(FirebaseUtils.getUserId());
		}
		// imageUrl is passed on even when the profile has no picture field.
		mProfileImage.setImageUrl(imageUrl);
	}

	@Override
	public void onCancelled(FirebaseError firebaseError) {
		// Read errors are only logged; the views keep what the layout and the placeholder image
		// gave them.
		System.out.println("Got firebase error " + firebaseError.getMessage());
	}
}
