/*
 * Keeps an in-memory list of bookmarks with the most recent first, shows each as a cell with
 * thumbnail, name and URL, and stores the list as one Java-serialized ArrayList in a file named
 * bookmarks under the app's data directory. loadBookmarks fills that file from the
 * default_bookmarks asset when it is absent and then reads it; saveBookmarks writes the current
 * list back. Adding a bookmark drops older entries that share its label or URL.
 */
package com.weltadex.dash.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltadex.dash.DashNetApplication;
import com.weltadex.dash.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class BookmarkGridViewAdapter extends BaseAdapter {

	private static final String TAG = "BookmarkGridViewAdapter";
	private Context context;
    /**
     * loadBookmarks may replace this with null when reading fails, which is why several methods
     * test for null.
     */
    private ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark> ();
	
	public BookmarkGridViewAdapter(Context c) {
		context = c;
	}
	
	@Override
	public int getCount() {
		return bookmarks != null ?  bookmarks.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return bookmarks != null ? bookmarks.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so items are told apart only by position.
		return 0;
	}

	public void addItem(Bookmark item) {
		if (null == bookmarks) {
			bookmarks = new ArrayList<Bookmark>();
		}
		Iterator<Bookmark> iter = bookmarks.iterator();
		while (iter.hasNext()) {
			Bookmark bm = iter.next();
			// An entry goes if either its label or its URL matches: adding label A with URL u2 to
			// a list holding A/u1 and B/u2 removes both.
			if ((bm.label.compareTo(item.label) == 0) || (bm.url.compareTo(item.url) == 0)) {
				iter.remove();
			}
		}
		// Inserted at index 0, so the newest bookmark comes first.
		bookmarks.add(0, item);
	}
	
	public void rmItem(Bookmark item) {
		if (null != bookmarks) {
			// Bookmark does not override equals, so only this same instance is removed.
			bookmarks.remove(item);
		}
	}

	public void rmItemByName(String name) {
		Iterator<Bookmark> iter = bookmarks.iterator();
		while (iter.hasNext()) {
			Bookmark bm = iter.next();
			// Matches on label only; the iterator's remove keeps the loop valid while deleting.
			if (bm.label.compareTo(name) == 0) {
				iter.remove();
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView iview;
		TextView nview;
		TextView uview;
		View bookmark_view;
		Log.e(TAG, "convertView " + convertView + " parent " + parent);
		
		if (convertView == null) {
			// Inflated against parent without attaching, so the grid's layout parameters apply; a
			// recycled convertView is refilled instead.
			LayoutInflater inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
			bookmark_view = inflater.inflate(R.layout.bookmark_item, parent, false);
		} else {
			bookmark_view = convertView;
		}
		
		iview = (ImageView) bookmark_view.findViewById(R.id.bookmark_item_thumbnail);
		nview = (TextView) bookmark_view.findViewById(R.id.bookmark_item_name);
		uview = (TextView) bookmark_view.findViewById(R.id.bookmark_item_URL);
		Log.e(TAG, "iview " + iview + " nview " + nview + " uview " + uview);
		
		// Each view is optional in the layout and a missing one is skipped. The image is decoded
		// afresh on each bind, with a built-in drawable when there is none.
		if (null != iview) {
			Bitmap bitMap = bookmarks.get(position).getImage();
			if (null != bitMap) {
				iview.setImageBitmap(bitMap);
			} else {
				iview.setImageResource(R.drawable.bookmark);
			}
			iview.setClickable(false);
			iview.setFocusable(false);
		}
		
		if (null != nview) {
			nview.setText(bookmarks.get(position).label);
			nview.setClickable(false);
			nview.setFocusable(false);
		}
		
		if (null != uview) {
			uview.setText(bookmarks.get(position).url);
			uview.setClickable(false);
			uview.setFocusable(false);
		}
		
		// With the cell and its children neither clickable nor focusable, click and focus handling
		// stays with the grid.
		bookmark_view.setClickable(false);
		bookmark_view.setFocusable(false);
		
		return bookmark_view;
	}

	public boolean saveBookmarks() {
		return saveObject(bookmarks, "/bookmarks");
	}

	public boolean loadBookmarks() {
		File file = null;
		try {
			file = new File(DashNetApplication.dataDir()+"/bookmarks");
		} catch (Exception e) {
        	Log.e(TAG,"Exception opening bookmarks " + e.getMessage());
		}
		// The asset bytes are copied unchanged, so the asset must itself hold a serialized
		// ArrayList of Bookmark for the read below to succeed.
		if ( (null == file) || (!file.exists()) ) {
			InputStream is = null;
			FileOutputStream fos = null;
			try {
			    int size;
			    byte[] buffer;
			    is = DashNetApplication.getInstance().getAssets().open("default_bookmarks");
			    size = is.available();
			    buffer = new byte[size];
			    is.read(buffer);
			    is.close();
			    fos = new FileOutputStream(file);
			    fos.write(buffer);
			    fos.close();
			    Log.e(TAG, "Copied bookmarks from assets");
			  } catch (Exception e) {
				  Log.e(TAG, "loadBookMarks Exception " + e.getMessage());
				  try {
					  if (null != is)
						  is.close();
					  if (null != fos)
						  fos.close();
				  } catch (Exception ce) {
				  }
			  }
		}
		// loadObject gives null on any failure, which leaves the list null.
		bookmarks = (ArrayList<Bookmark>)loadObject(file);
		return true;
	}
	
	/**
	 * On any failure the file is deleted, so the next loadBookmarks copies the asset again.
	 */
	private Object loadObject(File file) {
		Object obj = null;
		FileInputStream f_in = null;
		try {
			f_in = new FileInputStream(file);
			ObjectInputStream obj_in = new ObjectInputStream(f_in);
			
			obj = obj_in.readObject();
			
			obj_in.close();
		} catch (Exception e) {
			Log.e(TAG,"Exception: loadObject " + e.getMessage());
			try {
				if (null != f_in)
					f_in.close();
			} catch (Exception ce) {
			}
			file.delete();
		}
		return obj;
	}
	
	/**
	 * name is appended to the data directory path, so it must start with a slash, as /bookmarks
	 * does; null arguments or any exception give false.
	 */
	public boolean saveObject(Object obj, String name) {
		if ( (null == obj) || (null == name) )
			return false;
		FileOutputStream f_out = null;
		try {
    		File file = new File(DashNetApplication.dataDir()+name);
    		
    		Log.e(TAG,"Saving "+file.getName());
    		file.getParentFile().mkdirs();
			f_out = new FileOutputStream(file);
			ObjectOutputStream obj_out = new ObjectOutputStream(f_out);

			obj_out.writeObject ( obj );
			
			obj_out.flush();
			obj_out.close();
			return true;
		} catch (Exception e) {
			Log.e(TAG,"Exception: saveObject " + e.getMessage());
			e.printStackTrace();
			try {
				if (null != f_out)
					f_out.close();
			} catch (Exception ce) {
			}
			return false;
		}
	}

}
