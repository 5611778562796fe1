/*
 * Keeps the user's bookmarks in a grid adapter and runs the popups that list, add, open and delete
 * them. The constructor loads the stored bookmarks through the base adapter, seeds a default set
 * when none were found, and then saves. onClick chooses by view id: the bookmark button opens a
 * grid popup bound to this adapter, the add button opens a reused form filled in from the focused
 * web view, and the form's save and dismiss buttons end it. Each add or remove is followed by
 * saveBookmarks so the stored list follows the adapter, and getBitmapFromView makes the thumbnail
 * for a new bookmark.
 */
package com.weltadex.dash.web;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.weltadex.dash.DashNetApplication;
import com.weltadex.dash.R;
import com.weltadex.dash.actclient.ActAPI;

public class BookmarkManager extends BookmarkGridViewAdapter implements View.OnClickListener {
    private static final String TAG = "BookmarkManager";
    /**
     * Cast from the constructor's activity; gives access to the focused web view, the URL field,
     * the nav bar and openURL.
     */
    private MultiBrowserActivity mainActivity;
    /**
     * Created on the first add-bookmark click and reused afterwards; the save and dismiss branches
     * expect it to exist already.
     */
    private PopupWindow addBookmarkWindow = null;
    private View addBookmarkView;

    /**
     * Point into the reused add form; bookmark_bitmap holds the thumbnail captured when the form
     * was last opened, and Save places it in the new Bookmark.
     */
    private EditText bookmark_name = null;
    private EditText bookmark_URL = null;
    private ImageView bookmark_thumbnail = null;
    private Bitmap bookmark_bitmap = null;

    /**
     * Any activity other than a MultiBrowserActivity makes the cast throw ClassCastException. init
     * runs after super, so the base adapter is ready to load into.
     */
    public BookmarkManager(Activity activity) {
        super(activity);
        mainActivity = (MultiBrowserActivity) activity;

        init();
    }

