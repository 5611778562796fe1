/*
 * Checks the bookmark grid and BookmarkManager, both through the main activity's buttons and
 * popups and by calling the manager directly. The bookmarks are checked in the serialized
 * List<Bookmark> that the manager keeps in the "bookmarks" file under the data directory. start
 * closes the dashboard so the browser bar, where the bookmark buttons are, is on screen. The tests
 * also check how the manager falls back to eight default bookmarks and how it scales page
 * thumbnails.
 */
package com.weltadex.dash.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.weltadex.AndroidRun;
import com.weltadex.dash.DashNetApplication;
import com.weltadex.dash.R;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dashnet.DashNetMainActivity;
import com.weltadex.stubs.controller.ControllerStandIn;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
    private MultiBrowserActivity activity;
    private File file;

    @Before
    public void start() throws Exception {
        file = new File(DashNetApplication.dataDir() + "/bookmarks");
        ControllerStandIn.start();
        ActAPI.setRegistered();
        activity = Robolectric.buildActivity(DashNetMainActivity.class).setup().get();
        // Waits until the web view exists and the dashboard's close button is shown, because
        // clicking the button earlier would do nothing.
        AndroidRun.until(() -> activity.viewInFocus != null && activity.findViewById(R.id.closeButtonDashboard).isShown(), 3000);
        click(R.id.closeButtonDashboard);
    }

    /**
     * Idles the looper for one second after the click so posted work, such as showing a popup, has
     * run before the next check.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * The latest popup the application showed, which is either the bookmark grid or the dialog
     * opened from it.
     */
    private PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private GridView openGrid() {
        click(R.id.bookmarkButton);
        return (GridView) popup().getContentView();
    }

    @SuppressWarnings("unchecked")
    private List<String> stored() throws Exception {
        List<String> labels = new ArrayList<String>();
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            for (Bookmark b : (List<Bookmark>) in.readObject()) {
                labels.add(b.label + " " + b.url);
            }
        }
        return labels;
    }

    /**
     * Finds a bookmark's position by its label and fails the test when the label is absent, so the
     * test does not rely on the order of the defaults.
     */
    private static int position(GridView grid, String label) {
        for (int i = 0; i < grid.getCount(); i++) {
            if (((Bookmark) grid.getItemAtPosition(i)).label.equals(label)) {
                return i;
            }
        }
        throw new AssertionError("no bookmark " + label);
    }

    @Test
    public void gridOpensAddsAndDeletesBookmarks() throws Exception {
        GridView grid = openGrid();
        // Tapping a bookmark loads its URL in the focused view and closes the grid.
        grid.performItemClick(null, position(grid, "Vendor"), 0);
        assertFalse(popup().isShowing());
        assertEquals("http://www.vendor.example", shadowOf(activity.viewInFocus).getLastLoadedUrl());
        click(R.id.addBookmarkButton);
        View add = popup().getContentView();
        ((EditText) add.findViewById(R.id.bookmark_name)).setText("News");
        ((EditText) add.findViewById(R.id.bookmark_URL)).setText("http://news.example/");
        add.findViewById(R.id.save).performClick();
        // The new bookmark is at index 0, so additions go to the front of the stored list.
        assertEquals("News http://news.example/", stored().get(0));

        grid = openGrid();
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position(grid, "CNN"), 0);
        popup().getContentView().findViewById(R.id.delete).performClick();
        assertFalse(stored().contains("CNN http://www.cnn.com"));
        // Eight defaults, plus News, minus CNN, leaves eight.
        assertEquals(8, stored().size());
    }

    @Test
    public void storedListIsKeptAndDefaultsComeBackWhenItIsEmptyOrUnreadable() throws Exception {
        assertEquals(8, stored().size());
        // The defaults include one that points at the local dashboard address.
        assertTrue(stored().contains("Vendor Dashboard http://127.0.0.1:18080/dashboard"));

        List<Bookmark> mine = new ArrayList<Bookmark>(Arrays.asList(new Bookmark("http://a.example", "A", null)));
        write(mine);
        BookmarkManager manager = new BookmarkManager(activity);
        assertEquals(1, manager.getCount());
        // The expected list below shows A gone once B is added with A's URL, and adding label B
        // again with a new URL leaves a single B at the front.
        manager.addBookmark("B", new Bookmark("http://a.example", "B", null));
        manager.addBookmark("C", new Bookmark("http://c.example", "C", null));
        manager.addBookmark("B", new Bookmark("http://b.example", "B", null));
        assertEquals(Arrays.asList("B http://b.example", "C http://c.example"), stored());
        manager.rmBookmark("C");
        assertEquals(Arrays.asList("B http://b.example"), stored());

        write(new ArrayList<Bookmark>());
        // An empty stored list brings the eight defaults back.
        assertEquals(8, new BookmarkManager(activity).getCount());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not a list".getBytes());
        }
        // Bytes that are not a serialized object stream also bring back the defaults, and the next
        // assert shows they are written back to the file.
        assertEquals(8, new BookmarkManager(activity).getCount());
        assertEquals(8, stored().size());
    }

    private void write(List<Bookmark> list) throws Exception {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(list);
        }
    }

    // A row recycled from a bookmark with a thumbnail shows the default image for one without.
    @Test
    public void recycledRowShowsTheDefaultThumbnailForABookmarkWithoutOne() {
        BookmarkManager manager = new BookmarkManager(activity);
        // P is added at the front, so position 0 has a thumbnail and position 1, a default
        // bookmark, has none.
        manager.addBookmark("P", new Bookmark("http://p.example", "P", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        GridView grid = new GridView(activity);
        // The row built for position 0 is passed back as convertView for position 1, as a
        // recycling grid would do.
        View row = manager.getView(1, manager.getView(0, null, grid), grid);
        ImageView thumbnail = (ImageView) row.findViewById(R.id.bookmark_item_thumbnail);
        // The reused row must show R.drawable.bookmark rather than P's bitmap.
        assertEquals(R.drawable.bookmark, shadowOf(thumbnail.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void thumbnailIsScaledToAboutTheTargetHeight() {
        View view = new View(activity);
        view.layout(0, 0, 1000, 600);
        // Scaling 1000×600 to a height of 200 gives a factor of 1/3, so the width is 1000/3,
        // truncated to 333.
        Bitmap bitmap = BookmarkManager.getBitmapFromView(view, 200);
        assertEquals(333, bitmap.getWidth());
        assertEquals(200, bitmap.getHeight());
        view.layout(0, 0, 300, 150);
        // A 300×150 view, already below the target height, keeps its width of 300, so thumbnails
        // are not scaled up.
        assertEquals(300, BookmarkManager.getBitmapFromView(view, 200).getWidth());
        view.layout(0, 0, 0, 0);
        // A view with no size gives null rather than a bitmap.
        assertNull(BookmarkManager.getBitmapFromView(view, 200));
    }
}
