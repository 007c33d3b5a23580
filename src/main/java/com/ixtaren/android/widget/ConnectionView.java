/*
 * A status panel for loading content. It shows a message with a progress spinner while working, a
 * retry button after an error, and only a message when there is nothing to show. setState decides
 * which of these are visible and takes that state's text from three stored messages, which come
 * from XML attributes or from setStateMessages. A tap on the retry button goes to the optional
 * listener.
 */
package com.ixtaren.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixtaren.android.R;

public class ConnectionView extends LinearLayout implements
        View.OnClickListener {

    private ConnectionViewListener mListener;

    private TextView mMessage;
    private ProgressBar mProgress;
    private TextView mButton;
    private State mState;

    private String mProcessingMessage;
    private String mErrorMessage;
    private String mEmptyMessage;

    public enum State {
        PROCESSING, ERROR, EMPTY
    }

    /**
     * Switches visibility and message together. The stored messages are read only at this moment,
     * so setStateMessages takes effect on the next call here, and text from setMessage lasts until
     * then.
     */
    public void setState(State state) {

        mState = state;

        switch (mState) {
            case PROCESSING:
                mProgress.setVisibility(View.VISIBLE);
                mButton.setVisibility(View.GONE);
                mMessage.setText(mProcessingMessage);
                break;

            case ERROR:
                mProgress.setVisibility(View.GONE);
                mButton.setVisibility(View.VISIBLE);
                mMessage.setText(mErrorMessage);
                break;

            case EMPTY:
                mProgress.setVisibility(View.GONE);
                mButton.setVisibility(View.GONE);
                mMessage.setText(mEmptyMessage);
                break;
        }
    }

    public State getState() {
        return mState;
    }

    public interface ConnectionViewListener {
        void onRetryButtonClick(ConnectionView view);
    }

    public void setConnectionViewListener(ConnectionViewListener listener) {
        mListener = listener;
    }

    public ConnectionViewListener getConnectionViewListener() {
        return mListener;
    }

    /**
     * The only constructor needs an AttributeSet; the view starts in PROCESSING.
     */
    public ConnectionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // An unset attribute gives null.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ConnectionView);

        mProcessingMessage = a.getString(R.styleable.ConnectionView_processingMessage);
        mErrorMessage = a.getString(R.styleable.ConnectionView_errorMessage);
        mEmptyMessage = a.getString(R.styleable.ConnectionView_emptyMessage);

        // Returns the TypedArray for reuse; it is not read after this point.
        a.recycle();

        int padding = context.getResources().getDimensionPixelSize(R.dimen.padding);
        setPadding(padding, padding, padding, padding);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(context.getResources().getColor(R.color.dark_gray));

        LayoutInflater.from(context).inflate(R.layout.connection_view, this, true);

        mMessage = (TextView) findViewById(R.id.message);
        // The spinner is looked up by the framework id android.R.id.progress, so the inflated
        // layout has to use that id for it.
        mProgress = (ProgressBar) findViewById(android.R.id.progress);
        mButton = (TextView) findViewById(R.id.button);
        mButton.setOnClickListener(this);

        setState(State.PROCESSING);
    }

    public void setMessage(String message) {
        mMessage.setText(message);
    }

    public void setMessage(int resid) {
        mMessage.setText(resid);
    }

    public void setStateMessages(String processingMsg, String errorMsg,
                                 String emptyMsg) {
        mProcessingMessage = processingMsg;
        mErrorMessage = errorMsg;
        mEmptyMessage = emptyMsg;
    }

    /**
     * Only the retry button registers this view as its click listener, so every call here is a
     * retry tap.
     */
    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.onRetryButtonClick(this);
        }
    }
}
