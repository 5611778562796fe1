/*
 * Turns raw touch events on a CustomWebView into higher-level callbacks on a
 * CustomWebViewTouchEventListener. onTouch records where the first and second pointers went down
 * and moved, then on release picks the gesture. A multi-finger release becomes a LEFT or RIGHT
 * gesture, a one-finger vertical drag over MIN_DISTANCE becomes a swipe up or down, and a short
 * tap on a link can show a magnified clip of the page that opens the link when pressed. Each event
 * is also fed to a GestureDetector, which reports double taps as zoom events and opens an image
 * options popup on a long press over an image. The detector's long-press handler uses the webView
 * field, which onTouch sets from the touched view before feeding the detector.
 */
package com.weltadex.dash.web;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.weltadex.dash.DashNetApplication;
import com.weltadex.dash.R;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

public class CustomWebViewTouchManager implements OnTouchListener {

	private static final String TAG = "ActivitySwipeDetector";
	/**
	 * Coordinates of the first pointer. upX0 and upY0 are set only on ACTION_UP, just before
	 * twoFingerDirection reads upX0.
	 */
	private float downX0, downY0, upX0, upY0;
	/**
	 * Position of the second pointer, taken at pointer-down and updated by recordMove during
	 * moves.
	 */
	private float downX1 = (float) 0.0, downY1 = (float) 0.0, upX1 = (float) 0.0, upY1 = (float) 0.0;
	/**
	 * Set to 1 on ACTION_DOWN and raised on each ACTION_POINTER_DOWN but never lowered on pointer
	 * up, so any gesture that ever had two fingers counts as multi-finger on release.
	 */
	private int fingers = 0;
	/**
	 * Pixel threshold for both the vertical one-finger swipe and the horizontal two-finger
	 * direction.
	 */
	static final int MIN_DISTANCE = 100;

	private PointF mid = new PointF();
	int mode = NONE;
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	static final int SWIPE = 3;

	/**
	 * startDist is the pointer spacing when the second finger lands, and endDist is the last
	 * nonzero spacing seen during moves.
	 */
	double startDist;
	private double endDist;

	/**
	 * The magnifier popup and its button are built on the first magnify, then reused, with only
	 * the size, image and position changing.
	 */
	private PopupWindow popupWindow = null;
	private ImageButton popupButton = null;
	private PopupWindow imageOptionsPopup = null;
	private TextView image_url_view = null;
	private Button imageSaveButton = null;

	private CustomWebView webView = null;
	private String selectedURL = null;
	/**
	 * The magnifier clips a region 4 * magnifierSize wide by 2 * magnifierSize tall, which is 80
	 * by 40 pixels at 20, and shows it at double that size.
	 */
	private int magnifierSize = 20;
	Context mContext;

	private CustomWebViewTouchEventListener listener;
	private GestureDetector doubleTap;

