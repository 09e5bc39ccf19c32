/*
 * Fills the History store, either through addHistory or by saving items with chosen times, then
 * opens HistoryActivity to check order, the 100-row limit, opening a visit in MainActivity,
 * clearing, and pruning of visits older than seven days.
 */
package com.ralrelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralrelor.Driver;
import com.ralrelor.entity.History;
import com.valretro.R;
import com.valretro.juicer.view.JListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private static JListView openHistory() {
        Activity screen = Driver.launch(HistoryActivity.createIntent(Driver.app(), HistoryActivity.class));
        return screen.findViewById(R.id.list);
    }

    /**
     * Sets time directly so a visit can be dated in the past; the url is built from the title.
     */
    private static void add(String title, long time) {
        History item = new History();
        item.title = title;
        item.url = "https://" + title + ".example/";
        item.time = time;
        item.save();
    }

    /** The history screen lists visits newest first, opens one in a MainActivity tab, clears them. */
    @Test
    public void listOpenAndClearHistory() {
        History.addHistory("A", "https://a.example/");
        History.addHistory("B", "https://b.example/");
        JListView list = openHistory();
        assertEquals(2, list.getAdapter().getCount());
        TextView time = Driver.row(list, 0).findViewWithTag("text:time");
        // The time shows as two digits, "-", two digits, a space, then hh:mm.
        assertTrue(time.getText().toString().matches("\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertEquals("B", ((TextView) Driver.row(list, 0).findViewWithTag("text:title")).getText().toString());

        // Row 1 is A, the older visit, so MainActivity must load A's url.
        Driver.row(list, 1).performClick();
        Intent open = Driver.nextStartedActivity(1000);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        MainActivity main = Driver.launch(open);
        assertEquals("https://a.example/", ((WebView) main.findViewById(R.id.webview)).getUrl());

        Driver.click((Activity) list.getContext(), "clear");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, History.getHistory(100).size());
    }

    /** Newest first, at most 100 shown, and entries older than seven days are pruned after a read. */
    @Test
    public void newestFirstLimitAndSevenDayPrune() {
        long now = System.currentTimeMillis();
        add("old", now - 8 * DAY);
        add("week", now - 6 * DAY);
        // With "old" and "week" this makes 103 entries; the 101 at the same time are told apart by
        // insertion order.
        for (int i = 0; i < 101; i++) {
            add("n" + i, now);
        }
        JListView list = openHistory();
        // Only 100 rows are shown: n100 first down to n1, so n0 and the two older entries are cut.
        assertEquals(100, list.getAdapter().getCount());
        assertEquals("n100", list.getAdapter().getItem(0).getString("title"));
        assertEquals("n1", list.getAdapter().getItem(99).getString("title"));

        // Pruning happens after the read and not at once, so this polls for up to 10 s until 102
        // remain: 103 less the 8-day-old entry.
        long end = System.currentTimeMillis() + 10000;
        while (History.getHistory(200).size() != 102 && System.currentTimeMillis() < end) {
            Driver.idle(20);
        }
        assertEquals(102, History.getHistory(200).size());
        // The 6-day-old entry survives and sorts last at index 101.
        assertEquals("week", History.getHistory(200).get(101).title);
    }
}
