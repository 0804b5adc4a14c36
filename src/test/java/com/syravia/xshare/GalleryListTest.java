/*
 * Drives the gallery list screen under Robolectric against a local PicstudioServer that is started
 * before each test and stopped after it. The tests cover paging, pull-to-refresh, deletes, opening
 * details and the editor, the update offer, and exit on a second back press. Each call to open
 * builds a fresh GalleryListActivity and reassigns the shared activity and list fields, so every
 * later helper acts on the newest screen. Helpers wait on the main looper until the list reaches
 * an expected count and the refresh spinner has stopped. row renders adapter views directly, so
 * rows that are not on screen can still be read.
 */
package com.syravia.xshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.syravia.app.AppData;
import com.syravia.stubs.PicstudioServer;
import com.syravia.xshare.activity.AboutActivity;
import com.syravia.xshare.activity.GalleryDetailsActivity;
import com.syravia.xshare.activity.GalleryListActivity;
import com.syravia.xshare.activity.HelpActivity;
import com.syravia.xshare.activity.PreviewGalleryActivity;
import com.syravia.xshare.activity.WelcomeActivity;
import com.syravia.xshare.model.Project;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.syravia.xshare.TestSupport.started;
import static com.syravia.xshare.TestSupport.tap;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryListTest {
    /**
     * Tests may stop this server and replace it with a new one, and tearDown stops whichever
     * server is current at the end.
     */
    private PicstudioServer server;
    private GalleryListActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // Set before every test; only updateCheckOffersANewerVersionOncePerProcess clears it,
        // which makes the list screen run its version check.
        AppData.hasCheckVersion = true;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void welcomeOpensTheWorksListAndFinishesUnlessLeftWithBack() {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Looper time has to pass before the welcome screen starts the list, so the 1500 ms covers
        // that delay.
        TestSupport.idleFor(1500);
        assertEquals(GalleryListActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // A back press before the delay ends means the same 1500 ms wait starts nothing.
        welcome.onBackPressed();
        TestSupport.idleFor(1500);
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void listPagesRefreshesAndRecovers() throws Exception {
        // Works are added as 作品1..作品25, and the list shows the newest first. The first page of 10
        // therefore runs from 作品25 at row 0 down to 作品16 (25 - 9) at row 9.
        fill(25);
        open(10);
        assertEquals("作品25", row(0, R.id.photoTitle));
        assertEquals("作品16", row(9, R.id.photoTitle));
        assertTrue(row(0, R.id.photoDateTime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        // Each scroll to the last row loads one more page, so the count goes 10 → 20 → 25, and row
        // 24 holds the oldest work.
        scrollToEnd(20);
        scrollToEnd(25);
        assertEquals("作品1", row(24, R.id.photoTitle));

        server.addWork("新作品");
        // A pull reloads from the first page, so the count drops back to 10 and the just-added
        // work heads the list.
        pull();
        TestSupport.waitFor(() -> list.getCount() == 10 && row(0, R.id.photoTitle).equals("新作品"));

        server.stop();
        // With the server down, reaching row 9 (the last loaded row) asks for the next page, which
        // fails with the retry toast.
        list.setSelection(9);
        TestSupport.waitFor(() -> "获取作品失败，请重试！".equals(ShadowToast.getTextOfLatestToast()));
        server = TestSupport.startServer();
        fill(25);
        list.setSelection(0);
        TestSupport.idleFor(100);
        scrollToEnd(20);
        synchronized (server) { // a pull while the next page is on its way waits for it, then starts over
            // Row 19 is the last of 20 loaded rows, so selecting it asks for the third page while
            // the pull is also under way.
            list.setSelection(19);
            TestSupport.idleFor(100);
            pull();
        }
        // The pull must win, leaving 10 rows. The next page then carries on from the fresh order,
        // so row 10 is 作品15 (25 - 10).
        TestSupport.waitFor(() -> list.getCount() == 10 && !refreshing());
        scrollToEnd(20);
        assertEquals("作品15", row(10, R.id.photoTitle));
    }

    @Test
    public void deleteAsksThenDeletesOrShowsTheServersError() throws Exception {
        fill(3);
        open(3);
        AlertDialog ask = delete();
        assertEquals("是否确定删除该作品?", shadowOf(ask).getMessage());
        // The neutral button dismisses the dialog without deleting anything, so the server still
        // has 3 works.
        ask.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(3, server.workCount());

        // The negative button is the one that carries out the delete. The first row (作品3) goes,
        // leaving 作品2 at the top.
        delete().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor(() -> list.getCount() == 2);
        assertEquals("[作品2, 作品1]", server.workNames().toString());
        assertEquals("作品2", row(0, R.id.photoTitle));

        server.stop();
        // The restarted server lacks the listed work, so the delete comes back with the server's
        // own message shown as a toast.
        server = TestSupport.startServer();
        delete().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor(() -> "作品不存在".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void workOpensItsDetailsAndItsEditor() throws Exception {
        // addWork returns the work's hash id, which the editor intent must carry.
        String hash = server.addWork("春游");
        open(1);
        list.getChildAt(0).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details screen is built from the captured intent, to show that the title reaches it.
        Activity shown = Robolectric.buildActivity(GalleryDetailsActivity.class, details).setup().get();
        assertEquals("春游", ((TextView) shown.findViewById(R.id.detailsTitle)).getText().toString());

        list.getChildAt(0).findViewById(R.id.btnUpdate).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewGalleryActivity.class.getName(), edit.getComponent().getClassName());
        // The editor receives the whole project as Gson JSON in the "data" extra.
        assertEquals(hash, new Gson().fromJson(edit.getStringExtra("data"), Project.class).getProject_hash_id());
    }

    @Test
    public void updateCheckOffersANewerVersionOncePerProcess() throws Exception {
        AppData.hasCheckVersion = false;
        // No update has been set on the server, so the check only logs under its tag and shows no
        // dialog.
        open(0);
        TestSupport.waitFor(() -> !ShadowLog.getLogsForTag("CheckUpdateVersion").isEmpty());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        AppData.hasCheckVersion = false;
        String url = "http://127.0.0.1:" + server.port() + "/apps/new.apk";
        // Once the server offers an update at url, the dialog's positive button must open url with
        // ACTION_VIEW.
        server.setUpdate(2, url);
        open(0);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleFor(10);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());

        // The flag is not cleared this time. After real and looper time pass, the latest dialog is
        // still the earlier one, so the check did not run again.
        open(0);
        Thread.sleep(500);
        TestSupport.idleFor(100);
        assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void helpAndAboutOpenFromTheList() throws Exception {
        open(0);
        tap(activity, "帮助");
        started(activity, HelpActivity.class);
        tap(activity, "关于");
        started(activity, AboutActivity.class);
    }

    @Test
    public void backTwiceExits() throws Exception {
        open(0);
        // The same ACTION_DOWN event is sent twice: the first shows the toast, and the second must
        // end in System.exit, which expectExit catches.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.dispatchKeyEvent(back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        TestSupport.expectExit(() -> activity.dispatchKeyEvent(back));
    }

    /**
     * Works are added in order 1..n, so 作品n is the newest.
     */
    private void fill(int n) {
        for (int i = 1; i <= n; i++) {
            server.addWork("作品" + i);
        }
    }

    /**
     * For count 0, this waits until the list is empty and no longer refreshing.
     */
    private void open(int count) throws Exception {
        activity = Robolectric.buildActivity(GalleryListActivity.class).setup().get();
        list = activity.findViewById(R.id.my_photos_list);
        TestSupport.idleFor(60);
        TestSupport.waitFor(() -> list.getCount() == count && !refreshing());
    }

    private boolean refreshing() {
        return ((SwipeRefreshLayout) activity.findViewById(R.id.refreshLayout)).isRefreshing();
    }

    /**
     * Passing a null convertView builds a fresh row view, so positions beyond the visible rows can
     * be read.
     */
    private String row(int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /**
     * Selecting the last loaded row triggers the next page load. The wait ends only when the total
     * equals count.
     */
    private void scrollToEnd(int count) throws Exception {
        list.setSelection(list.getCount() - 1);
        TestSupport.waitFor(() -> list.getCount() == count);
    }

    /**
     * This always acts on the first visible row and returns whatever dialog the click showed last.
     */
    private AlertDialog delete() {
        list.getChildAt(0).findViewById(R.id.btnDelete).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Scrolls to the top, then sends a 320 px downward drag centred across the refresh layout. It
     * starts at y 10, moves through 30, 80 … 330, and lifts at 330, with every event sharing one
     * timestamp.
     */
    private void pull() {
        list.setSelection(0);
        TestSupport.idleFor(100);
        View layout = activity.findViewById(R.id.refreshLayout);
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 330; y += 50) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 330, 0));
    }
}
