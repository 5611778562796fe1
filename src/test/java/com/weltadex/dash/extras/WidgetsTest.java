/*
 * Unit tests for three widget helpers: the kilobyte formatter, the text preference that fills its
 * summary, and a list view that sizes itself to its rows. Each runs on Robolectric's application
 * context without an activity.
 */
package com.weltadex.dash.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.text.ParsePosition;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void kbFormatLabelsKilobytesMegabytesAndGigabytes() {
        KBFormat format = new KBFormat();
        // Input is in kilobytes: below 1000 it stays KB, from 1000 it is divided by 1000 into MB,
        // from 1,000,000 into GB, and longs then get one decimal.
        assertEquals("999KB", format.format(999L));
        assertEquals("1.0 MB", format.format(1000L));
        assertEquals("2.5 MB", format.format(2500L));
        assertEquals("1.0 GB", format.format(1000000L));
        assertEquals("2.5 GB", format.format(2500000L));
        // Doubles keep their fraction below 1000 but round to whole units above: 1500.0 is 1.5 MB
        // shown as 2 MB, 3.2e6 is 3.2 GB shown as 3 GB.
        assertEquals("999.5KB", format.format(999.5));
        assertEquals("2 MB", format.format(1500.0));
        assertEquals("3 GB", format.format(3.2e6));
        // Parsing is not supported and gives null.
        assertNull(format.parse("1 MB", new ParsePosition(0)));
    }

    @Test
    public void summaryShowsTheTextAlsoAfterAnEdit() {
        EditTextPreferenceWithSummary pref = new EditTextPreferenceWithSummary(context);
        // The %s is replaced by the current text when the view is built.
        pref.setSummary("Current: %s");
        pref.setText("abc");
        pref.getView(null, new FrameLayout(context));
        assertEquals("Current: abc", pref.getSummary().toString());

        pref.getEditText().setText("xyz");
        // onDialogClosed is protected, so reflection calls it; true is the positive result that
        // takes the edit field's text.
        ReflectionHelpers.callInstanceMethod(pref, "onDialogClosed", ClassParameter.from(boolean.class, true));
        assertEquals("xyz", pref.getText());
        assertEquals("Current: xyz", pref.getSummary().toString());
    }

    @Test
    public void sizedListViewTakesTheWidestRowAndTheSumOfRowHeightsWhenUnconstrained() {
        SizedListView list = new SizedListView(context);
        list.setAdapter(new BaseAdapter() {
            private final int[][] sizes = {{100, 30}, {150, 20}, {80, 25}};

            @Override
            public int getCount() {
                return sizes.length;
            }

            @Override
            public Object getItem(int position) {
                return sizes[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = new View(context);
                row.setMinimumWidth(sizes[position][0]);
                row.setMinimumHeight(sizes[position][1]);
                return row;
            }
        });
        // Zero specs are UNSPECIFIED, so the list sizes to its rows: widest 150, heights 30 + 20 +
        // 25 = 75.
        list.measure(0, 0);
        assertEquals(150, list.getMeasuredWidth());
        assertEquals(75, list.getMeasuredHeight());

        // EXACTLY specs override the size of the content.
        list.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(40, MeasureSpec.EXACTLY));
        assertEquals(300, list.getMeasuredWidth());
        assertEquals(40, list.getMeasuredHeight());
    }
}
