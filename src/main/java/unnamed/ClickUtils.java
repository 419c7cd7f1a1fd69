/*
 * Debounces clicks per view by storing the last accepted click time in a view tag. A click counts
 * as fast when it comes within 500 ms of the last accepted click, or within 1000 ms when the
 * device reports a monkey test run.
 */
package unnamed;

import android.app.ActivityManager;
import android.view.View;

public abstract class ClickUtils {

    public static boolean isFastClick(View v) {
        boolean isFastClick = false;
        if (ActivityManager.isUserAMonkey()) {
            isFastClick = isFastClickWithin(v, 1000);
        } else {
            isFastClick = isFastClickWithin(v, 500);
        }
        return isFastClick;
    }

    public static boolean isFastClickWithin(View v, long spaceTime) {
        long currentTime = System.currentTimeMillis();

        int last_click_time_camera = ViewIds.last_click_time_camera;
        Object tag = v.getTag(last_click_time_camera);
        // The first click on a view only records its time and is never fast.
        if (null == tag) {
            v.setTag(last_click_time_camera, currentTime);
            return false;
        }
        long lastClickTime = (Long) tag;
        long timeD = currentTime - lastClickTime;
        boolean fastClick = timeD < spaceTime;
        // Only slow clicks refresh the stored time, so a burst is measured from the last accepted
        // click. Example with a 500 ms window and clicks at 0, 300 and 600 ms: 300 is fast, and
        // 600 is not, so 600 becomes the new mark.
        if (!fastClick) {
            v.setTag(last_click_time_camera, currentTime);
        }
        return fastClick;
    }

}
