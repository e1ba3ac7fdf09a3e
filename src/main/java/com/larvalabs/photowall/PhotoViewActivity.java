/*
 * Shows one photo record passed in the launching intent: its bitmap from the shared Photobase
 * singleton and its caption, plus a gallery icon and title for local photos, with buttons to open
 * the photo elsewhere or share it. onCreate reads the record and sets the layout, then onResume
 * and onNewIntent fill the views and wire the listeners, so a new intent replaces the shown
 * record. For Instagram records a gesture detector is built, and the activity's touch events go to
 * it so double taps are caught. fillContent relies on Photobase.init having run earlier.
 */
package com.larvalabs.photowall;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.ShareEvent;
import com.larvalabs.Util;
import com.larvalabs.photowall.Photobase.PhotoType;

public class PhotoViewActivity extends Activity {

	private PhotoRecord record;

	public static final String INTENT_EXTRA_PHOTO_RECORD = "photoRecord";

	/**
	 * Cycles the title text through one, two and three dots by reposting itself every 666 ms; for
	 * example count 4 gives 4 % 3 = 1, so "..". startLoadingDots starts the loop, and
	 * stopLoadingDots, which removes every pending message, is the only thing that ends it.
	 */
	private Handler loadingDots = new Handler() {
		int count = 0;
		int MAX_DOTS = 3;
		public void handleMessage(android.os.Message msg) {
			if (count % MAX_DOTS == 0) {
				((TextView) findViewById(R.id.title)).setText(".");
			} else if (count % MAX_DOTS == 1) {
				((TextView) findViewById(R.id.title)).setText("..");
			} else if (count % MAX_DOTS == 2) {
				((TextView) findViewById(R.id.title)).setText("...");
			}
			count++;
			this.sendEmptyMessageDelayed(0, 666);
		};
	};

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);


		// get the photo record
		record = (PhotoRecord)getIntent().getSerializableExtra(INTENT_EXTRA_PHOTO_RECORD);
		// Without a record the activity finishes before any layout is set, so no view lookups run
		// on a missing layout.
		if (record == null) {
			Toast.makeText(this, getString(R.string.error_display_photo), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// A window feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.photo_view);
		// Listeners are wired again in prepareUi; setOnClickListener replaces the earlier
		// listener, so doing it twice does not stack handlers.
		attachListeners();

		Answers.getInstance().logContentView(new ContentViewEvent());
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {

		if (record != null) {
			prepareUi();
		} else {
			Util.debug("XXX Could not read Record");
		}
		super.onResume();
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		Util.debug("ONNEWINTENT");
		// Kept as the activity's intent, so the new record is read below and also on a restart.
		setIntent(intent);

		// If the new intent has no record extra, the record shown before is kept and redisplayed.
		if (getIntent().hasExtra(INTENT_EXTRA_PHOTO_RECORD)) {
			record = (PhotoRecord)getIntent().getSerializableExtra(INTENT_EXTRA_PHOTO_RECORD);
		}
		if (record == null) {
			Toast.makeText(this, getString(R.string.error_display_photo), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		prepareUi();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	private void prepareUi() {
		fillContent();
		attachListeners();
	}

	private void attachListeners() {
		findViewById(R.id.open_button).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String uri = record.getUri();
				// Remote photo types open their URI through a browser chooser, while local photos
				// go to a viewer with ACTION_VIEW; if no activity can start, the user gets a toast
				// instead of a crash.
				if (record.getType() == PhotoType.FACEBOOK || record.getType() == PhotoType.PICASA || record.getType() == PhotoType.INSTAGRAM) {
					Util.debug(" Opening in browser.");
					openUrlFromBrowser(uri);
				} else if (record.getType() == PhotoType.LOCAL) {
					Util.debug(" Opening in media gallery : "+uri);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						startActivity(intent);
					} catch (Exception e) {
						Util.debug("-- Can't open activity, probably SD card is mounted.");
						e.printStackTrace();
						Util.debug("-- Ignoring.");
						Toast.makeText(PhotoViewActivity.this, getString(R.string.error_display_photo), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		findViewById(R.id.share_button).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				share();
			}
		});

		// The double-tap detector is only built for Instagram records; for other types
		// gestureDetector is left as it was.
		if (record.getType().equals(PhotoType.INSTAGRAM)) {
			final OnClickListener likeClicker =  new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			};
			findViewById(R.id.like_icon).setOnClickListener(likeClicker);
			findViewById(R.id.like_count).setOnClickListener(likeClicker);
			GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {

				@Override
				public boolean onDown(MotionEvent e) {
					Util.debug("Listener!!!");
					return super.onDown(e);
				}

				@Override
				public boolean onDoubleTapEvent(MotionEvent e) {
					Util.debug("EVENT");
					return super.onDoubleTapEvent(e);
				}

				@Override
				public boolean onDoubleTap(MotionEvent e) {
					Util.debug("DoubleTap!!!");
					// A double tap runs the like listener as though the photo view had been
					// clicked.
					likeClicker.onClick(findViewById(R.id.photo));
					return super.onDoubleTap(e);
				}

			};
			gestureDetector = new GestureDetector(listener);
			gestureDetector.setOnDoubleTapListener(listener);
		}
	}

	private GestureDetector gestureDetector;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no detector, touches are reported as not consumed.
		return gestureDetector != null ? gestureDetector.onTouchEvent(event) : false;
	}

	private void fillContent() {
		Util.debug(null, record.getId());
		Photobase photobase = Photobase.get();
		((ImageView)findViewById(R.id.photo)).setImageBitmap(photobase.getBitmap(record));
		// The quote container is hidden when there is no caption, so a caption from a previously
		// shown record does not stay visible.
		if (record.getCaption() != null && record.getCaption() != "" && record.getCaption().length() > 0) {
			((TextView)findViewById(R.id.caption)).setText(record.getCaption());
			findViewById(R.id.quote_container).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.quote_container).setVisibility(View.GONE);
		}

		if (record.getType().equals(PhotoType.FACEBOOK) || record.getType().equals(PhotoType.PICASA) || record.getType().equals(PhotoType.INSTAGRAM)) {

		} else if (record.getType().equals(PhotoType.LOCAL)) {
			((ImageView)findViewById(R.id.icon)).setImageResource(R.drawable.gallery);
			String title = record.getTitle();
			// A local photo with no title shows "..." in place of one.
			if (title == null) {
				title = "...";
			}
			((TextView)findViewById(R.id.title)).setText(title);
		}
	}

	private void startLoadingDots() {
		loadingDots.sendEmptyMessage(0);
	}

	private void stopLoadingDots() {
		loadingDots.removeCallbacksAndMessages(null);
	}
	private void updatePhotoStats()
	{
		if (record.getType().equals(PhotoType.INSTAGRAM)) {
		}
	}

	public void openUrlFromBrowser(String url) {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		Intent c = Intent.createChooser(intent, getString(R.string.open_photo_title));
		// NEW_TASK lets the chooser start its target in a separate task.
		c.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(c);
	}

	private void share() {
		Util.debug("Trying to share photo with original URI: "+record.getUri());
		Answers.getInstance().logShare(new ShareEvent());
		Intent i = new Intent(Intent.ACTION_SEND);
		// The record's URI is sent as EXTRA_STREAM with type image/jpg, and a chooser lets the
		// user pick the receiving app.
		i.setType("image/jpg");

		i.putExtra(Intent.EXTRA_STREAM, Uri.parse(record.getUri()));

		Intent c = Intent.createChooser(i, getString(R.string.share_title));
		startActivity(c);
	}

	private static final String PROVIDER_URI = "content://com.larvalabs.photowall/photo/";

}
