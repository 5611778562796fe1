/*
 * Tests the URL autocomplete history under Robolectric. It checks which URLs the adapter's filter
 * shows for typed text, and what list is serialized to the URLHistory file in the app's data
 * directory. It covers a first start from the seed list and a start from a saved file.
 */
package com.weltadex.dash.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weltadex.AndroidRun;
import com.weltadex.dash.DashNetApplication;
import com.weltadex.dash.actclient.ActAPI;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class URLHistoryTest {
    private final String file = DashNetApplication.dataDir() + "/URLHistory";

    /**
     * Filtering runs asynchronously, so this waits up to 2000 ms on the looper for the completion
     * callback and then reads the adapter's items in order. The one-element array lets the lambda
     * set a flag, and a filter that never finishes fails the assertion.
     */
    private static List<String> complete(URLHistory history, String typed) throws Exception {
        boolean[] done = {false};
        history.getFilter().filter(typed, count -> done[0] = true);
        assertTrue(AndroidRun.until(() -> done[0], 2000));
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < history.getCount(); i++) {
            shown.add(history.getItem(i));
        }
        return shown;
    }

    /**
     * Reads back the single object serialized to the history file; the cast expects a List, the
     * same form the second test writes.
     */
    private List<?> saved() throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (List<?>) in.readObject();
        }
    }

    // Without a saved history the seed list is used and saved; typed text matches anywhere, case-sensitively.
    @Test
    public void seededHistoryCompletesAndSavesNewUrls() throws Exception {
        URLHistory history = URLHistory.getInstance();
        assertTrue(saved().contains(ActAPI.actGetControlPlane() + "/dashboard"));
        // Both seed entries contain "8008/api/", and they come back in their stored order, stats
        // before config.
        assertEquals(Arrays.asList("localhost:8008/api/stats", "localhost:8008/api/config"), complete(history, "8008/api/"));
        assertEquals(0, complete(history, "8008/API/").size());

        // Adding a URL also rewrites the file, as the next saved() shows, and the new entry is
        // then offered for a partial match.
        history.addUrlToHistory("http://news.sample-vendor.example/today");
        assertTrue(saved().contains("http://news.sample-vendor.example/today"));
        assertEquals(Arrays.asList("http://news.sample-vendor.example/today"), complete(history, "news.sample"));
        assertEquals(0, complete(history, null).size());
    }

    // A saved history is restored in place of the seed list.
    @Test
    public void savedHistoryIsRestored() throws Exception {
        // The file is written before getInstance, so the instance reads it. It uses the same
        // ObjectOutputStream form that saved() reads back: a one-entry ArrayList.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(new ArrayList<>(Arrays.asList("http://kept.sample-vendor.example/")));
        }
        URLHistory history = URLHistory.getInstance();
        assertEquals(Arrays.asList("http://kept.sample-vendor.example/"), complete(history, "http"));
        assertEquals(0, complete(history, "google.com").size());
    }
}
