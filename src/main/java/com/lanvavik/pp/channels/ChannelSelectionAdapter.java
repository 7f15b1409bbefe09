/*
 * Backs the channel grid with private channels first and then public ones, as one list. Each row
 * shows a channel's name and its album art, loaded by Picasso with a placeholder. Each row also
 * registers as its channel's listener, so updates redraw only that row. Tapping a row hands the
 * channel back to the activity.
 */
package com.lanvavik.pp.channels;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.lanvavik.pp.R;

import java.util.ArrayList;

public class ChannelSelectionAdapter extends BaseAdapter {

	private ArrayList<Channel> mPrivateChannels = new ArrayList<>();
	private ArrayList<Channel> mPublicChannels = new ArrayList<>();
	private final ChannelSelectionActivity mChannelSelectionActivity;

	public ChannelSelectionAdapter(ChannelSelectionActivity channelSelectionActivity) {
		mChannelSelectionActivity = channelSelectionActivity;
	}

	@Override
	public int getCount() {
		return mPrivateChannels.size() + mPublicChannels.size();
	}

	@Override
	public Channel getItem(int position) {
		// With 3 private and 2 public channels, positions 0 to 2 are private, and position 4 maps
		// to public index 4 - 3 = 1.
		return position < mPrivateChannels.size() ? mPrivateChannels.get(position) : mPublicChannels.get(position
				- mPrivateChannels.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		if (convertView == null) {
			// Inflates a new row only when the grid has no recycled view to reuse.
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_selector_item, null);
		}
		final Channel channel = getItem(position);
		// The tag holds the channel bound to this view, so the channel's updates find its row.
		convertView.setTag(channel);
		final TextView titleTextView = (TextView) convertView.findViewById(R.id.channel_selector_item_text);
		final ImageView imageView = (ImageView) convertView.findViewById(R.id.channel_selector_item_image);
		titleTextView.setText(channel.getName());
		loadImageView(channel.getImageUrl(), imageView);
		// Updates write straight into the views of the grid's row that shows this channel, without
		// notifyDataSetChanged. A channel that no row shows any longer finds none.
		channel.listenToChanges(new ChannelListener() {
			@Override
			public void onChannelUpdate() {
				// Finds the row through the tag set above, because a recycled convertView may now
				// show another channel.
				View row = parent.findViewWithTag(channel);
				if (row != null) {
					loadImageView(channel.getImageUrl(), (ImageView) row.findViewById(R.id.channel_selector_item_image));
					((TextView) row.findViewById(R.id.channel_selector_item_text)).setText(channel.getName());
				}
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mChannelSelectionActivity.onChannelSelected(channel);
			}
		});
		return convertView;
	}

	public void loadImageView(String url, ImageView imageView) {
		Picasso.with(mChannelSelectionActivity.getApplicationContext()).load(url)
				.placeholder(R.drawable.album_placeholder).into(imageView);
	}

	/**
	 * Replaces the list and redraws the grid; the same applies to the public list below.
	 */
	public void setPrivateChannels(ArrayList<Channel> channels) {
		mPrivateChannels = channels;
		notifyDataSetChanged();
	}

	public void setPublicChannels(ArrayList<Channel> channels) {
		mPublicChannels = channels;
		notifyDataSetChanged();
	}
}
