package com.lanvavik.pp.channels;

/**
 * Called when a channel's name or image URL changes value.
 */
public interface ChannelListener {
	void onChannelUpdate();
}
