/*
 * Signs in, opens CreateChannelActivity and types into its name field to check that done is
 * enabled only for a non-empty name. Tapping done must start PartyActivity with the new channel's
 * id and name. It must also store the channel with its creator and creation time, follow it under
 * the user with that same time, and finish the create screen.
 */
package com.lanvavik.pp.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.lanvavik.pp.R;
import com.lanvavik.pp.TestUtils;
import com.lanvavik.pp.party.PartyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreateChannelActivityTest {

	@Test
	public void doneWritesTheChannelFollowsItAndOpensItsParty() throws Exception {
		String uid = TestUtils.login("alice-code");
		CreateChannelActivity create = Robolectric.buildActivity(CreateChannelActivity.class).setup().get();
		EditText name = (EditText) create.findViewById(R.id.create_channel_edittext_name);
		View done = create.findViewById(R.id.create_channel_imageview_done);
		assertFalse(done.isEnabled());
		name.setText("Garage");
		assertTrue(done.isEnabled());
		// Clearing the text must disable done again, so the check runs on every change and not
		// only the first.
		name.setText("");
		assertFalse(done.isEnabled());

		name.setText("Garage");
		done.performClick();
		// The party start is read without waiting, so it must happen on the tap itself; only the
		// database writes are polled for below.
		Intent party = shadowOf(create).getNextStartedActivity();
		assertEquals(PartyActivity.class.getName(), party.getComponent().getClassName());
		assertEquals("Garage", party.getStringExtra(PartyActivity.EXTRA_CHANNEL_NAME));
		String channelId = party.getStringExtra(PartyActivity.EXTRA_CHANNEL_ID);
		assertEquals("Garage", TestUtils.read("channels/" + channelId + "/name"));
		assertEquals(uid, TestUtils.read("channels/" + channelId + "/created_by"));
		// The follow value must be the same number as created_at, not a time taken separately.
		assertEquals(TestUtils.read("channels/" + channelId + "/created_at"), TestUtils.read("users/" + uid + "/channels/" + channelId));
		// The create screen must be finishing once the party has been started.
		assertTrue(create.isFinishing());
	}
}
