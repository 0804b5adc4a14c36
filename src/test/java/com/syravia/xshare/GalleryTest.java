/*
 * Checks the Gallery component's centring, scaling and drag handling on a view tree built in code.
 * build makes the LinearLayout strip the Gallery's first child and then adds pages through the
 * Gallery, and the tests read those pages back from the strip. dragged replays a touch sequence on
 * the Gallery and measures how far the strip's scrollX moved, so each assertion is a pixel count.
 */
package com.syravia.xshare;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.syravia.xshare.componets.Gallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The page strip of the self-make picker, built in code and set 100 px in from its parent's left. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private Gallery gallery;
    private LinearLayout strip;

    @Test
    public void theChosenPageIsCentredAndTheOthersShrinkWithDistance() {
        build(3);
        gallery.scrollToPositionNow(0);
        gallery.scrollToPositionNow(2);
        View page = strip.getChildAt(2);
        // Page 2's on-screen centre, its left edge minus the strip's scroll plus half its width,
        // must land at half the Gallery's width.
        assertEquals(gallery.getWidth() / 2, page.getLeft() - strip.getScrollX() + page.getWidth() / 2);
        assertEquals(1f, page.getScaleX(), 0.001f);
        // The pages not chosen are scaled down to 0.8.
        assertEquals(0.8f, strip.getChildAt(0).getScaleX(), 0.001f);
        assertEquals(0.8f, strip.getChildAt(1).getScaleX(), 0.001f);
    }

    @Test
    public void sidewaysDragsScrollUpToAHiddenPageAndSteepOnesAreLeftToThePages() {
        build(3);
        gallery.scrollToPositionNow(1);
        // A flat leftward drag of 120 px in total (490 → 370) moves the strip only 30 px.
        assertEquals(30, dragged(490, 100, 430, 100, 400, 100, 370, 100));
        build(3);
        gallery.scrollToPositionNow(0);
        // x moves 80 px while y moves 280 px, so the Gallery does not scroll and the move is left
        // to the pages.
        assertEquals(0, dragged(490, 100, 430, 300, 420, 340, 410, 380));
        build(3);
        // With page 2 hidden, the same flat drag that scrolled 30 px from page 1 now scrolls
        // nothing.
        gallery.setChildVisible(2, View.INVISIBLE);
        gallery.scrollToPositionNow(1);
        assertEquals(0, dragged(490, 100, 430, 100, 400, 100, 370, 100));
    }

    @Test
    public void aTouchAfterEveryPageIsRemovedDoesNothing() {
        build(2);
        // A drag with no pages left must neither throw nor scroll.
        strip.removeAllViews();
        TestSupport.idleFor(0);
        assertEquals(0, dragged(200, 100, 140, 100, 110, 100, 80, 100));
    }

    private void build(int pages) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        gallery = new Gallery(activity);
        strip = new LinearLayout(activity);
        gallery.addView(strip);
        for (int i = 0; i < pages; i++) {
            View page = new View(activity);
            // Each page is 300 px square inside a 400 px tall Gallery.
            page.setLayoutParams(new LinearLayout.LayoutParams(300, 300));
            gallery.addView(page);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 400);
        params.leftMargin = 100;
        FrameLayout root = new FrameLayout(activity);
        root.addView(gallery, params);
        activity.setContentView(root);
        // Runs the pending layout so widths and positions are set before the test reads them.
        TestSupport.idleFor(0);
    }

    /** Presses at the first point and moves through the rest; gives how far the pages scrolled. */
    private int dragged(int... xy) {
        int before = strip.getScrollX();
        long t = SystemClock.uptimeMillis();
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        // The remaining values are x, y pairs, each sent as one ACTION_MOVE.
        for (int i = 2; i < xy.length; i += 2) {
            gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        return strip.getScrollX() - before;
    }
}
