/*
 * Lists the departments of the store the caller put in the static field, each row showing a name
 * and its hours, or a no-departments text when there are none. The statics are read once in
 * onCreate and cleared when the screen finishes. The analytics activity count is raised on first
 * creation and lowered on finishing.
 */
package com.ixtaren.android.store;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ixtaren.android.R;
import com.ixtaren.android.app.MainActivity;
import com.ixtaren.android.model.Store;
import com.ixtaren.android.model.Storedepartment;
import com.ixtaren.android.util.GoogleAnalyticsSessionManager;
import com.ixtaren.android.widget.ApplicationTextView;

import java.util.List;

/**
 * Lists the departments of the store with their hours.
 */
public class StoreLocatorDepartmentHoursActivity extends MainActivity
{
	/**
	 * Must be set before this screen starts, because onCreate reads its name straight away.
	 */
	public static Store store;
	public static boolean isPharmacySearch;

	private List<Storedepartment> mDepartments;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_locator_department_hours);
		((TextView)findViewById(R.id.header_title)).setText(store.getName());

		// The list is read once, and the adapter serves its rows from this field.
		mDepartments = store.getStoredepartments();
		ListView listView = (ListView)findViewById(android.R.id.list);
		// A store without departments shows the no-departments text instead of the list.
		if (mDepartments == null || mDepartments.isEmpty())
		{
			listView.setVisibility(View.GONE);
			findViewById(R.id.text_no_departments).setVisibility(View.VISIBLE);
		}
		else
		{
			listView.setAdapter(new DepartmentHoursAdapter());
		}

		if (savedInstanceState == null)
		{
			GoogleAnalyticsSessionManager.getInstance().incrementActivityCount();
			GoogleAnalyticsTracker.getInstance().trackPageView("/Store Locator Department Hours Screen");
		}
	}

	@Override
	protected void onDestroy()
	{
		if (isFinishing())
		{
			store = null;
			isPharmacySearch = false;

			GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
		}
		super.onDestroy();
	}

	/**
	 * Serves rows from mDepartments, which is attached only when the list has at least one entry,
	 * so getCount is never called on null.
	 */
	private class DepartmentHoursAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return mDepartments.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mDepartments.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The position serves as the id, since departments carry none.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A recycled row is reused, and only its two texts are replaced.
			if (convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.store_locator_department_hours_item, parent, false);
			}

			Storedepartment department = mDepartments.get(position);
			((ApplicationTextView)convertView.findViewById(R.id.department_name)).setText(department.getName());
			((ApplicationTextView)convertView.findViewById(R.id.department_hours)).setText(department.getHours());

			return convertView;
		}
	}
}
