/*
 * Tests that RangeSeekBar clamps its selected values to its bounds and keeps min no greater than
 * max, whether the values come from setters or from touch drags. A 1000x100 bar is laid out with
 * the range 18 to 79. The listener records each reported pair as "min-max", and the expected list
 * shows the setters reported nothing.
 */
package ru.zendavex.view;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

import com.wonder.dating.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RangeSeekBarTest {

    private static void touch(View v, int action, float x) {
        // The events are at y 10 with meta state 0. Each one is recycled once it has been
        // delivered.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, 10, 0);
        v.onTouchEvent(e);
        e.recycle();
    }

    @Test
    public void keepsMinAtMostMaxWithinItsBounds() {
        RangeSeekBar<Integer> bar = new RangeSeekBar<>(18, 79, RuntimeEnvironment.getApplication(),
                R.drawable.range_seekbar_thumb, R.drawable.range_seekbar_thumb);
        List<String> seen = new ArrayList<>();
        bar.setOnRangeSeekBarChangeListener((b, min, max) -> seen.add(min + "-" + max));
        bar.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 1000, 100);

        bar.setSelectedMinValue(5);    // below the bounds: 18
        bar.setSelectedMaxValue(200);  // above: 79
        // Dragging the max thumb to x 500 reports 18-49. At x -50, past the min thumb and the left
        // end, it stops at the min, 18.
        touch(bar, MotionEvent.ACTION_DOWN, 1000);    // the max thumb
        touch(bar, MotionEvent.ACTION_MOVE, 500);
        touch(bar, MotionEvent.ACTION_MOVE, -50);     // past the min thumb and the left end
        touch(bar, MotionEvent.ACTION_UP, -50);
        bar.setSelectedMinValue(60);   // above max: stays at max
        // With both thumbs at the left end, this drag moves the max thumb: it ends at 79 while the
        // min stays at 18.
        touch(bar, MotionEvent.ACTION_DOWN, 0);
        touch(bar, MotionEvent.ACTION_MOVE, 2000);
        touch(bar, MotionEvent.ACTION_UP, 2000);
        assertEquals(List.of("18-49", "18-18", "18-79"), seen);
    }
}
