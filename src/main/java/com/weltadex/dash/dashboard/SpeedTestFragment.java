/*
 * Runs a two-leg download speed test and shows the results on speedometer images. A click resets
 * the dials and starts a background task that downloads a test file over a direct SSL socket, with
 * the VPN stopped if it was running. When that leg ends, its rate is stored as the native
 * baseline, the VPN is restarted and a second task downloads the file through a local HTTP proxy.
 * The proxy rate divided by the baseline gives an improvement factor, shown on a third dial and
 * passed to the hosting activity. The legs share state through instance fields, so they must run
 * one after the other.
 */
package com.weltadex.dash.dashboard;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltadex.dash.DashNetApplication;
import com.weltadex.dash.R;
import com.weltadex.dash.web.MultiBrowserActivity;
import com.weltadex.vpn.DashVpnService;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

@SuppressWarnings("unused")
public class SpeedTestFragment extends Fragment implements View.OnClickListener 
{
	private static final String TAG = "SpeedTestFragment";

	/**
	 * Set in onAttach by a cast, so the hosting activity must be a MultiBrowserActivity or
	 * attaching throws ClassCastException.
	 */
	private MultiBrowserActivity multiBrowserActivity;
    /**
     * Path on the test host; each run appends a nanoTime query so every request URL differs.
     */
    private String testFile = "/demofiles/am-demo/jumbo";  
    private URL url;
    /**
     * Chooses the leg: false means a direct SSL socket and the native dials, true means the local
     * proxy and the optimized dials. It is set before each task is built and read by onPreExecute,
     * the download and the UI callbacks.
     */
    private boolean useProxy = false;
    /**
     * Running byte count written by the background thread and read by UI runnables; as an int it
     * holds at most about 2.1 billion bytes.
     */
    private int bytesTransferred = 0;
    private float secs;
    /**
     * Bytes per second from the last native leg; 0 means no baseline, and then no factor is shown.
     */
    private float lastNativeRate = 0;
    /**
     * True only when onPreExecute stopped the VPN for the native leg.
     */
    private static boolean restoreVPN;
    private ProgressDialog progressDialog;
    /**
     * Nanoseconds: 5 × 10^9 = 5 s. The long literal keeps the product from overflowing int. It
     * caps the download, sets a 5000 ms read timeout and gives a 2500 ms start delay.
     */
    private long testTime = 5l * 1000 * 1000 * 1000;
    
