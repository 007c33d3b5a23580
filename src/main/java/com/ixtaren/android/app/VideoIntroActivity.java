package com.ixtaren.android.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.ixtaren.android.R;
import com.ixtaren.android.tab.HomeActivity;

/**
 * Plays the intro video full screen, then opens the home screen when it ends.
 */
public class VideoIntroActivity extends Activity implements OnCompletionListener
{ 
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Create a video view
        VideoView video = new VideoView(this);

        // Load video from the raw resource
        String uri = "android.resource://" + getPackageName() + "/" + R.raw.video_intro;
        video.setVideoURI(Uri.parse(uri));
        video.start();
        
        // Set an on completion listener to fire when intro video is finished
        video.setOnCompletionListener(this);
        
        // Get current display
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Minimum size is the display's full pixel size so the video covers the screen.
        video.setMinimumWidth(display.getWidth());
        video.setMinimumHeight(display.getHeight());
        // Stops the screen dimming during playback.
        video.setKeepScreenOn(true);
        
        // Set to fullscreen
        setContentView(video, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, Gravity.CENTER));
    }
    

	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		// Launch home tab activity now that video is finished playing
		Intent i = new Intent(this, HomeActivity.class);
		// This activity is not finished, so it stays on the back stack below home.
		startActivity(i);
		// Home fades in while hold keeps this screen in place underneath.
		overridePendingTransition(R.anim.fade_in, R.anim.hold);
	}
}
