/*
 * Shows a speed popup over a bare view, builds it from system properties, prints each item with
 * its text colour, then clicks one item and reports whether the popup is still showing.
 */
package org.pelvolix.videoplayer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The popup as a video player uses it:
 * mvn -q test -Dtest=SpeedPopWindowExample -Ditems=0.5X,1.0X,2.0X -Dselected=1 -Dclick=2
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedPopWindowExample {

    @Test
    public void run() {
        // The items are split on commas with no trimming, so "0.5X, 1.0X" keeps the leading space
        // in " 1.0X".
        List<String> items = Arrays.asList(System.getProperty("items", "0.5X,1.0X,2.0X").split(","));
        int selected = Integer.parseInt(System.getProperty("selected", "1"));
        int click = Integer.parseInt(System.getProperty("click", "2"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View anchor = new View(activity);
        activity.setContentView(anchor);

        SpeedPopWindow popup = new SpeedPopWindow(activity, items, selected);
        popup.setOnItemListener(position -> System.out.println("Listener got position " + position));
        popup.showTop(anchor);

        // The content view holds one TextView per item, in the order of the list.
        ViewGroup list = (ViewGroup) popup.getContentView();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView item = (TextView) list.getChildAt(i);
            // %08X prints the ARGB colour as eight hex digits, so white shows as FFFFFFFF.
            System.out.printf("%d: %s #%08X%n", i, item.getText(), item.getCurrentTextColor());
        }
        System.out.println("Showing: " + popup.isShowing());
        // click must be below the item count, since getChildAt returns null out of range and
        // performClick then throws.
        list.getChildAt(click).performClick();
        System.out.println("Showing after the click: " + popup.isShowing());
    }
}
