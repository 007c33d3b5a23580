/*
 * Shows the More menu and, from its buttons, opens the gift card, coupon, social media, store
 * locator and contact screens. It reports a page view to Google Analytics on first creation and an
 * event for each button tap. A shared session manager's activity count is incremented on first
 * creation and decremented when the activity finishes, so recreation neither counts it twice nor
 * drops it.
 */
package com.ixtaren.android.tab;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ixtaren.android.R;
import com.ixtaren.android.app.MainActivity;
import com.ixtaren.android.more.ContactActivity;
import com.ixtaren.android.more.GiftCardActivity;
import com.ixtaren.android.more.NowWowCouponsActivity;
import com.ixtaren.android.more.social.FacebookActivity;
import com.ixtaren.android.store.StoreLocatorHomeActivity;
import com.ixtaren.android.util.GoogleAnalyticsSessionManager;

/**
 * Activity for More Screen
 *
 */
public class MoreActivity extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more);
        // savedInstanceState is null only on first creation, so a recreated activity reports no
        // second page view and no second increment.
        if(savedInstanceState == null)
        {
        	GoogleAnalyticsSessionManager.getInstance().incrementActivityCount();
        	//Report the page view to google analytics
        	GoogleAnalyticsTracker.getInstance().trackPageView("/More Menu Screen");
        }
    }
    
    @Override
    protected void onDestroy()
    {
        // Decrements only when finishing, to pair with the increment guarded in onCreate.
        if(this.isFinishing())
        { 	
        	GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
        }
        super.onDestroy();
    }

    
    /**
     * Each button handler starts its screen and then sends an event with the category "More Menu
     * Screen", the action "More Menu Screen/" plus the button text, an empty label and the value
     * 1. This one sends "More Menu Screen/Gift Card Balance Button Tapped".
     */
    public void giftCardButtonClick(View v)
    {
    	Intent i = new Intent(this, GiftCardActivity.class);
    	this.startActivity(i);
    	
    	//Report the event to google analytics
    	GoogleAnalyticsTracker.getInstance().trackEvent(
    			"More Menu Screen", 
    			String.format("%s/%s", "More Menu Screen", "Gift Card Balance Button Tapped"), 
    			"", 
    			1);
    	
    }
    
    public void nowwowButtonClick(View v)
    {
    	Intent i = new Intent(this, NowWowCouponsActivity.class);
    	this.startActivity(i);
    	
    	//Report the event to google analytics
    	GoogleAnalyticsTracker.getInstance().trackEvent(
    			"More Menu Screen", 
    			String.format("%s/%s", "More Menu Screen", "NowWow Button Tapped"), 
    			"", 
    			1);
    	
    }
        
    public void socialMediaButtonClick(View v)
    {
    	Intent i = new Intent(this, FacebookActivity.class);
    	this.startActivity(i);
    	
    	//Report the event to google analytics
    	GoogleAnalyticsTracker.getInstance().trackEvent(
    			"More Menu Screen", 
    			String.format("%s/%s", "More Menu Screen", "Social Media Button Tapped"), 
    			"", 
    			1);
    	
    }
    
    public void storeLocatorButtonClick(View v)
    {
    	Intent i = new Intent(this, StoreLocatorHomeActivity.class);
    	this.startActivity(i);
    	
    	//Report the event to google analytics
    	GoogleAnalyticsTracker.getInstance().trackEvent(
    			"More Menu Screen", 
    			String.format("%s/%s", "More Menu Screen", "Store Locator Button Tapped"), 
    			"", 
    			1);
    }
    
    public void contactButtonClick(View v)
    {
    	Intent i = new Intent(this, ContactActivity.class);
    	this.startActivity(i);
    	
    	//Report the event to google analytics
    	GoogleAnalyticsTracker.getInstance().trackEvent(
    			"More Menu Screen", 
    			String.format("%s/%s", "More Menu Screen", "Contact Us Button Tapped"), 
    			"", 
    			1);
    }
}