	public CustomWebViewTouchManager(
			CustomWebViewTouchEventListener activity, Context context) {

		this.listener = activity;
		this.mContext = context;
		// onDoubleTap returns true, so the detector's onTouchEvent returns true for a double tap,
		// and onTouch then raises the zoom event.
		this.doubleTap = new GestureDetector(mContext,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onDoubleTap(MotionEvent e) {
						return true;
					}

					@Override
					public void onLongPress(MotionEvent e) {
						Log.e("ActivitySwipeDetector", "onLongPress");
						HitTestResult hr = webView.getHitTestResult();

						// Only the three image hit types open the popup, and for these getExtra
						// supplies the image URL shown and used below.
						if (hr != null
							&& (hr.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE
								|| hr.getType() == HitTestResult.IMAGE_TYPE
								|| hr.getType() == HitTestResult.IMAGE_ANCHOR_TYPE)) {
							Log.e("ActivitySwipeDetector", "SRC_IMAGE_ANCHOR_TYPE");

							// The popup and its button listeners are created once. Later long
							// presses only replace the URL text, which the save and copy actions
							// read back from image_url_view.
							if (imageOptionsPopup == null) {
								LayoutInflater layoutInflater = (LayoutInflater) webView
									.getContext().getSystemService(
										Context.LAYOUT_INFLATER_SERVICE);

								View popupView = layoutInflater
									.inflate(R.layout.image_options,
										null);

								imageOptionsPopup = new PopupWindow(popupView,
									LayoutParams.WRAP_CONTENT,
									LayoutParams.WRAP_CONTENT);
								imageOptionsPopup.setOutsideTouchable(true);
								imageOptionsPopup
									.setBackgroundDrawable(new ColorDrawable(
										Color.TRANSPARENT));
								imageSaveButton = (Button) popupView
									.findViewById(R.id.image_save);
								image_url_view = (TextView) popupView
									.findViewById(R.id.image_url);
								imageSaveButton
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											new GetImageAsyncTask()
												.execute("");
											imageOptionsPopup.dismiss();
										}
									});
								Button imageFullResButton = (Button) popupView
									.findViewById(R.id.image_view_full);
								imageFullResButton
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											new GetImageAsyncTask()
												.execute("FULL");
											imageOptionsPopup.dismiss();
										}
									});
								Button imageClipButton = (Button) popupView
									.findViewById(R.id.image_clip);
								imageClipButton
									.setOnClickListener(new OnClickListener() {
										@SuppressLint("NewApi")
										@Override
										public void onClick(View v) {
											// Before Honeycomb only the text-based
											// android.text.ClipboardManager exists, so newer
											// versions use ClipData with the URL as both label and
											// text.
											if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
												ClipboardManager clipboard = (ClipboardManager) DashNetApplication
													.getInstance()
													.getSystemService(
														Context.CLIPBOARD_SERVICE);
												clipboard
													.setText(image_url_view
														.getText());
											} else {
												android.content.ClipboardManager clipboard = (android.content.ClipboardManager) DashNetApplication
													.getInstance()
													.getSystemService(
														Context.CLIPBOARD_SERVICE);
												ClipData clip = ClipData
													.newPlainText(
														image_url_view
															.getText(),
														image_url_view
															.getText());
												clipboard.setPrimaryClip(clip);
											}
											imageOptionsPopup.dismiss();
										}
									});
							}
							image_url_view.setText(hr.getExtra());
							imageOptionsPopup.showAtLocation(webView,
								Gravity.CENTER, 0, 0);
						}
					}

				});

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean didConsumeEvent = false;

		if (v instanceof CustomWebView)
			webView = (CustomWebView) v;

		// With no listener, the event is neither recorded nor passed to the double-tap detector,
		// and it is not consumed.
		if (listener == null)
			return didConsumeEvent;

		final int action = event.getAction();

		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				Log.d(TAG, "MotionEvent.ACTION_DOWN " + event);
				listener.CustomWebViewFocusEvent((CustomWebView) v);
				downX0 = event.getX();
				downY0 = event.getY();
				fingers = 1;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				Log.d(TAG,
					"MotionEvent.ACTION_POINTER_DOWN "
						+ event.getActionIndex() + " "
						+ event.getPointerId(0) + " " + event);
				fingers++;
				Log.d(TAG, "isTwoFinger");
				// getX(1) and getY(1) always read the pointer at index 1, so a third finger does
				// not replace the second pointer's start position.
				startDist = spacing(event);
				Log.d(TAG, "oldDist=" + startDist);

				downX1 = event.getX(1);
				downY1 = event.getY(1);
				midPoint(mid, event);

				Log.d(TAG, "mode=ZOOM");
				break;

			case MotionEvent.ACTION_MOVE:
				// Two or more pointers: fingers is 1 after down and 2 after the first extra pointer.
				if (fingers > 1) {
					recordMove(event);
					double newdist = spacing(event);
					double olddist = endDist;
					double mult = newdist / olddist;
					// spacing returns 0 when there is no second pointer, so skipping zero keeps
					// the last real distance in endDist.
					if (newdist > 0.0) {
						endDist = newdist;
					}
				}
				break;

			case MotionEvent.ACTION_UP:
				Log.d(TAG, "MotionEvent.ACTION_UP");
				v.performClick();
				upX0 = event.getX();
				upY0 = event.getY();
				// Positive deltaY0 means the finger moved up. For example, going down at y=500 and
				// up at y=350 gives 150, which is over 100, so a swipe up is reported.
				float deltaX0 = downX0 - upX0;
				float deltaY0 = downY0 - upY0;

				// The same threshold as in ACTION_MOVE; two or more fingers always consume the
				// up event.
				if (fingers > 1) {
					didConsumeEvent = true;
					Gesture g = twoFingerDirection(event);
					listener.CustomWebViewTwoFingerEvent((CustomWebView) v, g);
				} else {
					if (Math.abs(deltaY0) > MIN_DISTANCE) {
						// Top to bottom
						if (deltaY0 < 0) {
							listener.CustomWebViewSwipeDownEvent((CustomWebView) v);
						}
						if (deltaY0 > 0) {
							listener.CustomWebViewSwipeUpEvent((CustomWebView) v);
						}
					} else {
						Log.i(TAG, "Swipe was only " + Math.abs(deltaX0)
							+ " long, need at least " + MIN_DISTANCE);

						// Only taps shorter than MIN_DISTANCE vertically reach this point, and the
						// magnifier runs only when the "magnify_links" preference is on.
						HitTestResult hr = ((WebView) v).getHitTestResult();

						if (hr != null
							&& DashNetApplication.prefs().getBoolean(
								"magnify_links", false)) {
							Log.e(TAG, "getExtra = "
								+ hr.getExtra() + "\t\t Type=" + hr.getType());

							selectedURL = hr.getExtra();

							// Only plain link anchors are magnified; selectedURL is stored for the
							// popup button to load.
							if (hr.getType() == HitTestResult.SRC_ANCHOR_TYPE) {
								v.buildDrawingCache(false);
								Bitmap bmp = v.getDrawingCache();
								if (bmp == null) {
									break;
								}
								Log.e(TAG,
									"event.getRawX() "
										+ event.getRawX()
										+ "\nevent.getRawy() "
										+ event.getRawY()
										+ "\nevent.getX() "
										+ event.getX()
										+ "\nevent.getY() "
										+ event.getY());

								// Clip a region around the touch point, kept inside the cached bitmap
								int startX = Math.max(0,
									Math.min((int) (event
										.getX() - (magnifierSize * 2)),
										bmp.getWidth()
											- (magnifierSize * 4)));
								int startY = Math.max(0,
									Math.min((int) (event
										.getY() - magnifierSize),
										bmp.getHeight()
											- magnifierSize
											* 2));

								int endX = Math
									.min(magnifierSize * 4,
										bmp.getWidth()
											- startX);
								int endY = Math.min(magnifierSize * 2,
									bmp.getHeight()
										- startY);
								if (bmp != null) {
									Bitmap bitmap = Bitmap.createBitmap(bmp,
										startX, startY, endX,
										endY);

									if (popupWindow == null) {
										// initialize a pop up window type
										LayoutInflater layoutInflater = (LayoutInflater) v
											.getContext().getSystemService(
												Context.LAYOUT_INFLATER_SERVICE);

										View popupView = layoutInflater
											.inflate(R.layout.popup_button,
												null);

										popupWindow = new PopupWindow(
											popupView);
										popupWindow
											.setOutsideTouchable(true);
										popupWindow
											.setBackgroundDrawable(new ColorDrawable(
												Color.TRANSPARENT));

										// Set up each button that is declared in
										// the popup
										popupButton = (ImageButton) popupView
											.findViewById(R.id.popup_image_button);
										popupButton
											.setAdjustViewBounds(true);
										popupButton
											.setScaleType(ScaleType.FIT_CENTER);
										popupButton
											.setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(
													View v) {
													if (webView != null
														&& selectedURL != null)
														webView
															.loadUrl(selectedURL);
													popupWindow.dismiss();
												}
											});
									}
									// Show the clipped region at twice its size
									popupWindow.setHeight(endY * 2);
									popupWindow.setWidth(endX * 2);
									popupButton
										.setImageBitmap(getRoundedCornerBitmap(
											bitmap, 20));

									// The popup is placed up and left of the raw screen touch
									// point by the clip's width and height, clamped so it never
									// starts off the top or left edge.
									popupWindow
										.showAtLocation(
											v,
											Gravity.TOP | Gravity.LEFT,
											Math.max(0,
												(int) (event
													.getRawX() - endX)),
											Math.max(0, (int) event
												.getRawY() - endY));

									// This releases the drawing cache built for this tap, so the
									// next magnify captures the current page.
									v.destroyDrawingCache();

									didConsumeEvent = true;
								}
							}
						}
					}
				}

				break;
		}

		// The detector gets every event, including those handled above, because it needs the full
		// down and up sequence to recognise double taps and long presses.
		if (doubleTap.onTouchEvent(event)) {
			Log.d(TAG, "doubletap");
			listener.CustomWebViewZoomEvent((CustomWebView) v);
		}

		return didConsumeEvent;
	}

	/* records the current position of the second finger */
	private void recordMove(MotionEvent event) {
		try {
			upX1 = event.getX(1);
			upY1 = event.getY(1);
		}
		catch (Exception e) {
			Log.e(TAG, "recordMove no second point");
		}
	}

	/**
	 * The direction depends only on how far the first pointer moved horizontally, defaulting to
	 * LEFT when it moved 100 pixels or less. For example, down at x=600 and up at x=400 gives 200,
	 * which is LEFT, while down at 100 and up at 300 gives -200, which is RIGHT.
	 */
	private Gesture twoFingerDirection(MotionEvent event) {

		Gesture dir = Gesture.LEFT;

		float deltaX0 = downX0 - upX0;
		double mult = endDist - startDist;

		if (Math.abs(deltaX0) > MIN_DISTANCE) {
			if (deltaX0 < 0) {
				Log.e(TAG, "RIGHT " + deltaX0);
				dir = Gesture.RIGHT;
			}
			else {
				Log.e(TAG, "LEFT " + deltaX0);
				dir = Gesture.LEFT;
			}
		}

		return dir;
	}

	/** Determine the space between the first two fingers */
	private double spacing(MotionEvent event) {
		double dist = 0.0;
		try {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			dist = Math.sqrt(x * x + y * y);
		}
		catch (Exception e) {
			Log.e(TAG, "spacing " + e.getMessage());
		}

		return dist;
	}

	/** Calculate the mid point of the first two fingers */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * The source is painted through a clamped BitmapShader into a rounded rectangle with corner
	 * radii of 10, so only pixels inside that shape are copied into the new bitmap of the same
	 * size and config.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float radius) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), bitmap.getConfig());
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(new BitmapShader(bitmap, TileMode.CLAMP, TileMode.CLAMP));
		canvas.drawRoundRect(
			new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), 10, 10,
			paint);

		return output;
	}

	/**
	 * Downloads the image whose URL is in image_url_view and inserts it into the device's
	 * MediaStore images, titled with the URL.
	 */
	private class GetImageAsyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			// A parameter containing "FULL" requests the unoptimised image; the save button passes
			// an empty string.
			boolean getFull = params[0].contains("FULL");

			try {
				URL url = new URL((String) image_url_view.getText());
				// Fetch through the local proxy
				Proxy proxy = new Proxy(Proxy.Type.HTTP,
					new InetSocketAddress("127.0.0.1", 20000));
				URLConnection urlConnection = url
					.openConnection(proxy);
				if (getFull) {
					// Request the image without optimization
					urlConnection.addRequestProperty(
						"-X-Image-Optimization-Level", "0");
					urlConnection.addRequestProperty("X-ProxyURLCache",
						"NoCheck");
				}
				Bitmap bitmap;
				try (InputStream in = urlConnection.getInputStream()) {
					bitmap = BitmapFactory.decodeStream(in);
				}

				// If the download or decode fails, an exception skips this insert, and the catch
				// below only prints it.
				MediaStore.Images.Media.insertImage(DashNetApplication
					.getInstance().getContentResolver(), bitmap, url.toString(),
					null);

			}
			catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// The popup is dismissed on the UI thread only when the listener is a
				// MultiBrowserActivity. An IllegalArgumentException clears the field, so the next
				// long press rebuilds the popup.
				if (listener instanceof MultiBrowserActivity) {
					((MultiBrowserActivity) listener)
						.runOnUiThread(new Runnable() {
							public void run() {
								imageOptionsPopup.dismiss();
							}
						});
				}
			}
			catch (IllegalArgumentException e) {
				imageOptionsPopup = null;
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}

	/**
	 * Callbacks from onTouch. Each one gets the touched view cast to CustomWebView, and focus is
	 * reported on every first-finger down.
	 */
	public interface CustomWebViewTouchEventListener {
		void CustomWebViewSwipeDownEvent(CustomWebView webView);

		void CustomWebViewSwipeUpEvent(CustomWebView webView);

		void CustomWebViewTwoFingerEvent(CustomWebView webView, Gesture gesture);

		void CustomWebViewZoomEvent(CustomWebView webView);

		void CustomWebViewFocusEvent(CustomWebView webView);
	}

}
