package com.weltadex.dash.dashboard;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Special helper class to simply execute an AsyncTask for
 * retrieving stats from the daemon.
 */
public class AsyncStatsTask extends AsyncTask<Void, Void, AsyncStatsTask.Response> {
    private static final String STATS_API = "/api/stats";
    private static final String API_HOST = "127.0.0.1";
    private static final int API_PORT = 8008;
    private static final String TAG = "AsyncStatsTask";

    private StatsListener listener;

    public class Response {
        public JSONObject stats;

        public Response(String jsonString) throws JSONException {
            Log.i(TAG, "Converting json "+jsonString);
            stats = new JSONObject(jsonString);
        }
    }

    public interface StatsListener {
        void handle(JSONObject stats);
    }

    /**
     * Create a new asynchronous request for stats.
     *
     * @param listener The callback for the stats
     */
    public AsyncStatsTask(StatsListener listener) {
        this.listener = listener;
    }

    /**
     * Shortcut to making a stats request.
     *
     * @param listener The callback when the stats are received
     */
    public static void getStats(StatsListener listener){
        new AsyncStatsTask(listener).execute();
    }

    @Override
    protected Response doInBackground(Void... params) {
        Log.i(TAG, "Getting the stats response...");
        try {
            Socket clientSocket = new Socket(API_HOST, API_PORT);

            try {

                DataOutputStream outToServer = new DataOutputStream(clientSocket.getOutputStream());
                // The request is a bare request line with no Host header, followed by the blank
                // line that ends the headers.
                outToServer.writeBytes(String.format("GET %s HTTP/1.1\r\n\r\n", STATS_API));
                outToServer.flush();
                BufferedReader inFromServer = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));

                // Discards the status line; the status code is never checked, so an error reply is
                // parsed like a normal one.
                String response = inFromServer.readLine();
                // The body length from Content-Length; it stays 0 if
                // that header is absent, giving an empty body.
                int contentLength = 0;
                while ((response = inFromServer.readLine()) != null) {
                    String strings[] = response.split(":");

                    if (strings[0].trim().equals("Content-Length")) {
                        contentLength = Integer.parseInt(strings[1].trim());
                    }
                    // A blank line marks the end of the headers, so the reader is left positioned
                    // at the first body character.
                    if(response.trim().length() == 0){
                        break;
                    }
                }

                char[] responseData = new char[contentLength];
                // A single read may return fewer characters than requested; unread slots stay as
                // NUL characters. Content-Length counts bytes while this counts chars, so they
                // match only for single-byte text.
                inFromServer.read(responseData);

                response = new String(responseData);

                // Malformed JSON throws here and is caught below, so the listener is not called.
                return new Response(response);
            } finally {
                clientSocket.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "A problem getting the stats from the proxy", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Response result) {
        // Handle the response
        if(listener != null && result != null) {
            // Runs on the UI thread after doInBackground; a null result (any failure) is silently
            // dropped.
            listener.handle(result.stats);
        }
    }
}
