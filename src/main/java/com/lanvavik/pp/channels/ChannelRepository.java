/*
 * Keeps the user's private channel list and the public channel list in step with Firebase for one
 * subscriber. subscribe stores the subscriber and then attaches the two list listeners. On each
 * change, the Channels in the old list stop listening, and a new list of Channels, each already
 * listening, goes to the subscriber. unsubscribe removes the list listeners, stops every Channel
 * and drops the subscriber.
 */
package com.lanvavik.pp.channels;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.lanvavik.pp.firebase.FirebaseUtils;
import com.lanvavik.pp.firebase.PPValueEventListener;

import java.util.ArrayList;
import java.util.Iterator;

public class ChannelRepository {
	
	private ArrayList<Channel> mPrivateChannels =  new ArrayList<Channel>();
	private ArrayList<Channel> mPublicChannels = new ArrayList<Channel>();
	
	private Firebase mPrivateChannelsFirebase;
	private PPValueEventListener mPrivateChannelsListener;
	
	private Firebase mPublicChannelsFirebase;
	private PPValueEventListener mPublicChannelsListener;
	private static ChannelRepository sInstance;

	private Subscriber mSubscriber;

	private ChannelRepository(){

	}
	
	/**
	 * Created on the first call and shared by every later call.
	 */
	public static ChannelRepository getInstance() {
		if(sInstance == null){
			sInstance = new ChannelRepository();
		}
		return sInstance;
	}
	
	private void startListeners() {
		// When the user path gives no Firebase ref, failure is reported and neither listener is
		// attached, not even the public one. mSubscriber is not null-checked here, which is why
		// subscribe sets it before calling this.
		mPrivateChannelsFirebase = FirebaseUtils.getFirebase("users/" + FirebaseUtils.getUserId() + "/channels");
		if(mPrivateChannelsFirebase == null){
			mSubscriber.onSubscriptionFailed();
		} else {
			mPrivateChannelsFirebase.addValueEventListener(mPrivateChannelsListener = new PPValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot dataSnapshot) {
					// Stops the old Channels before the list is replaced, so their Firebase
					// listeners stop firing for objects nothing holds.
					clearChannelList(mPrivateChannels);
					mPrivateChannels = getChannelsFrom(dataSnapshot, true);
					if(mSubscriber != null) {
						mSubscriber.onPrivateChannelsRefreshed(mPrivateChannels);
					}
				}
			});
			
			mPublicChannelsFirebase = FirebaseUtils.getFirebase("public_channels");
			mPublicChannelsFirebase.addValueEventListener(mPublicChannelsListener = new PPValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot dataSnapshot) {
					clearChannelList(mPublicChannels);
					mPublicChannels = getChannelsFrom(dataSnapshot, false);
					if(mSubscriber != null) {
						mSubscriber.onPublicChannelsRefreshed(mPublicChannels);
					}
				}
			});
		}
	}

	/**
	 * Each child key becomes a channel id, and child values are not read. For example, children
	 * "a" and "b" give two Channels with those ids, both already listening.
	 */
	private ArrayList<Channel> getChannelsFrom(DataSnapshot dataSnapshot, boolean isPrivate) {
		Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();

		ArrayList<Channel> channels = new ArrayList<>();

		while (iterator.hasNext()) {
			DataSnapshot snapshot = iterator.next();
			Channel channel = new Channel(snapshot.getKey(), isPrivate);
			channel.startListeningForUpdates();
			channels.add(channel);
		}
		return channels;

	}
	
	/**
	 * Nulling the refs means a second call skips removal.
	 */
	private void stopListeners() {
		if (mPublicChannelsFirebase != null) {
			mPublicChannelsFirebase.removeEventListener(mPublicChannelsListener);
			mPublicChannelsFirebase = null;
		}
		if (mPrivateChannelsFirebase != null) {
			mPrivateChannelsFirebase.removeEventListener(mPrivateChannelsListener);
			mPrivateChannelsFirebase = null;
		}
	}
	
	private void clearChannelList(ArrayList<Channel> channels) {
		for (Channel channel : channels) {
			channel.stopListeningForUpdates();
		}
	}

	public interface Subscriber{
		public void onPrivateChannelsRefreshed(ArrayList<Channel> channels);
		public void onPublicChannelsRefreshed(ArrayList<Channel> channels);
		public void onSubscriptionFailed();
	}
	
	public void subscribe(Subscriber subscriber) {
		mSubscriber = subscriber;
		startListeners();
	}
	
	public void unsubscribe() {
		stopListeners();
		// Removing the list listeners leaves each Channel's own listeners attached, so those are
		// stopped here as well.
		clearChannelList(mPrivateChannels);
		clearChannelList(mPublicChannels);
		mSubscriber = null;
	}

}
