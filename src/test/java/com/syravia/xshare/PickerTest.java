/*
 * Exercises the photo pickers, the album chooser, and the edit and reselect screens. The media
 * rows come from MediaStoreProvider, backed by files that store() writes. Screens pass photos to
 * each other as Gson JSON lists of Image in the "data" extra. Helpers squeeze such lists into
 * letters (names) or letters followed by page numbers (laid), so a whole selection is compared in
 * one assert. reset clears both pickers' static gIsFinished flags before each test.
 */
package com.syravia.xshare;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syravia.stubs.MediaStoreProvider;
import com.syravia.xshare.activity.AutoMakePhotosPickerActivity;
import com.syravia.xshare.activity.EditSelfMakePhotoActivity;
import com.syravia.xshare.activity.PhotoAlbumActivity;
import com.syravia.xshare.activity.ReSelectPhotoActivity;
import com.syravia.xshare.activity.SelfMakePhotoPickerActivity;
import com.syravia.xshare.activity.UploadActivity;
import com.syravia.xshare.adapter.ImageGridAdapter;
import com.syravia.xshare.model.Folder;
import com.syravia.xshare.model.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.syravia.xshare.TestSupport.started;
import static com.syravia.xshare.TestSupport.tap;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickerTest {
    private static final String READ = android.Manifest.permission.READ_EXTERNAL_STORAGE;

    @Before
    public void reset() {
        AutoMakePhotosPickerActivity.gIsFinished = false;
        SelfMakePhotoPickerActivity.gIsFinished = false;
    }

    @Test
    public void autoMakeAsksForStorageThenPicksAndNumbersPages() throws Exception {
        store();
        AutoMakePhotosPickerActivity a = Robolectric.setupActivity(AutoMakePhotosPickerActivity.class);
        // The picker asks for storage on start. A denied result only shows a toast, and a granted
        // result loads the grid.
        assertEquals(READ, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        a.onRequestPermissionsResult(1, new String[]{READ}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("未获得授权！", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ);
        a.onRequestPermissionsResult(1, new String[]{READ}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("已获得授权！", ShadowToast.getTextOfLatestToast());
        // The grid lists the newest first, by file time: x (30), then h..a (17..10), then y (5).
        // narrow, low, light and gone are absent.
        assertEquals("xhgfedcbay", names(loaded(a).getData()));

        pick(a, 1);
        GridView grid = a.findViewById(R.id.gridPhotos);
        TestSupport.idleFor(100);
        // The second child of a grid cell is its selection mark: it is visible after one pick, and
        // a second pick of the same cell hides it again.
        assertEquals(View.VISIBLE, ((ViewGroup) grid.getChildAt(1)).getChildAt(1).getVisibility());
        pick(a, 1);
        TestSupport.idleFor(100);
        assertEquals(View.GONE, ((ViewGroup) grid.getChildAt(1)).getChildAt(1).getVisibility());
        // With nothing picked, both make buttons show the same prompt dialog.
        for (String make : new String[]{"自动制作", "自己制作"}) {
            ShadowAlertDialog.reset();
            tap(a, make);
            assertEquals("请先选择图片后制作", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
        // In grid order x h g f e d c b a y, positions 2, 0, 5 are g, x, d. Auto-make puts each on
        // its own page in pick order, counted from 1.
        pick(a, 2, 0, 5);
        tap(a, "自动制作");
        assertEquals("g1x2d3", laid(started(a, UploadActivity.class)));
        // Adds h, f, e, c, b to the earlier g, x, d. The self-make picker receives all eight in
        // pick order, with the pages shown in the expected string.
        pick(a, 1, 3, 4, 6, 7);
        tap(a, "自己制作");
        assertEquals("g0x0d0h1f1e1c1b2", laid(started(a, SelfMakePhotoPickerActivity.class)));
    }

    @Test
    public void albumChoiceFiltersTheGridAndCancelKeepsTheFilter() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ);
        store();
        AutoMakePhotosPickerActivity a = Robolectric.setupActivity(AutoMakePhotosPickerActivity.class);
        loaded(a);
        // Rows read as name, count and cover letter. Row 1 (Pictures) limits the grid to x and y,
        // since y sits in its subfolder.
        assertEquals("所有照片10张x Pictures1张x DCIM8张h sub1张y ", choose(a, 1));
        assertEquals("xy", names(grid(a).getData()));
        pick(a, 0);
        // Backing out keeps the Pictures filter but clears the pick made under it.
        choose(a, -1);
        assertEquals("xy", names(grid(a).getData()));
        assertTrue(grid(a).getSelectedImages().isEmpty());
        // Row 0 restores all ten photos in newest-first order.
        choose(a, 0);
        assertEquals("xhgfedcbay", names(grid(a).getData()));
        choose(a, -1);
        assertEquals("xhgfedcbay", names(grid(a).getData()));
    }

    @Test
    public void selfMakeFillsPagesAndHandsThemOn() throws Exception {
        List<Image> images = new ArrayList<>();
        for (char c = 'a'; c <= 'j'; c++) {
            // Ten small, plain 40 x 40 photos a..j, each with its file time set from its letter's
            // char value.
            images.add(image(TestSupport.photo(Environment.getExternalStorageDirectory(), c + ".jpg", 40, 40, false, c)));
        }
        SelfMakePhotoPickerActivity a = selfMake(images);
        pick(a, 0);
        // Once page 0 holds a photo, page 1 appears while page 2 stays hidden.
        assertEquals(View.VISIBLE, page(a, 1).getVisibility());
        assertEquals(View.INVISIBLE, page(a, 2).getVisibility());
        pick(a, 1, 2, 3, 4, 5, 6, 7);
        assertEquals("abcdefgh", slots(a, 0));
        // Page 0 already holds eight photos, so this ninth pick is refused.
        pick(a, 8);
        assertEquals("每页最多可以添加8张照片", ShadowToast.getTextOfLatestToast());
        // Picking b again removes it from the page: later slots move up one, the last slot
        // empties, and b is unmarked in the grid.
        pick(a, 1);
        assertEquals("acdefgh-", slots(a, 0));
        assertFalse(grid(a).isSelected(grid(a).getItem(1)));
        // Clicking page 1 makes it the current page, so a, which is already on page 0, cannot be
        // added.
        page(a, 1).findViewById(R.id.imagePager).performClick();
        pick(a, 0);
        assertEquals("该图片已经在其他页!", ShadowToast.getTextOfLatestToast());
        // i and j fill page 1, which makes page 2 appear.
        pick(a, 8, 9);
        assertEquals("ij------", slots(a, 1));
        assertEquals(View.VISIBLE, page(a, 2).getVisibility());

        // Clicking the current page again opens the editor with that page's photos, each on page
        // 1.
        page(a, 1).findViewById(R.id.imagePager).performClick();
        Intent edit = started(a, EditSelfMakePhotoActivity.class);
        assertEquals("i1j1", laid(edit));
        // The editor hands back only j, so page 1 keeps j, and i is unmarked in the grid.
        shadowOf(a).receiveResult(edit, Activity.RESULT_OK, data(images.subList(9, 10)));
        assertEquals("j-------", slots(a, 1));
        assertFalse(grid(a).isSelected(grid(a).getItem(8)));
        tap(a, "重选照片");
        Intent reselect = started(a, ReSelectPhotoActivity.class);
        assertEquals(10, images(reselect).size());
        // The reselect screen receives all ten grid photos. Returning a together with a new k
        // keeps the grid and appends k.
        shadowOf(a).receiveResult(reselect, Activity.RESULT_OK, data(List.of(images.get(0), image(new File("k.jpg")))));
        assertEquals("abcdefghijk", names(grid(a).getData()));
        tap(a, "下一步");
        // Placed photos are listed page by page, with i no longer present.
        assertEquals("a0c0d0e0f0g0h0j1", laid(started(a, UploadActivity.class)));

        a = selfMake(images.subList(0, 2));
        tap(a, "下一步");
        // When nothing was placed, each photo goes to its own page, counted from 1.
        assertEquals("a1b2", laid(started(a, UploadActivity.class)));
        tap(selfMake(new ArrayList<>()), "下一步");
        assertEquals("请先选择照片", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editPageDeletesTheSelectedAndReturnsTheRest() throws Exception {
        // These paths name no real files; the editor only carries them.
        List<Image> images = List.of(image(new File("a")), image(new File("b")), image(new File("c")));
        EditSelfMakePhotoActivity e = Robolectric.buildActivity(EditSelfMakePhotoActivity.class, data(images)).setup().get();
        tap(e, "删除");
        assertEquals("请选择要删除的图片!", ShadowToast.getTextOfLatestToast());
        // Deleting positions 0 and 2 leaves b, which comes back on page 0.
        pick(e, 0, 2);
        tap(e, "删除");
        assertEquals("b", names(grid(e).getData()));
        tap(e, "返回");
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        assertEquals("b0", laid(shadowOf(e).getResultIntent()));
    }

    @Test
    public void reSelectMarksEarlierPicksAndConfirmReturnsThem() throws Exception {
        File dcim = store();
        Intent earlier = data(List.of(image(new File(dcim.getParentFile(), "Pictures/x.jpg")), image(new File(dcim, "c.jpg"))));
        ReSelectPhotoActivity r = Robolectric.buildActivity(ReSelectPhotoActivity.class, earlier).setup().get();
        // The photos passed in (x and c) are marked once the grid loads.
        assertEquals("xc", names(loaded(r).getSelectedImages()));
        // The last grid position is the oldest photo, y, which is appended after the earlier
        // picks.
        pick(r, grid(r).getCount() - 1);
        tap(r, "确定");
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
        assertEquals("x0c0y0", laid(shadowOf(r).getResultIntent()));
        r = Robolectric.buildActivity(ReSelectPhotoActivity.class, earlier).setup().get();
        // Cancelling returns RESULT_CANCELED and no data intent.
        tap(r, "取消");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(r).getResultCode());
        assertNull(shadowOf(r).getResultIntent());
    }

    /** DCIM: a..h (newest h) and rows the filter or a missing file drops; Pictures: x (newest), sub/y (oldest). */
    private static File store() throws Exception {
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        File pictures = new File(dcim.getParentFile(), "Pictures");
        for (char c = 'a'; c <= 'h'; c++) {
            // Times 10..17 make h the newest photo in DCIM.
            TestSupport.photo(dcim, c + ".jpg", 320, 320, true, c - 'a' + 10);
        }
        TestSupport.photo(pictures, "x.jpg", 320, 320, true, 30);
        TestSupport.photo(new File(pictures, "sub"), "y.jpg", 320, 320, true, 5);
        // Each of these three differs from the kept photos in one way: 290 px wide, 290 px tall,
        // or a plain image that compresses to a small file.
        TestSupport.photo(dcim, "narrow.jpg", 290, 320, true, 40);
        TestSupport.photo(dcim, "low.jpg", 320, 290, true, 40);
        TestSupport.photo(dcim, "light.jpg", 320, 320, false, 40);
        File gone = TestSupport.photo(dcim, "gone.jpg", 320, 320, true, 40);
        // The provider serves rows from the external storage root, which covers both DCIM and
        // Pictures.
        MediaStoreProvider.root = dcim.getParentFile();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // gone is removed only after the provider is set up, so only its missing file keeps it out
        // of the grid.
        gone.delete();
        return dcim;
    }

    /** Opens the album, lists its rows, then picks row (or backs out when row < 0) and waits for the reload. */
    private static String choose(AutoMakePhotosPickerActivity a, int row) throws Exception {
        tap(a, "相册");
        Intent open = started(a, PhotoAlbumActivity.class);
        PhotoAlbumActivity album = Robolectric.buildActivity(PhotoAlbumActivity.class, open).setup().get();
        ListView list = album.findViewById(R.id.albumList);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            rows.append(((TextView) v.findViewById(R.id.albumName)).getText())
                    .append(((TextView) v.findViewById(R.id.albumCount)).getText())
                    .append(names(List.of(((Folder) list.getItemAtPosition(i)).cover))).append(' ');
        }
        if (row < 0) {
            tap(album, "返回");
        } else {
            // The position and the id are both set to row, and no view is passed.
            list.performItemClick(null, row, row);
        }
        ShadowActivity result = shadowOf(album);
        List<Image> old = grid(a).getData();
        // Feeds the album's result back to the picker as if the album screen had returned.
        shadowOf(a).receiveResult(open, result.getResultCode(), result.getResultIntent());
        // The reload must replace the grid's data list, so the wait ends when the list object
        // changes.
        TestSupport.waitFor(() -> grid(a).getData() != old);
        return rows.toString();
    }

    private static SelfMakePhotoPickerActivity selfMake(List<Image> images) {
        return Robolectric.buildActivity(SelfMakePhotoPickerActivity.class, data(images)).setup().get();
    }

    private static View page(Activity a, int page) {
        return ((ViewGroup) a.findViewById(R.id.container)).getChildAt(page);
    }

    /** The first letters of the photos in a page's eight slots, '-' for an empty one. */
    private static String slots(Activity a, int page) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            // Slot views are found by the names image_0..image_7, and each one keeps its photo
            // path in the R.string.tag tag.
            int id = a.getResources().getIdentifier("image_" + i, "id", a.getPackageName());
            Object path = page(a, page).findViewById(id).getTag(R.string.tag);
            s.append(path == null ? "-" : new File((String) path).getName().substring(0, 1));
        }
        return s.toString();
    }

    private static Image image(File file) {
        Image image = new Image();
        // Only the path is set; every other field keeps its default.
        image.setPath(file.getPath());
        return image;
    }

    private static Intent data(List<Image> images) {
        return new Intent().putExtra("data", new Gson().toJson(images));
    }

    private static List<Image> images(Intent intent) {
        return new Gson().fromJson(intent.getStringExtra("data"), new TypeToken<List<Image>>() {
        }.getType());
    }

    private static String names(List<Image> images) {
        StringBuilder s = new StringBuilder();
        for (Image image : images) {
            s.append(new File(image.getPath()).getName().charAt(0));
        }
        return s.toString();
    }

    /** Each photo's first letter followed by its page. */
    private static String laid(Intent intent) {
        StringBuilder s = new StringBuilder();
        for (Image image : images(intent)) {
            s.append(new File(image.getPath()).getName().charAt(0)).append(image.getPage());
        }
        return s.toString();
    }

    private static ImageGridAdapter grid(Activity a) {
        return (ImageGridAdapter) ((GridView) a.findViewById(R.id.gridPhotos)).getAdapter();
    }

    private static ImageGridAdapter loaded(Activity a) throws Exception {
        // Loading runs off the main thread, so this polls until the grid holds any photo.
        TestSupport.waitFor(() -> grid(a).getCount() > 0);
        return grid(a);
    }

    private static void pick(Activity a, int... positions) {
        GridView grid = a.findViewById(R.id.gridPhotos);
        for (int i : positions) {
            // A null view is passed, with the id equal to the position.
            grid.performItemClick(null, i, i);
        }
    }
}
