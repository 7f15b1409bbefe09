package com.lanvavik.pp;

import static com.lanvavik.pp.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.lanvavik.pp.channels.Channel;
import com.lanvavik.pp.channels.ChannelSelectionActivity;
import com.lanvavik.pp.firebase.FirebaseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void signInOpensChannelSelectionWithThePublicChannels() throws Exception {
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		TestUtils.signIn(splash, R.id.splashscreen_button_spotify, "carol-code");
		Intent next = waitFor(() -> shadowOf(splash).getNextStartedActivity());
		assertEquals(ChannelSelectionActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("carol", FirebaseUtils.getUserId());

		ChannelSelectionActivity selection = Robolectric.buildActivity(ChannelSelectionActivity.class, next).setup().get();
		final GridView grid = (GridView) selection.findViewById(R.id.channel_selector_gridview);
		List<String> names = waitFor(() -> {
			List<String> shown = new ArrayList<>();
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				shown.add(((Channel) grid.getAdapter().getItem(i)).getName());
			}
			return shown.contains("The Lobby") && shown.contains("Chill Out") ? shown : null;
		});
		assertEquals(2, names.size());
	}
}