    /**
     * Full-scale dial value in bits per second; setSpeedo only grows it and onPreExecute resets it
     * to 12000.
     */
    private long maxScale = 1200000;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.activity_speedtest, container, false);
        
        // getIdentifier returns 0 when no drawable has that name, and then the layout's own
        // background stays.
        int background_id = DashNetApplication.getInstance().getResources().getIdentifier("main_background","drawable", DashNetApplication.getInstance().getPackageName());
		
		if (background_id != 0)
			view.setBackgroundResource(background_id);

        // Both the button and its label start the test through onClick.
        view.findViewById(R.id.button_native_test_start).setOnClickListener(this);
        view.findViewById(R.id.button_native_test_start).setClickable(true);

        view.findViewById(R.id.button_native_test_start_label).setOnClickListener(this);
        view.findViewById(R.id.button_native_test_start_label).setClickable(true);
        
        return view;
    }
    
    /* 
     * Downloads the test file for at most testTime nanoseconds, either through
     * the local proxy or over a direct SSL socket, updating the speedometer as
     * it goes. Returns the number of bytes transferred.
     */
	private int getSpeedTestURL(URL url) 
	{
		byte [] buffer = new byte[2048];
		// Cleared so UI updates never show the previous leg's totals.
		bytesTransferred = 0;
		secs = 0;
		
		InputStream in = null;
		boolean toFinish = false;
    	int lastUpdateSecs = 0;
    	
	    try
        {
	    	// Go through the local proxy
        	if (useProxy)
        	{
        		// Local HTTP proxy on loopback port 20002.
        		Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 20002));
        		URLConnection urlConnection = url.openConnection(proxy);
        		urlConnection.addRequestProperty("X-ProxyURLCache", "NoCheck");
        		urlConnection.setUseCaches(false);
        		urlConnection.setRequestProperty("Cache-Control", "no-cache");
        		urlConnection.setRequestProperty("Accept-Encoding", "identity");
        		// Converts testTime to milliseconds: 5,000,000,000 / 1000 / 1000 = 5000.
        		urlConnection.setReadTimeout((int)(testTime / 1000 / 1000));
        		
        		in = urlConnection.getInputStream();
        	}
        	else // Raw HTTPS request over an SSL socket, bypassing the proxy
        	{
        		// Direct leg: sends a hand-written HTTP/1.1 GET and reads the raw socket stream,
        		// so the response status line and headers count toward bytesTransferred.
        		SSLSocketFactory f = (SSLSocketFactory) SSLSocketFactory.getDefault();
        		try
        		{
            		// Always connects to port 443, whatever port the URL names.
            		SSLSocket c = (SSLSocket) f.createSocket(url.getHost(), 443);
            		
            		c.setUseClientMode(true);
            		c.startHandshake();
            	    
            		BufferedWriter w = new BufferedWriter(new OutputStreamWriter(c.getOutputStream()));
            		
            		w.write( "GET " + url.toString() + " HTTP/1.1" + "\r\n");
	        		w.write("Host: " + url.getHost() + "\r\n");
	        		w.write("X-ProxyURLCache: NoCheck\r\n");
	        		w.write("Accept-Encoding: identity\r\n");
	        		w.write("X-Connect-Direct:True\r\n");
	        		w.write("\r\n");
	        		w.flush();
	        	    
	        		in  = c.getInputStream();
        		}
        		catch (IOException e)
            	{
        			// If this fails, in stays null, the read loop is skipped and 0 bytes are
        			// returned.
        			Log.e(TAG, "Exception ("+e.getMessage()+") while requesting URL:"+url );
     	            System.err.println(e.toString());
            	}
        	}
        	
        	// This method runs on a background thread, so the dialog can only be dismissed by
        	// posting to the UI thread.
        	getActivity().runOnUiThread(new Runnable() 
        	{
				public void run () 
				{
					// Turn off the progress dialog so the speedometer results can be seen
					if (null != progressDialog && progressDialog.isShowing())
					{
						progressDialog.dismiss();
						TextView factor_label = (TextView)getActivity().findViewById(R.id.factor_label);
						 factor_label.setText("In progress...");
					}
				}
			});

	        long startTime = System.nanoTime();
	        Log.i("SpeedTestActivity", "getSpeedTestURL: " + url + ", allowedTime: " + testTime + ", startTime: " + startTime);
	        
	        // The first byte is read on its own; an empty or missing stream gives -1 and the loop
	        // never runs.
	        int data = (in != null) ? in.read() : -1;
	        if (data != -1)
	        	bytesTransferred++;

	        // Stops at end of stream or once elapsed time reaches testTime, checked after every
	        // read.
	        while(data != -1 && !toFinish)
	        {
            	data = in.read(buffer);
            	
                if (data != -1)
                	bytesTransferred += data;
                
                // For example, 2,500,000,000 ns elapsed gives 2.5 s.
                secs = (float)(System.nanoTime() - startTime) / (1000 * 1000 * 1000);
                toFinish = (System.nanoTime() - startTime) >= testTime;
                
                // Update the speedometer once per elapsed second
                if (!toFinish && (int)secs > lastUpdateSecs)
                {
            		// Keeps updates to at most one per whole second: at 1.3 s one update is
            		// posted, and the next comes after 2.0 s.
            		lastUpdateSecs = (int)secs;
                    // The runnable reads bytesTransferred and secs when it runs, so it may show
                    // values newer than those at this check.
                    getActivity().runOnUiThread(new Runnable() 
                    {
        				public void run()
        				{
        					try
        					{
		        				if (useProxy)
		        				{
		        					setSpeedo((ImageView)getActivity().findViewById(R.id.optimized_speedo), (TextView)getActivity().findViewById(R.id.optimized_scale), (TextView)getActivity().findViewById(R.id.optimized_rate), (float)bytesTransferred / secs);
		        					((TextView)getActivity().findViewById(R.id.optimized_rate_label)).setText(bytesToUnitsBits((int)(bytesTransferred/secs))+"/s");
		        					((TextView)getActivity().findViewById(R.id.optimized_bits_label)).setText(bytesToUnitsBits(bytesTransferred));
		        				}
		        				else
		        				{
		        					setSpeedo((ImageView)getActivity().findViewById(R.id.native_speedo), (TextView)getActivity().findViewById(R.id.native_scale), (TextView)getActivity().findViewById(R.id.native_rate), (float)bytesTransferred / secs);
		        					((TextView)getActivity().findViewById(R.id.native_rate_label)).setText(bytesToUnitsBits((int)(bytesTransferred/secs))+"/s");
		        					((TextView)getActivity().findViewById(R.id.native_bits_label)).setText(bytesToUnitsBits(bytesTransferred));
		        				}
        					}
        					catch (Exception e)
        					{
        						// Errors here, such as a null activity after the fragment is
        						// detached, are only logged.
        						Log.e(TAG, "run " + e.getMessage());
        					}
        				}
        			});
                }
	        }
	        if (in != null)
	        {
	        	in.close();
	        	in = null;
	        }
	        
            // Caps the time at testTime. A loop that ends at 5.3 s is counted as 5.0 s, with the
            // bytes from that last read still included.
            secs = Math.min((float)(System.nanoTime() - startTime), (float)testTime) / (1000 * 1000 * 1000);
            Log.i("SpeedTestActivity", "getSpeedTestURL Done bytesTransferred " + bytesTransferred + " toFinish " + toFinish + " elapsedTime " + secs + " allowedTime " + testTime);
	    	
        }
        catch(java.net.SocketTimeoutException e)
        {
            // On a timeout the partial byte count is kept, unlike the generic failure below.
            Log.e("SpeedTestActivity", "SpeedTest failed: Timed out waiting for the response.");
        }
        catch (Exception e) 
        {
        	if (e.getMessage() != null)
        		Log.e("SpeedTestActivity", "SpeedTest failed: " + e.getMessage());
        	else
        		e.printStackTrace();

			// Any other failure reports zero bytes.
			bytesTransferred = 0;
        }
        finally
        {
        	if (in != null)
        		try {
					in.close();
				}
        		catch (IOException e) {
					e.printStackTrace();
				}
        	
        	// Dismisses the dialog when a failure came before the earlier runnable was posted.
        	if (null != progressDialog && progressDialog.isShowing())
        	{
        		getActivity().runOnUiThread(new Runnable() 
        		{
					public void run () 
					{
						progressDialog.dismiss();
					}
				});
        	}
        	
        }

        // The same value is also left in the field, which onPostExecute reads.
        return bytesTransferred;
	}	
	
	// Formats a byte count as bits with a unit prefix
    private String bytesToUnitsBits(int bytes) 
    {
    	// Uses SI powers of 1000. For 150,000 bytes: 1,200,000 bits, exp =
    	// floor(log(1.2e6)/log(1000)) = 2, giving "1.2 Mb".
    	int unit = 1000;
    	
        // Widened to long before the multiply, so a large int byte count cannot overflow.
        long bits = (long)bytes * 8;
        if (bits < unit)
        	return bits + "b";
        
        int exp = (int) (Math.log(bits) / Math.log(unit));
        char pre = ("KMGTPE").charAt(exp-1);
        
        return String.format(Locale.US, "%.1f %cb", bits / Math.pow(unit, exp), pre);
    }   
    
	// Formats a bit count with a unit prefix
    private String bitsToUnits(long bits) 
    {
    	// Same scheme for a bit count; used for the dial scale labels, for example 12000 gives
    	// "12.0 Kb".
    	int unit = 1000;
    	
        if (bits < unit)
        	return bits + "b";
        
        int exp = (int) (Math.log(bits) / Math.log(unit));
        char pre = ("KMGTPE").charAt(exp-1);
        
        return String.format(Locale.US, "%.1f %cb", bits / Math.pow(unit, exp), pre);
    }   
    
    @Override
    public void onAttach (Activity activity)
    {
    	super.onAttach(activity);
    	
    	multiBrowserActivity = (MultiBrowserActivity)activity;
    	Log.e(TAG, "Attach " + activity);
    }
    
	/**
	 * Multiplies maxScale by 10 until the rate in bits fits, relabeling the scale at each step,
	 * then draws speedo_N with N = (80 × byteRate + maxScale/24) / maxScale, which is about ten
	 * times the fraction of full scale. Example: maxScale 12000 and 1000 B/s give (80000 + 500) /
	 * 12000 = 6.7, so speedo_6. A rate of 0 gives speedo_0. maxScale is never reduced here.
	 */
	private void setSpeedo(ImageView imageView, TextView scale, TextView rate, float byteRate)
	{
		try
		{
			// Grow the scale until the rate fits on it
			while ((float)8 * byteRate > maxScale)
			{
				maxScale *= 10;
				// The scale label changes only when the scale grows.
				scale.setText(bitsToUnits(maxScale));
			}
			
			rate.setText(bytesToUnitsBits((int)byteRate));
			
			int image = (int)(((float)80 * (byteRate) + (float)(maxScale / 24)) / maxScale);
			
			Log.e(TAG, "setSpeedo " + byteRate + " maxScale " + maxScale + " image " + image);
			
			Log.e(TAG, "setSpeedo " + byteRate + " " + image);
			
			// Returns 0 when no drawable has the name, so the current image stays.
			int imageID = getResources().getIdentifier("speedo_" + image, "drawable", DashNetApplication.getInstance().getPackageName());
			if (imageID > 0)
				imageView.setImageResource(imageID);
			else
				Log.e(TAG, "setSpeedo NO IMAGE found speedo_" + image + ".png");
		}
		catch (Exception e)
		{
			Log.e(TAG, "setSpeedo " + e.getMessage());
		}
	}

	/**
	 * Sets all three dials to zero and clears the labels, then starts the native leg. The proxy
	 * leg is chained from onPostExecute.
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	public void onClick (View v) 
	{
    	try
    	{
    		setSpeedo((ImageView)getActivity().findViewById(R.id.optimized_speedo), (TextView)getActivity().findViewById(R.id.optimized_scale), (TextView)getActivity().findViewById(R.id.optimized_rate), 0);
    		setSpeedo((ImageView)getActivity().findViewById(R.id.native_speedo), (TextView)getActivity().findViewById(R.id.native_scale), (TextView)getActivity().findViewById(R.id.native_rate), 0);
    		// The factor dial uses factor_label as its scale view.
    		setSpeedo((ImageView)getActivity().findViewById(R.id.factor_speedo), (TextView)getActivity().findViewById(R.id.factor_label), (TextView)getActivity().findViewById(R.id.factor_rate), 0);
    		
			((TextView)getActivity().findViewById(R.id.optimized_rate_label)).setText("");
			((TextView)getActivity().findViewById(R.id.optimized_bits_label)).setText("");
			((TextView)getActivity().findViewById(R.id.native_rate_label)).setText("");
			((TextView)getActivity().findViewById(R.id.native_bits_label)).setText("");
			((TextView)getActivity().findViewById(R.id.factor_label)).setText("");

    		// The test first runs natively, then through the proxy
			url = new URL("https", "downloads.example", testFile + "?unused=" + System.nanoTime());

			useProxy = false;
	        
	        GetUrlAsyncTask speed_test_async = new GetUrlAsyncTask(getActivity());
	        // From Honeycomb on, execute() runs tasks one at a time on a shared serial executor,
	        // so the thread-pool executor is chosen explicitly.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
	        {
	        	speed_test_async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
	        } 
	        else
	        	speed_test_async.execute(url);
        }
        catch (Exception e)
        {
        	Log.e("SpeedTestActivity", "onClick " + e.getMessage());
        }
	}
	
	
	/**
	 * Each instance runs one leg. onPreExecute prepares the UI and VPN, doInBackground downloads,
	 * and onPostExecute shows the result and starts the proxy leg after a native one.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private class GetUrlAsyncTask extends AsyncTask <URL, Void, Integer>
    {
    	/**
    	 * Captured at construction and used to post the result runnable.
    	 */
    	Activity currentActivity;
    	public GetUrlAsyncTask(Activity activityContext)
    	{
    		currentActivity = activityContext;
    	}
  
		@Override
		protected void onPreExecute()
		{
	    	// Each leg starts from a small 12000 bit/s scale.
	    	maxScale = 12000;

	    	progressDialog = new ProgressDialog(getActivity());
	    	progressDialog.setTitle("Starting");
	    	progressDialog.show();
	    	
	    	// Stop the VPN for the native leg; it is restarted afterwards
	        if (!useProxy && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && DashVpnService.isRunning()) 
	        {
    			// Remembered so onPostExecute can restart the VPN after the native leg.
    			restoreVPN = true;
    			DashVpnService.stopVPN();
	        }
	        else
	        	restoreVPN = false;  
		}

		@Override
		protected Integer doInBackground(URL... param) 
		{
			int bytesTransferred = 0;
			
			try 
			{
				// Wait half the test time before starting
				try {
					// (5,000,000,000 / 2) / 1000 / 1000 = 2500 ms before the download starts.
					Thread.sleep((testTime / 2) / 1000 / 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Besides its return value, the download leaves bytesTransferred and secs in the
				// fields that onPostExecute reads.
				bytesTransferred = getSpeedTestURL(param[0]);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			return bytesTransferred;
		}

		@Override
		protected void onPostExecute(Integer result) 
		{
			// Already on the UI thread here, so runOnUiThread runs the runnable at once.
			currentActivity.runOnUiThread(new Runnable() {
				public void run () 
				{
					try
					{
						// Nothing is updated once the fragment is detached.
						if (getActivity() == null)
							return;
						
						if (useProxy)
						{
							setSpeedo((ImageView)getActivity().findViewById(R.id.optimized_speedo), (TextView)getActivity().findViewById(R.id.optimized_scale), (TextView)getActivity().findViewById(R.id.optimized_rate), (float)bytesTransferred / secs);
							
							// Example: a native rate of 100,000 B/s and a proxy rate of 250,000
							// B/s give 2.5, shown as "2.5X" on dial speedo_2.
							float improvementFactor = (lastNativeRate > 0) ? ((float)bytesTransferred/secs) / lastNativeRate : 0;
							// Only interpret the value if we have a valid native comparison
							if (improvementFactor != 0 && improvementFactor > 1)
							{
								// Show the factor with one decimal place
								String speedTestLabel =  String.format("%.1f", improvementFactor) + "X";
								// Hands the factor text to the hosting activity.
								multiBrowserActivity.updateSpeedTestLabel(speedTestLabel);
								((TextView)getActivity().findViewById(R.id.factor_label)).setText(speedTestLabel);
								
								// Choose appropriate image for the multiplication factor
								ImageView factor_speedo = (ImageView)getActivity().findViewById(R.id.factor_speedo);
								
								// Uses the integer part of the factor, capped at 12.
								int image = Math.min((int)improvementFactor, 12);
								
								int imageID = getResources().getIdentifier("speedo_" + image, "drawable", DashNetApplication.getInstance().getPackageName());
								if (imageID > 0)
									factor_speedo.setImageResource(imageID);
								else
									Log.e(TAG, "setSpeedo NO IMAGE found speedo_" + image + ".png");
							}
							
							multiBrowserActivity.updateSavingsLabel();
							
							((TextView)getActivity().findViewById(R.id.optimized_rate_label)).setText(bytesToUnitsBits((int)(bytesTransferred/secs))+"/s");
							((TextView)getActivity().findViewById(R.id.optimized_bits_label)).setText(bytesToUnitsBits(bytesTransferred));
						}
						else
						{
							// The VPN is restarted before the proxy leg is chained.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && restoreVPN)
								DashVpnService.startVPN(); 

							setSpeedo((ImageView)getActivity().findViewById(R.id.native_speedo), (TextView)getActivity().findViewById(R.id.native_scale), (TextView)getActivity().findViewById(R.id.native_rate), (float)bytesTransferred / secs);
							// Stored as the baseline for the proxy leg's factor.
							lastNativeRate = ((float)bytesTransferred/secs);
							((TextView)getActivity().findViewById(R.id.native_rate_label)).setText(bytesToUnitsBits((int)(bytesTransferred/secs))+"/s");
							((TextView)getActivity().findViewById(R.id.native_bits_label)).setText(bytesToUnitsBits(bytesTransferred));
							
							try {
								// Start the second leg of the test now that the first leg has concluded
								url = new URL("http", "downloads.example", testFile + "?unused=" + System.nanoTime());
								
								// Must be set before execute, because the new task's onPreExecute
								// reads it.
								useProxy = true;
						        
						        GetUrlAsyncTask speed_test_async = new GetUrlAsyncTask(getActivity());
						        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
						        {
						        	// The new task's onPreExecute runs during this call and resets
						        	// restoreVPN to false, so the finally block below does nothing
						        	// on this path.
						        	speed_test_async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
						        }
						        else
						        	speed_test_async.execute(url);
							}
							catch (MalformedURLException e) 
					    	{
					    		e.printStackTrace();
					    	}
						}		
						
					}
					catch (Exception e)
					{
						Log.e(TAG, "onPostExecute, exception " + e.getMessage());
					}
					finally
					{
						// Make sure the VPN is back up if it was stopped for the test
				        if (restoreVPN && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				        {
				        	// Restarts the VPN if it is still down after a failure earlier in this
				        	// runnable.
				        	if (!DashVpnService.isRunning())
				        		DashVpnService.startVPN();
				        }
					}
				}
			});
		}
    }
}
