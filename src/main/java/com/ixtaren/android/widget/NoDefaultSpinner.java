package com.ixtaren.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/**
 * A Spinner that has nothing selected after setAdapter (it shows its prompt, reports position -1
 * and no selected item, and fires no onItemSelected) until a pick, and reports every pick, also
 * a repeated one.
 */
public class NoDefaultSpinner extends Spinner
{
	private SpinnerAdapter mAdapter;
	private int mPosition = INVALID_POSITION;
	private OnItemSelectedListener mListener;

	public NoDefaultSpinner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter)
	{
		mAdapter = adapter;
		mPosition = INVALID_POSITION;
		super.setAdapter(adapter == null ? null : new PromptAdapter(adapter));
	}

	@Override
	public SpinnerAdapter getAdapter()
	{
		return mAdapter;
	}

	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener listener)
	{
		mListener = listener;
	}

	@Override
	public void setSelection(int position)
	{
		if (position < 0 || mAdapter == null || position >= mAdapter.getCount())
		{
			mPosition = INVALID_POSITION;
			requestLayout();
			return;
		}
		mPosition = position;
		super.setSelection(position);
		// The closed view shows the pick even when the inner position did not change.
		requestLayout();
		if (mListener != null)
		{
			mListener.onItemSelected(this, getSelectedView(), position, mAdapter.getItemId(position));
		}
	}

	@Override
	public int getSelectedItemPosition()
	{
		return mPosition;
	}

	@Override
	public long getSelectedItemId()
	{
		return mPosition < 0 ? INVALID_ROW_ID : mAdapter.getItemId(mPosition);
	}

	@Override
	public Object getSelectedItem()
	{
		return mPosition < 0 ? null : mAdapter.getItem(mPosition);
	}

	/**
	 * Hands every call on to the given adapter, but shows the prompt in the closed view while
	 * nothing is picked.
	 */
	private class PromptAdapter implements SpinnerAdapter
	{
		private final SpinnerAdapter mInner;

		PromptAdapter(SpinnerAdapter inner)
		{
			mInner = inner;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = mInner.getView(position, convertView, parent);
			if (mPosition < 0 && getPrompt() != null && view instanceof TextView)
			{
				((TextView)view).setText(getPrompt());
			}
			return view;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			return mInner.getDropDownView(position, convertView, parent);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer)
		{
			mInner.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer)
		{
			mInner.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount()
		{
			return mInner.getCount();
		}

		@Override
		public Object getItem(int position)
		{
			return mInner.getItem(position);
		}

		@Override
		public long getItemId(int position)
		{
			return mInner.getItemId(position);
		}

		@Override
		public boolean hasStableIds()
		{
			return mInner.hasStableIds();
		}

		@Override
		public int getItemViewType(int position)
		{
			return mInner.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount()
		{
			return mInner.getViewTypeCount();
		}

		@Override
		public boolean isEmpty()
		{
			return mInner.isEmpty();
		}
	}
}
