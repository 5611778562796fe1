/*
 * A URL with an optional label and an image held as PNG bytes, so the whole object can go through
 * Java serialization; getImage decodes a new Bitmap on each call.
 */
package com.weltadex.dash.web;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

public class Bookmark implements Serializable {
	private static final long serialVersionUID = 2L;

	public Bookmark(String _url, Bitmap _image) {
		url = _url;
		setImage(_image);
	}
	
	public Bookmark(String _url, String _label, Bitmap _image) {
		label = _label;
		url = _url;
		setImage(_image);
	}
	
	public String label;
	public String url;
    private byte[] imageByteArray = null;
    
	public Bitmap getImage() {
		Bitmap result = null;
		if (null != imageByteArray) {
			result = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
		}
		return result;
    }
    
	/**
	 * A null image leaves any stored bytes as they are; PNG is lossless, so the quality of 100 has
	 * no effect.
	 */
	public void setImage(Bitmap image) {
		if (null != image) {
		    ByteArrayOutputStream stream = new ByteArrayOutputStream();
		    image.compress(Bitmap.CompressFormat.PNG, 100, stream);
	    	imageByteArray = stream.toByteArray();
		}
    }
}
