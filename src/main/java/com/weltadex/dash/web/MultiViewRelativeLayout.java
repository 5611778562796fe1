/*
 * Arranges up to six CustomWebView children in a grid of half- or third-sized cells that depends
 * on how many there are. The cells are tied together with RelativeLayout rules. onMeasure records
 * the full size, and addWebView and rmWebView rebuild every child's layout params through
 * computeLayout. Those params use RIGHT_OF and BELOW rules against child ids, which resetIDs keeps
 * numbered 1..n in child order. zoom hides the other cells and stretches one view to the full
 * size, keeping its old params and position so a later zoom(false) can restore them. Each view's
 * URL can also be saved to and read back from SharedPreferences.
 */
package com.weltadex.dash.web;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.weltadex.dash.DashNetApplication;

public class MultiViewRelativeLayout extends RelativeLayout {

    private static final String TAG = "MultiViewRelativeLayout";

    /**
     * Set in onMeasure from the measure spec sizes and read by computeLayout and zoom; both stay 0
     * until the first measure pass.
     */
    private int width;
    private int height;

    /**
     * Counter raised by addWebView and lowered by rmWebView; numWebViews resets it to the real
     * child count when the two differ.
     */
    private int webViews = 0;


    /**
     * Zoom state captured by zoom(true) and used by zoom(false); a null saved layout means no view
     * is currently zoomed.
     */
    private RelativeLayout.LayoutParams oldLayoutZoomedView;
    private CustomWebView currentlyZoomedWebView;
    private float oldX;
    private float oldY;

    private WebRelativeLayoutEventListener listener = null;



    /**
     * Called from onLayout each time the layout's bounds change, giving the owner a point where
     * width and height are known.
     */
    public interface WebRelativeLayoutEventListener {
        public void WebRelativeLayoutReadyForNewWebViews();
    }

    public void setWebRelativeLayoutEventListener(WebRelativeLayoutEventListener l) {
        listener = l;
    }