    private void init() {

        loadBookmarks();
        // Defaults are seeded whenever nothing was loaded, so a list the user emptied is filled
        // again the next time a manager is built.
        if (getCount() == 0) {
            // The first default points at the control-plane address joined with a path suffix
            // taken from a string resource.
            addBookmark("Vendor Dashboard", new Bookmark(ActAPI.actGetControlPlane() + "/" + DashNetApplication.getInstance().getString(R.string.dashboard_url_suffix), "Vendor Dashboard", null));
            addBookmark("BBC", new Bookmark("http://www.bbc.co.uk/news", "BBC", null));
            addBookmark("CNN", new Bookmark("http://www.cnn.com", "CNN", null));
            addBookmark("MSNBC", new Bookmark("http://www.msnbc.com", "MSNBC", null));
            addBookmark("Aljazeera", new Bookmark("http://www.aljazeera.com", "Aljazeera", null));
            addBookmark("GMail", new Bookmark("https://www.gmail.com", "GMail", null));
            addBookmark("Vendor", new Bookmark("http://www.vendor.example", "Vendor", null));
            addBookmark("Long Press Bookmark To Delete", new Bookmark("about:blank", "Long Press Bookmark To Delete", null));
        } else {
            Log.d(TAG, "Found bookmarks " + Integer.toString(getCount()));
        }
        // Saves once more after seeding or loading; only this call checks the result and logs a
        // failure.
        if (!saveBookmarks()) {
            Log.e("BookMarkManger", "saveBookmarks failed");
        }
    }
    /**
     * Appends to the adapter and persists the whole list at once.
     */
    public void addBookmark(String key, Bookmark value) {
        addItem(value);
        saveBookmarks();
    }
    /**
     * Removal goes by label text, which the delete button reads back from the popup.
     */
    public void rmBookmark(String name) {
        Log.e(TAG, "rmBookmark " + name);
        rmItemByName(name);
        saveBookmarks();
    }
    public void onClick(View v) {
        Log.e(TAG, "onClick " + v);
 // Show the bookmark grid popup
 		if (v.getId() == R.id.bookmarkButton) {
            // The grid is inflated fresh on each click, while this object stays its adapter, so
            // every popup shows the same live list.
            LayoutInflater layoutInflater = (LayoutInflater) mainActivity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final GridView bookmarksgridview = (GridView) layoutInflater.inflate(R.layout.bookmark_gridview, null);
            bookmarksgridview.setAdapter(this);
           
            bookmarksgridview.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // The focusable flag (true) lets the full-screen popup take key input, such as back,
            // while it is shown.
            final PopupWindow bookmarkPopupWindow = new PopupWindow(bookmarksgridview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

            // A tap closes the grid before the URL opens in the activity, then saves the list.
            bookmarksgridview.setOnItemClickListener(new OnItemClickListener() {
                public void onItemClick(AdapterView<?> arg0, View view, int position,
                        long id) {
                    Log.e(TAG, "onItemClick " + position + " " + bookmarksgridview.getItemAtPosition(position));
 
                    String url = ((Bookmark)bookmarksgridview.getItemAtPosition(position)).url;
                    bookmarkPopupWindow.dismiss();
                    mainActivity.openURL(url);
                    ((BookmarkGridViewAdapter)bookmarksgridview.getAdapter()).addItem((Bookmark)bookmarksgridview.getItemAtPosition(position));
                    saveBookmarks();
 
                }
            });
            // A long press opens a small popup with the item's label and URL plus open and delete
            // buttons, and closes the grid. Returning true consumes the press, so the tap listener
            // does not fire as well.
            bookmarksgridview.setOnItemLongClickListener(new OnItemLongClickListener() {
              @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position,
                                    long arg3) {
                    Log.d(TAG, "onItemLongClick " + position + " " + bookmarksgridview.getItemAtPosition(position));
                    LayoutInflater layoutInflater = (LayoutInflater) mainActivity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View popupView = layoutInflater.inflate(R.layout.remove_bookmark, null);  
                    final PopupWindow popupWindow;  

                    popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);  

                    // These two are null-checked, so the text is filled only when the layout has
                    // them.
                    TextView rm_bookmark_URL = (TextView)popupView.findViewById(R.id.rm_bookmark_URL);  
                    TextView rm_bookmark_name = (TextView)popupView.findViewById(R.id.rm_bookmark_name);  
                    if (rm_bookmark_name != null)
                    	rm_bookmark_name.setText(((Bookmark)bookmarksgridview.getItemAtPosition(position)).label);
                    if (rm_bookmark_URL != null)
                    	rm_bookmark_URL.setText(((Bookmark)bookmarksgridview.getItemAtPosition(position)).url);

                    Button btnOpen = (Button) popupView.findViewById(R.id.open);            
                    // Open closes the small popup and the grid, then loads the URL of the pressed
                    // position.
                    btnOpen.setOnClickListener(new Button.OnClickListener(){

                      @Override
                      public void onClick(View v) {
                        popupWindow.dismiss();
                        String url = ((Bookmark)bookmarksgridview.getItemAtPosition(position)).url;
                        bookmarkPopupWindow.dismiss();
                        mainActivity.openURL(url);
                      }

                    });

                    Button btnDelete = (Button) popupView.findViewById(R.id.delete);            
                    btnDelete.setOnClickListener(new Button.OnClickListener(){

                      @Override
                      public void onClick(View v) {
                        // Reads the label back from the popup's own text views through the root
                        // view, so the entry removed matches the text shown.
                        View vt = v.getRootView();
                        TextView bookmark_name = (TextView)vt.findViewById(R.id.rm_bookmark_name);  
                        TextView bookmark_URL = (TextView)vt.findViewById(R.id.rm_bookmark_URL);  
                        if (bookmark_name != null && bookmark_URL != null) {
                            CharSequence name = bookmark_name.getText();
                            CharSequence URL = bookmark_URL.getText();
                            // Only the label is used for removal; the URL is just logged.
                            rmBookmark(name.toString());
                            Log.d(TAG, "Delete Button onClick " + name.toString() + " " + URL.toString());
                        }
                        popupWindow.dismiss();
                      }

                    });

                    // Anchored to the add-bookmark button and shifted 50 px right, the same place
                    // the add form uses.
                    popupWindow.showAsDropDown(mainActivity.findViewById(R.id.addBookmarkButton), 50, 0);
                    bookmarkPopupWindow.dismiss();
                    return true;
                }            
                }); 

            bookmarksgridview.setBackgroundColor(Color.WHITE); 
            bookmarksgridview.setFocusable(true);
            bookmarksgridview.setClickable(true);
            // Giving the popup a background drawable is what makes outside touches close it on
            // older platform versions.
            bookmarkPopupWindow.setBackgroundDrawable(new ColorDrawable());  
            bookmarkPopupWindow.setTouchable(true);
            bookmarkPopupWindow.setOutsideTouchable(true);
            // The grid drops down beneath the activity's nav bar.
            bookmarkPopupWindow.showAsDropDown(mainActivity.navBar);

        } else if (v.getId() == R.id.addBookmarkButton) {
            // The form is built once, and later clicks overwrite its fields with fresh values.
            if (addBookmarkWindow == null) {
		        LayoutInflater layoutInflater = (LayoutInflater) mainActivity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        addBookmarkView = layoutInflater.inflate(R.layout.add_bookmark, null);
                addBookmarkWindow = new PopupWindow(addBookmarkView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                bookmark_name = (EditText) addBookmarkView.findViewById(R.id.bookmark_name);
                bookmark_URL = (EditText) addBookmarkView.findViewById(R.id.bookmark_URL);
            }
            if (bookmark_name != null) {
                // The name prefers the page title and falls back to the URL field's text.
                if (mainActivity.viewInFocus.getTitle() != null )  {
                    bookmark_name.setText(mainActivity.viewInFocus.getTitle());
                } else {
                    bookmark_name.setText(mainActivity.urlField.getText());
                }
                bookmark_URL.setText(mainActivity.urlField.getText());
                // An empty URL field falls back to its hint text.
                if (bookmark_URL.getText() == null || bookmark_URL.getText().length() == 0)
                    bookmark_URL.setText(mainActivity.urlField.getHint());
            }
            bookmark_thumbnail = (ImageView)addBookmarkView.findViewById(R.id.thumbnail);
            // Aims for a 200-pixel-high thumbnail. A view with no size gives null, and then the
            // ImageView keeps its earlier image while bookmark_bitmap is null.
            bookmark_bitmap = getBitmapFromView(mainActivity.viewInFocus, 200);
            if (bookmark_bitmap != null) {
                bookmark_thumbnail.setImageBitmap(bookmark_bitmap);
            }
            Button btnDismiss = (Button) addBookmarkView.findViewById(R.id.dismiss);            
            // Both buttons report back to this onClick, which tells them apart by id.
            btnDismiss.setOnClickListener(this);
            Button btnSave = (Button) addBookmarkView.findViewById(R.id.save);            
            btnSave.setOnClickListener(this);
            addBookmarkWindow.showAsDropDown(mainActivity.findViewById(R.id.addBookmarkButton), 50, 0);
        } else if (v.getId() == R.id.save) {
            if (bookmark_name != null && bookmark_URL != null) {
                Editable name = bookmark_name.getText();
                Editable URL = bookmark_URL.getText();

                // The label serves as key and name, and the Bookmark also carries the captured
                // thumbnail.
                addBookmark(name.toString(), new Bookmark(URL.toString(), name.toString(), bookmark_bitmap));
                addBookmarkWindow.dismiss();
                Log.d(TAG, "Save Button onClick " + name.toString() + " " + URL.toString());
            }
        } else if (v.getId() == R.id.dismiss) {
            addBookmarkWindow.dismiss();
        }
    }
    /**
     * Renders the view and scales it down by an integer factor so the height is near bheight.
     * Example: 1000x600 with bheight 200 gives factor 3 and a 333x200 result; a 150-high view
     * gives factor 1 and keeps its size. Returns null when the view has no size.
     */
    public static Bitmap getBitmapFromView(View view, int bheight) {
        //Define a bitmap with the same size as the view
    	Bitmap returnedBitmap;
    	if (view.getHeight() <= 0 || view.getWidth() <= 0)
    		return null;
    	// Integer division, so the factor rounds down, as in the example above.
    	int scaleFactor = view.getHeight()/bheight;
    	// views shorter than the target height are kept at full size
    	if (scaleFactor < 1)
    		scaleFactor = 1;
    	// Dividing both sides by one factor keeps the aspect ratio, rounding each side down.
    	int nheight = view.getHeight()/scaleFactor;
    	int nwidth = view.getWidth()/scaleFactor;
    	// The capture is made at full size and only the returned copy is scaled; the filter flag
    	// false samples pixels without smoothing.
    	returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),Bitmap.Config.ARGB_8888);
        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        //Get the view's background
        Drawable bgDrawable =view.getBackground();
        if (bgDrawable!=null) 
            //has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        else 
            //does not have background drawable, then clear the canvas to transparent
            canvas.drawColor(Color.TRANSPARENT);
        // draw the view on the canvas
        view.draw(canvas);
        //return the bitmap
        return Bitmap.createScaledBitmap(returnedBitmap, nwidth, nheight, false);
    }
}
