package com.weltadex.dash.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * The savings screen's layout; tells its listener when it is laid out anew, so the listener can
 * share the height between the batteries and the table.
 */
public class SavingsLayout extends LinearLayout {
    private static final String TAG = "SavingsLayout";

    private SavingsLayoutEventListener listener = null;

    public interface SavingsLayoutEventListener {
        /**
         * Called inside the layout pass, after the children have been placed.
         */
        void SavingsLayoutReadyForNewLayout();
    }

    public void setSavingsLayoutEventListener(SavingsLayoutEventListener l) {
        listener = l;
    }

    public SavingsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed first, so the listener sees the finished layout.
        super.onLayout(changed, l, t, r, b);
        Log.d(TAG, "onLayout " + changed + " " + l + " " + t + " " + r + " " + b);

        // Only a real size or position change is told, so the listener's own requestLayout does
        // not call it again.
        if (changed && listener != null) {
            listener.SavingsLayoutReadyForNewLayout();
        }
    }
}
