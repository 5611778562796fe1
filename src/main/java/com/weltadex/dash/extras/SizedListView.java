/*
 * A ListView that, when both measure specs are 0 (unspecified, size 0), sizes itself to hold every
 * item: the width of the widest and the sum of all heights. Each item is made fresh by the adapter
 * and measured unconstrained; any other spec keeps ListView's own measurement.
 */
package com.weltadex.dash.extras;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

public class SizedListView extends ListView {

	public SizedListView(Context context) {
		super(context);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if(widthMeasureSpec==0 && heightMeasureSpec==0) {
		    int width = 0;
		    int height = 0;
		    for(int i =0;i< this.getCount();i++) {
		        View v = this.getAdapter().getView(i, null, null);
		        v.measure(0,0);
		        if(v.getMeasuredWidth() > width)
		            width = v.getMeasuredWidth();
		        height += v.getMeasuredHeight();
		    }
		    Log.e("SizedListView","onMeasure width" + width + " height " + height );
		    setMeasuredDimension(width, height);
		}
	}
}
