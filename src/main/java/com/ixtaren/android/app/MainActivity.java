package com.ixtaren.android.app;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.ixtaren.android.R;
import com.ixtaren.android.tab.HomeActivity;
import com.ixtaren.android.tab.ListActivity;
import com.ixtaren.android.tab.MoreActivity;
import com.ixtaren.android.tab.RecipeActivity;

/**
 * Base for screens with the main menu; each item opens one top-level screen.
 */
public class MainActivity extends ApplicationActivity
{
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main_menu, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId())
	    {
	    	case R.id.menu_home:
	    		Intent i1 = new Intent(this, HomeActivity.class);
        		// CLEAR_TOP brings back an existing copy of the target from the back stack and
        		// drops the screens above it, so repeated menu use does not pile up copies.
        		i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	startActivity(i1);
	    	break;
	    	case R.id.menu_list:
                Intent i2 = new Intent(this, ListActivity.class);
        		i2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	startActivity(i2);
	    	break;
	    	case R.id.menu_recipe:
	    		Intent i3 = new Intent(this, RecipeActivity.class);
        		i3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	startActivity(i3);
	    	break;	
	    	case R.id.menu_shop:
	    		Intent i4 = new Intent(this, WebViewActivity.class);
	    		// The shop page address is passed in the url extra.
	    		i4.putExtra("url", getString(R.string.const_shop_url));
        		i4.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	startActivity(i4);
	    	break;
	    	case R.id.menu_more:
	    		Intent i5 = new Intent(this, MoreActivity.class);
        		i5.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	startActivity(i5);
	    	break;
	        default:
	            // Items not listed fall to the superclass; handled ones return true to consume the
	            // event.
	            return super.onOptionsItemSelected(item);
	    }
	    
	    return true;
	}
}