    public MultiViewRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A freshly constructed ViewGroup normally has no children yet, so this only logs.
        if (this.getChildCount() > 0) {
            Log.e(TAG, "Childcount at inti?");
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d(TAG, "on attached");
        try {
            // Every attach starts with no children, so any views added before attaching are
            // dropped and must be re-added, for example from the listener.
            removeAllViews();
        } catch (Exception e) {
            Log.e(TAG, "this.removeAllViews() Exception " + e.getMessage());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        Log.d(TAG,
                "onMeasure view size is " + String.format("%d x %d %d x %d", parentWidth, parentHeight, this.getMeasuredWidth(), this.getMeasuredHeight()));
        // The full spec size is taken whatever super measured. An AT_MOST 1080 spec gives 1080
        // even if the content is smaller.
        this.setMeasuredDimension(parentWidth, parentHeight);
        width = parentWidth;
        height = parentHeight;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d(TAG, "onSizeChanged " + String.format(" old %d x %d new %d %d ", oldw, oldh, w, h));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        Log.d(TAG, "onLayout " + changed + " " + l + " " + t + " " + r + " " + b);

        // Non-short-circuit & on two booleans; both sides are evaluated, and the listener is
        // called only when both are true.
        if (changed & listener != null) {
          listener.WebRelativeLayoutReadyForNewWebViews();
        }
    }


    /**
     * Clears the isProxied flag on every CustomWebView child; children of other types are skipped.
     */
    public void resetAllProxies() {
        Log.i(TAG, "resetAllProxies " + this.getChildCount());
        for (int i = 0; i <  this.getChildCount(); i++) {
            if (this.getChildAt(i) instanceof CustomWebView) {
                ((CustomWebView)this.getChildAt(i)).isProxied = false;
            }
        }
    }

    public int numWebViews() {
        Log.i(TAG, "numWebViews " + this.getChildCount());
        // A mismatch is logged, and the counter is rebuilt from the children.
        if (webViews != this.getChildCount()) {
            Log.e(TAG, "numWVs " + webViews + " getChildCount " + this.getChildCount());
            // resetIDs runs first because it drops non-web-view children, so the count taken next
            // covers only the remaining children.
            resetIDs();
            webViews = this.getChildCount();
        }
        return webViews;
    }

    public int webViewIndex(CustomWebView wv) {
        // Zero-based child index, or -1 when wv is not a child of this layout.
        return this.indexOfChild(wv);
    }

    public CustomWebView webViewAtIndex(int index) {
        return (CustomWebView)this.getChildAt(index);
    }


    public CustomWebView addWebView(CustomWebView.CustomWebViewEventListener listener) {
        // add the webview as a child, then recalculate the layout

        CustomWebView wv;

        // With six children, null is returned and nothing is added.
        if (this.getChildCount() == 6)
            return null; // no more than 6 webviews sorry

        wv = new CustomWebView(this.getContext(), listener);
        Log.d("WebView", "Created webview is " + wv.toString() + " childCount " + this.getChildCount() + " width " + width + " height " + height);

        this.addView(wv);
        // The id is set after addView, so it equals the new child count. The third view gets id 3,
        // matching the ids the RIGHT_OF and BELOW rules in computeLayout refer to.
        wv.setId(this.getChildCount());
        webViews++;
        // Every child's params are rebuilt for the new count; requestLayout then makes the parent
        // apply them.
        computeLayout();
        requestLayout(); // redo layout

        Log.d("MultiWebRelativeLayout", "Layout " + String.valueOf(this.getChildAt(this.getChildCount() - 1).getLayoutParams()));
        return wv;
    }


    public void rmWebView(CustomWebView wv) {
        // remove the webview, then recalculate the layout
        if (this.getChildCount() == 1) {
            return;  // we need at least one
        }
        Log.d("WebView", "Removed webview is " + wv.toString() + " childCount " + this.getChildCount() + " width " + width + " height " + height);
        webViews--;
        // Scripts are stopped and the page blanked while the view is still attached, then it is
        // detached and only after that destroyed.
        wv.getSettings().setJavaScriptEnabled(false);
        wv.loadUrl("about:blank");
        this.removeView(wv);
        wv.destroy();
        // Renumbering closes gaps: removing id 2 of ids 1,2,3 leaves 1,3, which becomes 1,2, so
        // the rules computeLayout writes still point at real children.
        resetIDs();
        computeLayout();
        requestLayout(); // redo layout
    }

    public void computeLayout() {
        RelativeLayout.LayoutParams layoutView1;
        RelativeLayout.LayoutParams layoutView2;
        RelativeLayout.LayoutParams layoutView3;
        RelativeLayout.LayoutParams layoutView4;
        RelativeLayout.LayoutParams layoutView5;
        RelativeLayout.LayoutParams layoutView6;
        int index;
        Log.d("MultiViewRelativeLayout", "computeLayout " + this.getChildCount() + webViews);

        index = 0;
        // Each case relies on the ids being 1..n in child order, since the rules name ids, not
        // indexes.
        switch (this.getChildCount()) {
            case 0:
                break; // this should never happen
            case 1: {
                layoutView1 = new RelativeLayout.LayoutParams(width, height);
                this.getChildAt(index++).setLayoutParams(layoutView1);
                break;
            }

            case 2: {
                // With 1200 x 800, each child is 600 x 800, and the second is placed right of id
                // 1.
                this.getChildAt(index++).setLayoutParams(new RelativeLayout.LayoutParams(width / 2, height));
                layoutView2 = new RelativeLayout.LayoutParams(width / 2, height);
                layoutView2.addRule(RelativeLayout.RIGHT_OF, 1);
                this.getChildAt(index++).setLayoutParams(layoutView2);
                break;
            }

            // An empty block with no break, so three children fall through to the four-child code
            // and share its first two cells.
            case 3: {
            }

            case 4: {
                // Left column of two stacked cells: with 1200 x 800, each is 600 x 400, and the
                // second is placed below id 1.
                this.getChildAt(index++).setLayoutParams(new RelativeLayout.LayoutParams(width / 2, height / 2));
                layoutView2 = new RelativeLayout.LayoutParams(width / 2, height / 2);
                layoutView2.addRule(RelativeLayout.BELOW, 1);
                this.getChildAt(index++).setLayoutParams(layoutView2);

                if (this.getChildCount() == 3) {
                    // With three children, the third fills the whole right column at 600 x 800.
                    layoutView3 = new RelativeLayout.LayoutParams(width / 2, height);
                    layoutView3.addRule(RelativeLayout.RIGHT_OF, 1);
                    this.getChildAt(index++).setLayoutParams(layoutView3);

                } else {
                    layoutView3 = new RelativeLayout.LayoutParams(width / 2, height / 2);
                    layoutView3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    layoutView3.addRule(RelativeLayout.RIGHT_OF, 1);
                    this.getChildAt(index++).setLayoutParams(layoutView3);

                    layoutView4 = new RelativeLayout.LayoutParams(width / 2, height / 2);
                    layoutView4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutView4.addRule(RelativeLayout.RIGHT_OF, 2);
                    this.getChildAt(index++).setLayoutParams(layoutView4);
                }

                break;
            }

            // Five children fall through to the six-child code in the same way.
            case 5: {
            }
            case 6: {
                // Three columns of half-height cells: 1200 x 800 gives 400 x 400 cells. Integer
                // division means a width of 1001 gives 333-wide cells, leaving one column of
                // pixels unused.
                this.getChildAt(index++).setLayoutParams(new RelativeLayout.LayoutParams(width / 3, height / 2));
                layoutView2 = new RelativeLayout.LayoutParams(width / 3, height / 2);
                layoutView2.addRule(RelativeLayout.BELOW, 1);
                this.getChildAt(index++).setLayoutParams(layoutView2);

                layoutView3 = new RelativeLayout.LayoutParams(width / 3, height / 2);
                layoutView3.addRule(RelativeLayout.RIGHT_OF, 1);
                this.getChildAt(index++).setLayoutParams(layoutView3);


                layoutView4 = new RelativeLayout.LayoutParams(width / 3, height / 2);
                // The fourth cell goes below id 3 and right of id 2, which puts it at the bottom
                // of the middle column.
                layoutView4.addRule(RelativeLayout.BELOW, 3);
                layoutView4.addRule(RelativeLayout.RIGHT_OF, 2);
                this.getChildAt(index++).setLayoutParams(layoutView4);
                if (this.getChildCount() == 5) {
                    // With five children, the fifth fills the whole right column at full height.
                    layoutView5 = new RelativeLayout.LayoutParams(width / 3, height);
                    layoutView5.addRule(RelativeLayout.RIGHT_OF, 3);
                    this.getChildAt(index++).setLayoutParams(layoutView5);
                } else {
                    layoutView5 = new RelativeLayout.LayoutParams(width / 3, height / 2);
                    layoutView5.addRule(RelativeLayout.RIGHT_OF, 3);
                    this.getChildAt(index++).setLayoutParams(layoutView5);

                    layoutView6 = new RelativeLayout.LayoutParams(width / 3, height / 2);
                    // The sixth cell sits under id 5 and right of id 4, which completes the bottom
                    // row.
                    layoutView6.addRule(RelativeLayout.BELOW, 5);
                    layoutView6.addRule(RelativeLayout.RIGHT_OF, 4);
                    this.getChildAt(index++).setLayoutParams(layoutView6);
                }
                break;
            }
            default: {
                break;
            }
        }

    }


    public void resetIDs() {
        // drop children that are not webviews and renumber the rest from 1
        for (int i = 0; i < this.getChildCount(); i++) {
            if (this.getChildAt(i) instanceof CustomWebView) {
                (this.getChildAt(i)).setId(i+1);
            } else {
                this.removeViewAt(i);
                i--;
            }
        }
    }

    public void setUserAgents(String newUserAgentString) {
        // Each child has its own try, so a failure on one view is logged and the loop goes on with
        // the rest.
        for (int i = 0; i < this.getChildCount(); i++) {
            try {
                if (this.getChildAt(i) instanceof CustomWebView) {
                    CustomWebView webView = (CustomWebView) this.getChildAt(i);
                    webView.getSettings().setUserAgentString(newUserAgentString);
                }
            }
            catch (Exception e) {
                Log.e(TAG, "setUserAgents Exception " + e.getMessage());
            }
        }
    }


    public CustomWebView nextWebView(CustomWebView wv) {
        int index = this.indexOfChild(wv);
        // Wraps around: with three children and wv at index 2, the index becomes 3, which equals
        // the count, so the first child is returned.
        index++;
        if (index == this.getChildCount())
            index = 0;
        // A non-web-view neighbour gives back wv itself. If wv is not a child, indexOfChild gives
        // -1, which steps to 0 and returns the first child.
        return (this.getChildAt(index) instanceof CustomWebView ? (CustomWebView) this.getChildAt(index) : wv);
    }

    public CustomWebView previousWebView(CustomWebView wv) {
        int index = this.indexOfChild(wv);
        index--;
        // From index 0, or from -1 for a view that is not a child, the index goes below zero and
        // wraps to the last child.
        if (index < 0)
            index = this.getChildCount() - 1;
        return (this.getChildAt(index) instanceof CustomWebView ? (CustomWebView) this.getChildAt(index) : wv);
    }

    public void goFullScreen(CustomWebView wv) {
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        // Both this layout and wv are resized to the root view's measured size. That size is 0 if
        // the root has not been measured yet.
        layoutParams.height = this.getRootView().getMeasuredHeight();
        layoutParams.width = this.getRootView().getMeasuredWidth();
        this.setLayoutParams(layoutParams);

        layoutParams = wv.getLayoutParams();
        layoutParams.height = this.getRootView().getMeasuredHeight();
        layoutParams.width = this.getRootView().getMeasuredWidth();
        wv.setLayoutParams(layoutParams);

        requestLayout();
        Log.d(TAG, "goFullScreen height " + layoutParams.height + " width " + layoutParams.width);
        wv.requestLayout();
    }



    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void zoom(boolean zoom, final CustomWebView viewToZoom) {
        Log.d(TAG,"zoom");

        // Every child's visibility is set first; the zoomed view is then made visible again below.
        for (int i = 0; i < this.getChildCount(); i++) {
            if (zoom) {
                this.getChildAt(i).setVisibility(View.INVISIBLE);
            } else {
                this.getChildAt(i).setVisibility(View.VISIBLE);
            }
        }
        if (zoom) {
            currentlyZoomedWebView = viewToZoom;
            currentlyZoomedWebView.setVisibility(View.VISIBLE);
            // The existing params object is kept for restoring; the zoom assigns a new params
            // object, so this one keeps the old cell size.
            oldLayoutZoomedView = (RelativeLayout.LayoutParams) viewToZoom.getLayoutParams();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                oldX = viewToZoom.getLeft();
                oldY = viewToZoom.getTop();
            } else {
                oldX = viewToZoom.getLeft();
                oldY = viewToZoom.getTop();
            }
            // The larger of the two ratios is used. A 600 x 400 cell in 1200 x 800 gives 2 and 2,
            // so 2; a 400 x 800 full-height cell gives 3 and 1, so 3.
            float scaleY = (float) this.getMeasuredHeight() / viewToZoom.getMeasuredHeight();
            float scaleX = (float) this.getMeasuredWidth() / viewToZoom.getMeasuredWidth();
            float scaleXY = Math.max(scaleX, scaleY);
            Log.i(TAG, "zoom scaleXY " + scaleXY + " left " + viewToZoom.getLeft() + " getTop " + viewToZoom.getTop() + " oldX " + oldX );

            // The animation runs only on API level 11 or higher and when the "animations"
            // preference is true; it defaults to false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && DashNetApplication.prefs().getBoolean("animations", false)) {
                AnimationSet growSlide = new AnimationSet(true);
                Animation grow = new ScaleAnimation(1f,scaleXY,1f,scaleXY);
                // Moving by minus left and top brings the cell's corner to the layout's origin
                // while it grows.
                Animation slide = new TranslateAnimation(0f, -viewToZoom.getLeft(), 0f, -viewToZoom.getY());
                growSlide.addAnimation(grow);
                growSlide.addAnimation(slide);
                growSlide.setDuration(500);

                growSlide.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                            // The animation changes only how the view is drawn, so the real
                            // full-size params are set once it ends.
                            currentlyZoomedWebView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
                     }

                    public void onAnimationRepeat(Animation animation) {}
                    public void onAnimationStart(Animation animation) {}
                });

                viewToZoom.startAnimation(growSlide);
            } else {
                // Without animation, the full-size params are applied at once.
                currentlyZoomedWebView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
            }
        }
        else {
            if (oldLayoutZoomedView != null) {
                // The ratio goes back from the zoomed size to the saved cell size. 600 x 400 saved
                // against 1200 x 800 measured gives 0.5.
                float scaleY = (float)oldLayoutZoomedView.height / viewToZoom.getMeasuredHeight();
                float scaleX = (float)oldLayoutZoomedView.width / viewToZoom.getMeasuredWidth();
                float scaleXY = Math.max(scaleX, scaleY);




                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && DashNetApplication.prefs().getBoolean("animations", false)) {
                    AnimationSet growSlide = new AnimationSet(true);
                    Animation grow = new ScaleAnimation(1f,scaleXY,1f,scaleXY);
                    Animation slide = new TranslateAnimation(0f, oldX, 0f, oldY);
                    growSlide.addAnimation(grow);
                    growSlide.addAnimation(slide);
                    growSlide.setDuration(500);

                    growSlide.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationEnd(Animation animation) {
                            // The saved params are restored on currentlyZoomedWebView, not on the
                            // viewToZoom argument. The zoom state is then cleared so a repeated
                            // zoom(false) takes the else branch.
                            currentlyZoomedWebView.setLayoutParams(oldLayoutZoomedView);
                            currentlyZoomedWebView = null;
                            oldLayoutZoomedView = null;
                       }

                        public void onAnimationRepeat(Animation animation) {}
                        public void onAnimationStart(Animation animation) {}
                    });

                    viewToZoom.startAnimation(growSlide);
                } else {
                    currentlyZoomedWebView.setLayoutParams(oldLayoutZoomedView);
                    currentlyZoomedWebView = null;
                    oldLayoutZoomedView = null;
                }


            } else {
                // With no saved layout, only the visibility loop above takes effect.
                Log.e(TAG, "zoom can't zoom no old layout");
            }
        }
        requestLayout();
    }


    public boolean saveURLs(Context mContext) {
        String PREFS_NAME = "lastURLs";
        String PREF_ARRAY_NAME = "lastURLs";

        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Writes keys "lastURLs_size", then "lastURLs_0", "lastURLs_1" and so on in file
        // "lastURLs". The size is the full child count.
        editor.putInt(PREF_ARRAY_NAME + "_size", this.getChildCount());
        for(int i=0;i<this.getChildCount();i++) {
            if (this.getChildAt(i) instanceof CustomWebView) {
                // The stored value is the view's loadingURL field; the log line shows getUrl
                // instead.
                editor.putString(PREF_ARRAY_NAME + "_" + i, ((CustomWebView)this.getChildAt(i)).loadingURL);
                Log.d(TAG, "saveURLs " + ((CustomWebView)this.getChildAt(i)).getUrl());
            }
        }
        // commit writes synchronously and returns true only if the values were written.
        return editor.commit();
    }

    public String[] loadLastURLs(Context mContext){
        String PREFS_NAME = "lastURLs";
        String PREF_ARRAY_NAME = "lastURLs";

        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);

        // Returns no more URLs than the initial-web-views preference allows. A preference of "4"
        // with six saved gives four, and nothing saved gives an empty array. A non-numeric
        // preference makes parseInt throw NumberFormatException.
        int defaultNumberOfWebViews = Integer.parseInt(DashNetApplication.prefs().getString("pref_initial_webviews_key", "1"));
        int size = prefs.getInt(PREF_ARRAY_NAME + "_size", 0);
        size = Math.min(defaultNumberOfWebViews, size);
        String lastUrls[] = new String[size];
        for(int i=0;i<size;i++)
        {
            // A missing key gives null for that slot.
            lastUrls[i] = prefs.getString(PREF_ARRAY_NAME + "_" + i, null);
            Log.d(TAG, "loadLastURLs " + lastUrls[i]);
        }

        return lastUrls;
    }
}
