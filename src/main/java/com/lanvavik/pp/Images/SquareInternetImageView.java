/*
 * Shows an image downloaded from a URL in a view whose height is set to its measured width.
 * setImageUrl shows the placeholder, flags any earlier loader through cancel, and starts a thread
 * that opens the URL, decodes a bitmap and posts it to the UI thread. Each loader checks its
 * canecelled flag before the download, after decoding and again on the UI thread, so a load
 * replaced by a newer url does not put its bitmap in the view.
 */
package com.lanvavik.pp.Images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class SquareInternetImageView extends ImageView {

	private RunnableWithCancelFlag mImageLoader;
	private String mImageUrl;
	/**
	 * -1 means no placeholder; setImageUrl uses this value only when it is above zero and
	 * otherwise clears the drawable.
	 */
	private int mPlaceholderResourceId = -1;

	public SquareInternetImageView(Context context) {
		super(context);
	}

	public SquareInternetImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareInternetImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Reuses the measured width as the height, so a view measured 240 px wide becomes 240 by 240.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		setMeasuredDimension(width, width);
	}

	/**
	 * A new url shows the placeholder, or nothing, at once. A null url cancels any load. The url
	 * already being shown keeps its image and starts no new load.
	 */
	public void setImageUrl(final String url) {
		if (url != null && url.equals(mImageUrl)) {
			return;
		}
		if (mPlaceholderResourceId > 0) {
			setImageResource(mPlaceholderResourceId);
		} else {
			setImageDrawable(null);
		}
		if (url == null) {
			mImageUrl = null;
			cancel();
		} else {
			mImageUrl = url;
			// Flags the previous loader before it is replaced, so a bitmap that arrives late from
			// the old url is dropped.
			cancel();
			mImageLoader = new RunnableWithCancelFlag() {
				@Override
				public void run() {
					if (!canecelled) {
						try {
							InputStream stream = new URL(url).openStream();
							final Bitmap image = BitmapFactory.decodeStream(stream);
							stream.close();
							// Checked again because the download and decode take time, and the url
							// may have changed in the meantime.
							if (!canecelled) {
								post(new Runnable() {
									@Override
									public void run() {
										if (!canecelled) {
											setImageBitmap(image);
										}
									}
								});
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			};
			new Thread(mImageLoader).start();
		}
	}

	public void setPlaceholderImage(int ref) {
		mPlaceholderResourceId = ref;
	}

	private abstract class RunnableWithCancelFlag implements Runnable {
		public boolean canecelled = false;
	}

	private void cancel() {
		if (mImageLoader != null) {
			mImageLoader.canecelled = true;
			mImageLoader = null;
		}
	}
}
