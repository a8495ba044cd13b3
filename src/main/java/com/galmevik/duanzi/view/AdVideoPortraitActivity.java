/*
 * Plays a full-screen portrait video ad passed in the intent and turns touches on it into an app
 * download, running on BaseActivity. onCreate wires the close and ad buttons, reads the
 * AdPlaceInfo extra, shows its first two images as background and button, and starts playback
 * immediately. Every touch on the video surface is consumed, and only the first touch of a gesture
 * triggers DownloadHelper. Once the video completes, the video layout is hidden.
 */
package com.galmevik.duanzi.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.galmevik.duanzi.view.widget.JokeVideoPlayer;

import com.galmevik.duanzi.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galmevik.duanzi.helper.DownloadHelper;
import com.galmevik.duanzi.model.AdPlaceInfo;
import com.galmevik.duanzi.util.Logger;
import com.galmevik.duanzi.view.base.BaseActivity;

public class AdVideoPortraitActivity extends BaseActivity {

	private AdPlaceInfo adInfo;

	private JokeVideoPlayer videoPlayer;
	private View videoLayout;
	private ImageView closeButton;
	private ImageView adButton;
	private ImageView adBackground;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature is requested before setContentView, as Android requires for window
		// features.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_videoad_prot_layout);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		videoPlayer = (JokeVideoPlayer) findViewById(R.id.video_view);
		videoLayout = findViewById(R.id.video_layout);
		adButton = (ImageView) findViewById(R.id.ad_btn);
		adBackground = (ImageView) findViewById(R.id.ad_bg);
		closeButton = (ImageView)findViewById(R.id.close);


		// Wired before the extra is read, so the close button works even when no ad was passed.
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		adButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DownloadHelper.downloadApp(adInfo);
			}
		});

		// Read under the same key start writes; a missing ad leaves the screen open with no video.
		adInfo = (AdPlaceInfo)getIntent().getSerializableExtra("Extra");
		if (adInfo == null) {
			return;
		}

		// Image 0 becomes the background and image 1 the ad button; a shorter list leaves the
		// matching view as the layout defines it.
		if (adInfo.adImages.size() > 0) {
			ImageLoader.getInstance().displayImage(adInfo.adImages.get(0), adBackground);
		}
        if (adInfo.adImages.size() > 1) {
            ImageLoader.getInstance().displayImage(adInfo.adImages.get(1), adButton);
        }

		videoPlayer.setUp(adInfo.radioUrl, 0, new Object[]{""});
		// Triggering the player's start button makes the ad play as soon as the screen opens.
		videoPlayer.startButton.performClick();

		// swallow plain clicks; touches are handled below
		videoPlayer.findViewById(R.id.surface_container).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

			}
		});

		videoPlayer.findViewById(R.id.surface_container).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				Logger.logInfo("AdVideoPortraitActivity","onTouch");
				// one download a gesture, at its first touch
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					DownloadHelper.downloadApp(adInfo);
				}
				// Returning true keeps all touches on this surface away from the player's own
				// controls.
				return true;
			}
		});

		videoPlayer.setOnProgressChangeListener(new JokeVideoPlayer.OnProgressChangeListener() {

            @Override
            public void onComplete() {
                // When the video finishes its area is hidden; the null check covers a layout
                // lacking video_layout.
                if (videoLayout != null) {
                    videoLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onProgress(long currentPosition) {

            }
        });
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The ad is put in as a Serializable extra under "Extra", the key onCreate reads.
	 */
	public static void start(Activity activity, AdPlaceInfo adInfo) {
		Intent intent = new Intent(activity, AdVideoPortraitActivity.class);
		intent.putExtra("Extra", adInfo);
		activity.startActivity(intent);
	}
}
