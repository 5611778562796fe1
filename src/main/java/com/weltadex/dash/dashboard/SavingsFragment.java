/*
 * Shows a savings dashboard as a three-column table (all time, data plan, trip) and three battery
 * images, all rebuilt from LocalStatsService figures each time the fragment resumes. The trip
 * button resets the trip base and rebuilds the table, then asks the host activity to refresh its
 * savings label. The data plan button opens a popup that is created on the first click and reused
 * after that. When the enclosing SavingsLayout reports it is ready, the views found in
 * onCreateView are resized so the table and batteries share the space below the buttons.
 */
package com.weltadex.dash.dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.weltadex.dash.DashNetApplication;
import com.weltadex.dash.R;
import com.weltadex.dash.stats.LocalStatsService;
import com.weltadex.dash.web.MultiBrowserActivity;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class SavingsFragment extends Fragment implements AsyncStatsTask.StatsListener, SavingsLayout.SavingsLayoutEventListener  {
	static private final String TAG = "SavingsActivity";
	
	private MultiBrowserActivity multiBrowserActivity;
	private PopupWindow dataplanPopupWindow;
	private LocalStatsService localStatsService;
	/**
	 * Read at construction; updateSavings takes the billing day, plan limit and plan units from
	 * it.
	 */
	private SharedPreferences sharedPreferences = DashNetApplication.prefs();
	private View savingsView;

	private TableLayout mTableLayout;
	private LinearLayout buttonLayout = null;
	private LinearLayout batteryLayout = null;
	private ScrollView tableScroller = null;
    
	
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	// The host must be a MultiBrowserActivity or this cast throws ClassCastException; the trip
    	// reset button later calls updateSavingsLabel on it.
    	multiBrowserActivity = (MultiBrowserActivity)activity;
    	Log.e(TAG,"Attach "+activity);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG,"onCreateView");
		savingsView = inflater.inflate(R.layout.activity_savings, container, false);
		// The background drawable is looked up by name at run time; getIdentifier returns 0 when
		// no such drawable exists, and then the layout's own background stays.
		int background_id = DashNetApplication.getInstance().getResources().getIdentifier("main_background", "drawable", DashNetApplication.getInstance().getPackageName());
		if(background_id!=0) {
			savingsView.setBackgroundResource(background_id);
		}

		
		buttonLayout = (LinearLayout) savingsView.findViewById(R.id.button_layout);
		batteryLayout = (LinearLayout) savingsView.findViewById(R.id.battery_layout);
		tableScroller = (ScrollView) savingsView.findViewById(R.id.table_scroller);
		((SavingsLayout) savingsView.findViewById(R.id.savingsLayout)).setSavingsLayoutEventListener(this);
		
		localStatsService = LocalStatsService.getInstance();
	    
	
		View.OnClickListener onClick_Reset_Trip = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d(TAG,"onClick_Reset_Trip");
				try {
					// Passing null makes updateSavings fall back to getView(). Any Exception or
					// Error thrown by these three calls is caught and dropped.
					LocalStatsService.getInstance().reset(LocalStatsService.getInstance().tripBase);
					updateSavings(null);
					multiBrowserActivity.updateSavingsLabel();
				}
				catch(Exception e) {}
				catch(Error e) {}
			}
		};
		savingsView.findViewById(R.id.button_trip).setOnClickListener(onClick_Reset_Trip);
		
		View.OnClickListener dataplanButtonListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG,"onClick_Dataplane_Settings");
				
				
				// The popup is built once and kept in the field, so later clicks show the same
				// window.
				if(dataplanPopupWindow==null) {
		            LayoutInflater layoutInflater 
		                = (LayoutInflater)v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            
		            View popupView = layoutInflater.inflate(R.layout.dataplan_settings, null);
		              
		            // Creating the PopupWindow
		            dataplanPopupWindow = new DataplanPopupWindow(
		            		popupView, 
		            		ViewGroup.LayoutParams.WRAP_CONTENT,  
		                    ViewGroup.LayoutParams.WRAP_CONTENT);  
				}
	            // v is the clicked button, and findViewById on a view returns the view itself when
	            // its id matches, so the popup drops down from the button.
	            dataplanPopupWindow.showAsDropDown(v.findViewById(R.id.button_dataplan), 0, 0);
				
			}
	    	
		};
		savingsView.findViewById(R.id.button_dataplan).setOnClickListener(dataplanButtonListener);
		
		
		mTableLayout = (TableLayout) savingsView.findViewById(R.id.savings_table);
		
		Log.e(TAG,"onCreateView height " + savingsView.getMeasuredHeight());
		return savingsView;
	}
	
	@Override
	public void onStart() {
		Log.e(TAG,"onStart height " + savingsView.getMeasuredHeight());
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		updateSavings(savingsView);
	}
	
	/**
	 * Clears the table, computes plan dates and a projection, sets the three battery images and
	 * then adds seven rows; a null v falls back to getView().
	 */
	private void updateSavings(View v) {
		//Clear saving table
		
		if(v==null) v = getView();
		if(mTableLayout==null) mTableLayout = (TableLayout) v.findViewById(R.id.savings_table);
		if(mTableLayout!=null)
			mTableLayout.removeAllViews();
		
		 Log.i(TAG,"allTimeBase " + localStatsService.percent(localStatsService.allTimeBase));
		 Log.i(TAG,"tripBase " + localStatsService.percent(localStatsService.tripBase));
		 Log.i(TAG,"dataPlanBase " + localStatsService.percent(localStatsService.dataPlanBase));
		
		// An unset billing day reads as 0.
		int billing_day = sharedPreferences.getInt("dataplan_day", 0);
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		// The stored limit is multiplied by 1,000,000: the default 250 gives 250,000,000 bytes,
		// and a units value of 1 makes it 250,000,000,000.
		long dataPlanLimit = 1000000L* sharedPreferences.getInt("dataplan_limit", 250);
		int dataUnits = sharedPreferences.getInt("dataplan_units", 0);
		if(dataUnits==1) {
			dataPlanLimit *= 1000;
		}
		
		long  wwan = localStatsService.rawWWAN(localStatsService.dataPlanBase);
		
		Calendar billing = Calendar.getInstance(); 
		billing.set(Calendar.DAY_OF_MONTH, billing_day);
		// A billing day already passed this month moves the next billing date into the following
		// month. billing keeps the current time of day, so only whole days matter below.
		if(billing_day<today) {
			// add carries December over into January of the next year.
			billing.add(Calendar.MONTH, 1);
		}
		
		
		Calendar now = Calendar.getInstance();
		long timeRemaining = billing.getTimeInMillis()-now.getTimeInMillis();
		// Integer division drops any part day from the millisecond gap.
		int daysRemaining = (int) (timeRemaining / (1000*60*60*24));
	
	
		
		long projection = 0;
		
		
		/**
		 * Projected consumption: the current amount scaled by the ratio of
		 * days remaining to days passed in a 30 day period, plus the current amount.
		 */
		long dayOfBillingPeriod = 30-daysRemaining;

		// The ratio is taken as a double, so 10 days left and 20 passed give 1.5 times current use.
		// When daysRemaining is 30 the divisor would be 0, so both terms are shifted by one.
		if(daysRemaining!=30) {
			// For example, 6 days left (24 passed) and 1,000,000 bytes used gives 1,000,000 ×
			// (0.25 + 1) = 1,250,000 bytes.
			projection = (long) (localStatsService.rawWWAN(localStatsService.dataPlanBase) * ((double) daysRemaining/(dayOfBillingPeriod)+1));
		}
		else {
			// This branch uses integer arithmetic: (30 − 1) / (0 + 1) + 1 = 30, so the projection
			// is 30 times current use.
			projection = localStatsService.rawWWAN(localStatsService.dataPlanBase) * ((daysRemaining-1)/(dayOfBillingPeriod+1)+1);
		}
		
		
		
		ImageView iv = (ImageView)v.findViewById(R.id.battery_alltime);
		setBatteryLevel(iv,localStatsService.percent(localStatsService.allTimeBase));
		iv = (ImageView)v.findViewById(R.id.battery_dataplan);
		// The plan percentage is integer division, so 50,000,000 of 250,000,000 bytes gives 20.
		setBatteryLevel(iv,100*wwan/dataPlanLimit);
		iv = (ImageView)v.findViewById(R.id.battery_trip);
		setBatteryLevel(iv,localStatsService.percent(localStatsService.tripBase));
		
		// The row order here is the display order: headers, percentages, then the byte figures in
		// pairs of column text.
		this.addRow(v, "All Time Savings", "Data Plan Consumption", "Trip Savings");
		this.addRow(v, localStatsService.percent(localStatsService.allTimeBase)+"%",100*wwan/dataPlanLimit+"%",localStatsService.percent(localStatsService.tripBase)+"%");
		this.addRow(v, "Saved "+bytesToUnits(localStatsService.saved(localStatsService.allTimeBase)), "Plan Savings "+bytesToUnits(localStatsService.savedWWAN(localStatsService.dataPlanBase)), "Saved "+bytesToUnits(localStatsService.saved(localStatsService.tripBase)));
		this.addRow(v, "To Apps "+bytesToUnits(localStatsService.nativeTotal(localStatsService.allTimeBase)), "Plan Limit "+bytesToUnits(dataPlanLimit), "To Apps "+bytesToUnits(localStatsService.nativeTotal(localStatsService.tripBase)));
		this.addRow(v, "Over Air "+bytesToUnits(localStatsService.optimized(localStatsService.allTimeBase)), "Consumed "+bytesToUnits(wwan),"Over Air "+bytesToUnits(localStatsService.optimized(localStatsService.tripBase)));
		this.addRow(v, "Wifi "+bytesToUnits(localStatsService.rawWifi(localStatsService.allTimeBase)), "Projected "+ bytesToUnits(projection), "Wifi "+bytesToUnits(localStatsService.rawWifi(localStatsService.tripBase)));
		this.addRow(v, "Mobile "+bytesToUnits(localStatsService.rawWWAN(localStatsService.allTimeBase)), "Remaining "+daysRemaining+" Days", "Mobile "+bytesToUnits(localStatsService.rawWWAN(localStatsService.tripBase)));
		
	}
	
	
    @Override
    public void handle(JSONObject stats) {
    }
    
    
    /**
     * The row is inflated with no parent, so it takes its layout from addView. When no table has
     * been found the row is built and then discarded.
     */
    protected void addRow(View v,String allTime,String dataPlan,String trip)  {
    	// 1. Inflate the row's xml
    	if(v==null) v = this.getView();
    	TableRow tableRow = (TableRow) LayoutInflater.from(v.getContext()).inflate(R.layout.savings_table_row, null);
    	
    	// 2. Fill in the row's cells
    	
    	TextView cell = (TextView) tableRow.findViewById(R.id.savings_row_allTime);
    	cell.setText(allTime);

    	cell = (TextView) tableRow.findViewById(R.id.savings_row_dataPlan);
    	cell.setText(dataPlan);
    	
    	cell = (TextView) tableRow.findViewById(R.id.savings_row_trip);
    	cell.setText(trip);
    	
    	// 3. Finally add it to the table
    	if(mTableLayout!=null)
    		mTableLayout.addView(tableRow);
    }

	
	private void setBatteryLevel(ImageView i,long value) {

		// (value+5)/10 is integer division before the rounding, so the value snaps to the nearest
		// ten with halves going up: 34 gives 30, 35 gives 40, 100 gives 100.
		int level = Math.round((value+5)/10)*10;
		String v = "battery_" + level;
		// A level with no matching drawable, such as 110 from a value over 104, only logs an error
		// and leaves the image as it was.
		int imageID = getResources().getIdentifier(v, "drawable", DashNetApplication.getInstance().getPackageName());
		if(imageID>0) {
			i.setImageResource(imageID);
		}
		else {
			Log.e(TAG,"setBatteryLevel NO IMAGE found "+v+".png");
		}
	}
	
	/**
	 * Uses decimal steps of 1000. Values below 1000 print as a count followed by "B" with no
	 * space.
	 */
	private String bytesToUnits(long bytes) {
		int unit = 1000;
		if (bytes < unit) return bytes + "B";
		// exp is the whole number of thousands steps, e.g. 1,500,000 gives 2, which picks 'M' and
		// prints "1.5 MB".
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = ("KMGTPE").charAt(exp-1) + "";
		return String.format(Locale.US,"%.1f %cB", bytes / Math.pow(unit, exp), pre.charAt(0));
	}

	/**
	 * If the table takes more than a third of the view, it is resized to half
	 * of the space below the buttons and the batteries get the rest.
	 */

	@Override
	public void SavingsLayoutReadyForNewLayout() {
		if(tableScroller.getHeight()>savingsView.getHeight()/3) {
			Log.e(TAG,"savingsView.height " + savingsView.getHeight() + " SavingsLinearLayoutReadyForNewLayout tableScroller height " + tableScroller.getHeight() + " buuttonLayout " + buttonLayout.getHeight()+ " batteryLayout " + batteryLayout.getHeight());
			
			// The new padding applies only at the next layout pass, so the heights below use the
			// button bar's current height.
			this.buttonLayout.setPadding(0, 5, 0, 0);
			
			ViewGroup.LayoutParams p = tableScroller.getLayoutParams();
			int batteryHeight, tableHeight = 0;
 
			// The table never goes below 150 pixels; on a short view this leaves less for the
			// batteries.
			tableHeight = Math.max((savingsView.getHeight()-this.buttonLayout.getHeight())/2, 150);
			batteryHeight = (savingsView.getHeight()-tableHeight-this.buttonLayout.getHeight());
			
			
			p.height = tableHeight;
			tableScroller.setLayoutParams(p);
			
			p = this.batteryLayout.getLayoutParams();
			p.height = batteryHeight;
			this.batteryLayout.setLayoutParams(p);
			
			Log.e(TAG,"SavingsLinearLayoutReadyForNewLayout new savingsView.height " + savingsView.getHeight() + " new tableScroller height " + tableHeight + " new buuttonLayout " + buttonLayout.getHeight()+ " new batteryLayout " + batteryHeight);
			
			// The new layout params take effect only after this layout request.
			savingsView.requestLayout();
			
		}
		
	}

}
