/*
 * Checks the log list's adapter. A bound row drops the brackets around the third field and colours
 * and bolds the first two fields. The filter narrows the shown lines to those that contain the
 * text, and empty text brings every line back.
 */
package com.fenrivel.base.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LogAdapterTest {

    @Test
    public void boundRowShowsTwoColouredFieldsThenTheThird() {
        // For "[12:00][UIActivity][page loaded]" the row reads "[12:00][UIActivity]page loaded".
        // The two colour spans, each in its own colour, cover exactly 12:00 and UIActivity, and
        // two bold spans go with them.
        LogAdapter adapter = new LogAdapter(new ArrayList<>(Arrays.asList("[12:00][UIActivity][page loaded]")));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        LogAdapter.LogViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, 0);

        TextView text = (TextView) holder.itemView;
        assertEquals("[12:00][UIActivity]page loaded", text.getText().toString());
        Spanned spanned = (Spanned) text.getText();
        ForegroundColorSpan[] colours = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class);
        assertEquals(2, colours.length);
        assertEquals(0xFFF4A31D, colours[0].getForegroundColor());
        assertEquals("12:00", spanned.subSequence(spanned.getSpanStart(colours[0]), spanned.getSpanEnd(colours[0])).toString());
        assertEquals(0xFF3CA05C, colours[1].getForegroundColor());
        assertEquals("UIActivity", spanned.subSequence(spanned.getSpanStart(colours[1]), spanned.getSpanEnd(colours[1])).toString());
        StyleSpan[] bold = spanned.getSpans(0, spanned.length(), StyleSpan.class);
        assertEquals(2, bold.length);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
    }

    @Test
    public void filterKeepsMatchingLinesAndEmptyTextBringsAllBack() throws Exception {
        LogAdapter adapter = new LogAdapter(new ArrayList<>(Arrays.asList(
                "[1][Store][bought]", "[2][Voice][joined]", "[3][Store][finished]")));

        // the filtering step, which runs off the UI thread, leaves the list the UI reads alone
        Method filtering = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        filtering.setAccessible(true);
        // Calling performFiltering directly runs only the computing step. The count stays 3
        // because the results are applied only when they are published on the main looper.
        filtering.invoke(adapter.getFilter(), "Store");
        assertEquals(3, adapter.getItemCount());

        // filter() works on Filter's own thread and publishes back to the main looper, so the
        // looper must idle before the count changes: two of the three lines hold Store.
        adapter.getFilter().filter("Store");
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("[1][Store][bought]", "[3][Store][finished]"), adapter.getFilteredLogs());
        assertEquals(2, adapter.getItemCount());

        // Empty text restores all three lines.
        adapter.getFilter().filter("");
        ShadowLooper.idleMainLooper();
        assertEquals(3, adapter.getItemCount());
        assertTrue(adapter.getFilteredLogs().contains("[2][Voice][joined]"));
    }
}
