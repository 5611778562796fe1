package com.weltadex.controlplane;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.weltadex.dash.DashNetApplication;
import com.weltadex.dash.DashProxyService;
import com.weltadex.dash.R;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.stats.LocalStatsService;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.SocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlTask extends AsyncTask<String, Void, ControlTask.Response> {
	
	private static final String TAG = "ControlTask";

	/**
	 * Receives the parsed body, or null on timeout, connection failure or parse failure; the
	 * timeout call comes from the Timer's own thread, while the result call comes from the main
	 * thread.
	 */
	public interface ControlListener {
		void handle(JSONObject response);
	};
	
	private ControlListener listener;
	/**
	 * Set only in onPreExecute when the stats service is available; otherwise both stay null and
	 * the request has no timeout.
	 */
	private Timer timer;
	private TimerTask timeout;
	
	public ControlTask(ControlListener _listener) {
		listener = _listener;
	}
	
	public void setListener(ControlListener _listener) {
		listener = _listener;
	}

    /**
     * The body is parsed in the constructor. Malformed JSON throws JSONException there, which
     * doInBackground catches and turns into a null result.
     */
    public class Response {
        public JSONObject jsonResponse;
        public Response(String jsonString) throws JSONException {
            Log.i(TAG, "Converting json " + jsonString);
            jsonResponse = new JSONObject(jsonString);
        }
    }

    private final static int CONTROL_PORT = 443;

    private final static String SHARED_SECRET = "SHARED_SECRET_PLACEHOLDER";

    public void setUsername(String username) {
    }

    /**
     * The user name sent as the Basic credential is the registration value held by the application
     * instance.
     */
    public String getUsername() {
        return DashNetApplication.getInstance().getUserRegistration();
    }

    public String getPassword() {
        return "pass";
    }

    @SuppressLint("NewApi")
    public void sendPurchase(String sku, String receipt, String pkgName) {
        String u = getUsername();
        String p = getPassword();

        String auth = u + ":" + p;
        String auth64 = Base64.encodeToString(auth.getBytes(), Base64.DEFAULT);

        String r = "GET " + ActAPI.actGetControlPlane() + "/api/device/purchase?id=" + DashProxyService.getCodecId()
                + "&receipt=" + receipt
                + "&productId=" + sku
                + "&packageName=" + pkgName
                + " HTTP/1.1\r\n" +
                "Host: " + ControlTask.getHost(ActAPI.actGetControlPlane()) + "\r\n" +
                "ProxyURLCache: NoCheck\r\n" +
                "Authorization: Basic " + auth64 + "\r\n" +
                "\r\n";

        // On API 11 and later, THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks;
        // below that, execute is used.
        if (Build.VERSION.SDK_INT >= 11) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, r);
        }
        else {
            execute(r);
        }
    }

	@SuppressLint("NewApi")
	public void register(String userName) {
	    // A null or blank name sends nothing, and the listener is never called.
	    if (userName == null || userName.trim().length() == 0) return;
		
		String requestLine = "POST " + ActAPI.actGetControlPlane() + "/api/register?id=" + DashProxyService.getCodecId() 
				+ " HTTP/1.1";
		
		// Stays null if the package lookup fails, and in that case the app_version field is left
		// out of the body entirely.
		String app_version = null;
		try {
			app_version = DashNetApplication.getInstance().getPackageManager().getPackageInfo(DashNetApplication.getInstance().getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Only the user name is escaped with JSONObject.quote; the model, release and other values
		// are inserted into the JSON text as they are.
		String post = "{\"user_name\":"+JSONObject.quote(userName)+",\"username\":"+JSONObject.quote(userName)+",\"password\":\""+getPassword()+"\","+
				"\"secret\":\""+SHARED_SECRET+"\","+
				"\"device_name\":\""+android.os.Build.MODEL+"\","+
				"\"device\":\"Android "+(DashNetApplication.isTablet(DashNetApplication.getInstance()) ? " Tablet" : " Phone")+"\","+
				"\"platform\":\"Android "+(DashNetApplication.isTablet(DashNetApplication.getInstance()) ? " Tablet" : " Phone")+"\","+
				"\"app_id\":\""+DashNetApplication.getInstance().getString(R.string.product_short_code)+"\""+
				(app_version != null ? ",\"app_version\": \""+app_version+"\"" : "")+","+
                "\"os\":\"android\","+
				"\"os_version\": \""+android.os.Build.VERSION.RELEASE+"\"}";

		
		// Content-Length counts UTF-8 bytes rather than characters, matching the UTF-8 encoding
		// doInBackground uses to write the request.
		String request = 
				requestLine + "\r\n" +
				"Host: " + ControlTask.getHost(ActAPI.actGetControlPlane()) + "\r\n" +
				"Content-Type: application/json\r\n" +
				"Content-Length: " + post.getBytes(Charset.forName("UTF-8")).length + "\r\n" +
				"\r\n" + 
				post;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        }
        else {
            execute(request);
        }
	}

    public void getRegions() {
        // The target is localhost:8008, yet the request still travels through the proxy socket on
        // port 20000, like every other request.
        sendGETRequest("http://localhost:8008/api/license/check");
    }

    public void getLicense() {
        sendGETRequest("http://localhost:8008/api/license");
    }

    public void getAppConfig(String uuid, String productCode, String appName) {
        sendGETRequest(ActAPI.actGetControlPlane() + "/api/devices/app_config?app_name=" + appName + "&uuid=" + uuid + "&product_code=" + productCode);
    }
	
	@SuppressLint("NewApi")
    private void sendGETRequest(String url) {
        String requestLine = "GET "+url+" HTTP/1.1";

        String request =
            requestLine + "\r\n" +
            "\r\n";

        Log.d(TAG, "Request:\r\n"+ request);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        }
        else {
            execute(request);
        }
    }

	@Override
	protected void onPreExecute() {
	    if (LocalStatsService.getInstance().isAvailable()) {
	        timer = new Timer();
	        // After 10,000 ms the timer thread calls listener.handle(null). A result arriving
	        // later finds this task already run and is dropped in onPostExecute.
	        timer.schedule(timeout = new TimerTask() {
	            @Override
	            public void run() {
	                listener.handle(null);
	            }
	        }, 10 * 1000);
	    }
	}

	@Override
	protected Response doInBackground(String... params) {
	    // params[0] is the complete request text built by one of the request methods.
	    Log.i(TAG, "Getting response for " + params[0].toString());

        if (params[0].toString().startsWith("GET") || params[0].toString().startsWith("POST")) {
            try {
                Socket clientSocket = SocketFactory.getDefault().createSocket("127.0.0.1", 20000);

                try {
                    DataOutputStream outToServer = new DataOutputStream(clientSocket.getOutputStream());
                    outToServer.write(params[0].getBytes("UTF-8"));
                    outToServer.flush();

                    BufferedReader inFromServer = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(), "UTF-8"));

                    int len = 0;
                    String line = null;

                    // The status line is only logged, so a non-200 answer is still read and parsed
                    // like any other.
                    line = inFromServer.readLine();
                    Log.d(TAG, "doInBackground statusLine " + line);

                    while ((line = inFromServer.readLine()) != null) {
                        Log.d(TAG, "doInBackground nextLine " + line);

                        // A blank line ends the headers; reading stops there and the body follows.
                        if (line.trim().length() == 0) break;
                        String[] tokens = line.split(":");
                        // The header name must match "Content-Length" exactly, including case.
                        // Without it, len stays 0 and no body is read.
                        if (tokens[0].trim().equals("Content-Length")) {
                            len = Integer.parseInt(tokens[1].trim());
                        }
                    }

                    StringBuilder body = new StringBuilder();
                    char[] buffer = new char[4096];
                    int index = 0;
                    // len counts bytes while read returns chars, so progress is measured by
                    // re-encoding the whole body to UTF-8 each round. For example, with len 10 and
                    // a first read of "héllo" (5 chars, 6 bytes), index becomes 6 and the next
                    // read asks for at most min(4096, 4) chars.
                    while (index < len) {
                        int result = inFromServer.read(buffer, 0, Math.min(buffer.length, len - index));
                        // If the stream ends early, reading stops and whatever body has arrived is
                        // parsed.
                        if (result < 0) {
                            Log.e(TAG, "Read failed");
                            break;
                        }
                        body.append(buffer, 0, result);
                        index = body.toString().getBytes("UTF-8").length;
                    }

                    return new Response(body.toString());
                } catch (Exception e) {
                    Log.e(TAG, "A problem getting response from localhost 20000" + e.getMessage());
                } finally {
                    // Runs on every path once the socket is open, including after a parse failure.
                    clientSocket.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "A problem creating localhost socket" + e.getMessage());
            }
        }
        else {
            throw new RuntimeException("*********** ROBIN: SHOULDN'T BE HERE ***********");
        }

		// Reached after any caught failure, so onPostExecute hands the listener null.
		return null;
	}

	@Override
	protected void onPostExecute(Response result) {
	    // Stops the timer thread so it cannot fire after the result has been handled.
	    if (timer != null) timer.cancel();
	    if (timeout != null && !timeout.cancel()) return; // the timeout has answered already
	    if (listener != null) {
	    	if (result != null) {
	    		listener.handle(result.jsonResponse);
	    	}
	    	else {
	    		listener.handle(null);
	    	}
	    }
	}

	public static String getHost(String url) {
		if(url == null || url.length() == 0)
		    return "";
		
		int doubleslash = url.indexOf("//");
		
		if(doubleslash == -1)
			doubleslash = 0;
		else
			doubleslash += 2;
		
		int end = url.indexOf('/', doubleslash);
		
		if (end < 0)
			end = url.length();
		
		int port = url.indexOf(':', doubleslash);
		
		if (port > 0 && port < end)
			end = port;
		
		return url.substring(doubleslash, end);
	}
	
}
