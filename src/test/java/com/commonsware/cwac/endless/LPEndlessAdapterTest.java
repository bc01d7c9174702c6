/*
 * Drives a paging adapter subclass whose cacheInBackground counts pages and whose appendCachedData
 * adds two rows per page. The test checks that a null pending row sits at the end while more pages
 * exist, and that requesting its view loads the next page. It also checks that loading stops after
 * a page reports no more, and that restartAppending with fromTop brings the pending row back at
 * position 0.
 */
package com.commonsware.cwac.endless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zendavex.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class LPEndlessAdapterTest {

    @Test
    public void asksForTheNextPageOnlyWhileMoreExists() {
        Application app = RuntimeEnvironment.getApplication();
        ArrayAdapter<String> rows = new ArrayAdapter<>(app, android.R.layout.simple_list_item_1, new ArrayList<>());
        // A one-element array so the anonymous adapter and the wait lambdas can both change and
        // read the page count.
        int[] pages = {0};
        LPEndlessAdapter adapter = new LPEndlessAdapter(app, rows, android.R.layout.simple_list_item_1) {
            private List<String> page;

            @Override
            protected boolean cacheInBackground() {
                pages[0]++;
                page = List.of("p" + pages[0] + "a", "p" + pages[0] + "b");
                // Pages 1 and 2 return true, and page 3 returns false, ending the pending row.
                return pages[0] < 3; // the third page is the last
            }

            @Override
            protected void appendCachedData() {
                rows.addAll(page);
            }
        };
        FrameLayout parent = new FrameLayout(app);
        for (int page = 1; page <= 3; page++) {
            // Before page n loads there are 2(n−1) rows plus the pending row: 1, 3, then 5.
            assertEquals(2 * page - 1, adapter.getCount()); // the rows and the pending row at the end
            assertNull(adapter.getItem(adapter.getCount() - 1));
            // Asking for the pending row's view is what starts the background load.
            adapter.getView(adapter.getCount() - 1, null, parent);
            int loaded = page;
            TestSupport.waitUntil(() -> pages[0] == loaded && rows.getCount() == 2 * loaded);
        }
        // Six rows and no pending row, since the third load answered false.
        assertEquals(6, adapter.getCount());
        adapter.getView(5, null, parent);
        // An always-true condition just idles the main looper once, letting any load started by
        // getView run before the count is checked.
        TestSupport.waitUntil(() -> true);
        assertEquals(3, pages[0]);

        // asked again (the chat does when the server tells of more), the pending row comes back, at
        // the top for the chat's older pages
        adapter.setFromTop(true);
        adapter.restartAppending();
        // Six rows plus the restored pending row.
        assertEquals(7, adapter.getCount());
        assertNull(adapter.getItem(0));
        assertEquals("p1a", adapter.getItem(1));
    }
}
