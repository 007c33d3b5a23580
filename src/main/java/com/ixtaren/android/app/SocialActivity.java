/*
 * A base activity whose options menu opens the Facebook, Twitter, YouTube and Foursquare screens.
 * Unlike MainActivity it adds no intent flags, so back-stack behaviour is left to each target
 * activity's launch mode.
 */
package com.ixtaren.android.app;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.ixtaren.android.R;
import com.ixtaren.android.more.social.FacebookActivity;
import com.ixtaren.android.more.social.FoursquareActivity;
import com.ixtaren.android.more.social.TwitterActivity;
import com.ixtaren.android.more.social.YoutubeActivity;

public class SocialActivity extends ApplicationActivity
{
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.social_menu, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId())
	    {
	    	case R.id.menu_facebook:
	    		Intent facebook = new Intent(this, FacebookActivity.class);
	            startActivity(facebook);
	    	break;
	    	case R.id.menu_twitter:
	    		 Intent twitter = new Intent(this, TwitterActivity.class);
		         startActivity(twitter);
	    	break;
	    	case R.id.menu_youtube:
	    		 Intent youtube = new Intent(this, YoutubeActivity.class);
		         startActivity(youtube);
	    	break;
	    	case R.id.menu_foursquare:
	    		Intent foursquare = new Intent(this, FoursquareActivity.class);
	    		startActivity(foursquare);
	    	break;
	        default:
	            // Other ids fall through to ApplicationActivity, and true is returned only for the
	            // four items handled here.
	            return super.onOptionsItemSelected(item);
	    }
	    
	    return true;
	}
}
