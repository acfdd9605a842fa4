/*
 * Shows a three-item speed popup with the middle item selected and checks that it is visible. It
 * checks each item's text and colour, then checks that clicking an item passes its index to the
 * listener and closes the popup.
 */
package org.pelvolix.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeedPopWindowTest {

    @Test
    public void showsItemsMarksSelectedAndHandsClickOver() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View anchor = new View(activity);
        // The anchor is made the activity's content so showTop has an attached view to place the
        // popup against.
        activity.setContentView(anchor);

        List<String> items = Arrays.asList("0.5X", "1.0X", "2.0X");
        SpeedPopWindow popup = new SpeedPopWindow(activity, items, 1);
        // The -1 start value cannot be an item index, so reading 2 later proves the listener ran.
        AtomicInteger clicked = new AtomicInteger(-1);
        popup.setOnItemListener(clicked::set);
        popup.showTop(anchor);
        assertTrue(popup.isShowing());

        ViewGroup list = (ViewGroup) popup.getContentView();
        assertEquals(3, list.getChildCount());
        int main = activity.getResources().getColor(R.color.colorMain);
        for (int i = 0; i < 3; i++) {
            TextView item = (TextView) list.getChildAt(i);
            assertEquals(items.get(i), item.getText().toString());
            // Only the index given to the constructor, here 1, takes colorMain; every other item
            // is white.
            assertEquals(i == 1 ? main : Color.WHITE, item.getCurrentTextColor());
        }

        list.getChildAt(2).performClick();
        assertEquals(2, clicked.get());
        // After a click the popup is no longer showing.
        assertFalse(popup.isShowing());
    }
}
