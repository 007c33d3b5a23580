/*
 * A base activity that adds the main options menu and turns its items into navigation to the home,
 * list, recipe, shop and more screens. Each screen is started with FLAG_ACTIVITY_CLEAR_TOP. An
 * instance already in the back stack is brought forward and the activities above it are closed,
 * rather than a new copy being stacked. Screens that extend this class get the same menu.
 */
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
	    		Intent homeIntent = new Intent(this, HomeActivity.class);
        		homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	startActivity(homeIntent);
	    	break;
	    	case R.id.menu_list:
                Intent listIntent = new Intent(this, ListActivity.class);
        		listIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	startActivity(listIntent);
	    	break;
	    	case R.id.menu_recipe:
	    		Intent recipeIntent = new Intent(this, RecipeActivity.class);
        		recipeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	startActivity(recipeIntent);
	    	break;	
	    	case R.id.menu_shop:
	    		Intent shopIntent = new Intent(this, WebViewActivity.class);
	    		// The shop item reuses WebViewActivity and tells it what to load through the url
	    		// extra.
	    		shopIntent.putExtra("url", getString(R.string.const_shop_url));
        		shopIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	startActivity(shopIntent);
	    	break;
	    	case R.id.menu_more:
	    		Intent moreIntent = new Intent(this, MoreActivity.class);
        		moreIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	startActivity(moreIntent);
	    	break;
	        default:
	            // Unknown ids go to ApplicationActivity. The handled ones fall to return true,
	            // which marks the selection as consumed.
	            return super.onOptionsItemSelected(item);
	    }
	    
	    return true;
	}
}
