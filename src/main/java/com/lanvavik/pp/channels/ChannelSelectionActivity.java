/*
 * Shows private and public channels in a grid and handles navigation. Add opens channel creation,
 * settings opens the profile for a result, and a tapped channel opens the party screen with its id
 * and name. Data comes from the presenter, which BaseActivity attaches in onResume and detaches in
 * onPause. The presenter reaches this screen through updatePrivateChannels, updatePublicChannels
 * and onFirebaseDisconnect.
 */
package com.lanvavik.pp.channels;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import com.firebase.client.Firebase;
import com.lanvavik.pp.R;
import com.lanvavik.pp.SplashActivity;
import com.lanvavik.pp.base.BaseActivity;
import com.lanvavik.pp.base.BasePresenter;
import com.lanvavik.pp.dialogs.DialogUtils;
import com.lanvavik.pp.login.LoginUtils;
import com.lanvavik.pp.party.PartyActivity;
import com.lanvavik.pp.profile.ProfileActivity;

import java.util.ArrayList;

public class ChannelSelectionActivity extends BaseActivity implements ChannelSelectionPresenter.View {

	/**
	 * Matched in onActivityResult together with ProfileActivity's logged-out result code.
	 */
	private static final int REQUEST_CODE_PROFILE = 59;
	private ChannelSelectionAdapter mAdapter;
	private ChannelSelectionPresenter mPresenter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets Firebase's Android context before onResume attaches the presenter.
		Firebase.setAndroidContext(getApplicationContext());
		setContentView(R.layout.channel_selector);
		GridView grid = (GridView) findViewById(R.id.channel_selector_gridview);
		mAdapter = new ChannelSelectionAdapter(this);
		grid.setAdapter(mAdapter);

		findViewById(R.id.channel_selector_imageview_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				startActivity(new Intent(getApplicationContext(), CreateChannelActivity.class));

			}
		});
		findViewById(R.id.channel_selector_imageview_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				startActivityForResult(new Intent(getApplicationContext(), ProfileActivity.class), REQUEST_CODE_PROFILE);
			}

		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Logging out in the profile returns to the splash screen and finishes this one.
		if (requestCode == REQUEST_CODE_PROFILE && resultCode == ProfileActivity.RESULT_LOGGED_OUT) {
			startActivity(new Intent(getApplicationContext(), SplashActivity.class));
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Leaving this screen with back cancels the token refresh timer first.
		LoginUtils.cancelRefreshTimer();
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Created once and cached, so the onResume and onPause calls in BaseActivity reach the same
	 * presenter.
	 */
	@Override
	public BasePresenter createPresenter() {
		if (mPresenter == null) {
			mPresenter = new ChannelSelectionPresenter(this);
		}
		return mPresenter;
	}

	@Override
	public void updatePrivateChannels(ArrayList<Channel> channels) {
		mAdapter.setPrivateChannels(channels);
	}

	@Override
	public void updatePublicChannels(ArrayList<Channel> channels) {
		mAdapter.setPublicChannels(channels);
	}

	@Override
	public void onFirebaseDisconnect() {
		DialogUtils.showReloginDialog(this);
	}

	/**
	 * The name can be null if the channel's info has not arrived from Firebase yet.
	 */
	public void onChannelSelected(Channel channel) {
		Intent i = new Intent(getApplicationContext(), PartyActivity.class);
		i.putExtra("channel_id", channel.getId());
		i.putExtra("channel_name", channel.getName());
		startActivity(i);
	}
}
