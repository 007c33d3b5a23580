/*
 * A base tab activity that shows the tab_host layout and listens for its own tab changes.
 * Subclasses use the five tab id constants and the header title field.
 */
package com.ixtaren.android.app;

import android.app.TabActivity;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixtaren.android.R;

@SuppressWarnings("deprecation")
public class ApplicationTabActivity extends TabActivity implements TabHost.OnTabChangeListener
{
	protected final static String TAB_1 = "tab1";
	protected final static String TAB_2 = "tab2";
	protected final static String TAB_3 = "tab3";
	protected final static String TAB_4 = "tab4";
	protected final static String TAB_5 = "tab5";
	
	protected TextView mHeaderTitle;
	
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        // Setting content view of tab host
        setContentView(R.layout.tab_host);
		
		// The listener is registered after setContentView so the host comes from the tab_host
		// layout. onTabChanged does nothing here, so subclasses override it to react to a tab
		// switch.
		getTabHost().setOnTabChangedListener(this);
	}
	
	
	@Override
	public void onTabChanged(String tabId)
	{
	}
}
