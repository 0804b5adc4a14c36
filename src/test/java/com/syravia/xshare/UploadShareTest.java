/*
 * Drives the app's upload, editor and share screens end to end under Robolectric against a local
 * PicstudioServer that setUp starts anew for every test, so stored upload names start again at
 * 1_1.jpg each time. Native graphics mode makes bitmap decoding and drawing real, so the tests can
 * check the pixel sizes of resized JPEGs and the colour of a drawn cover. The upload tests end in
 * next(), whose returned intent also opens the share screen. The editor test plays the web page by
 * handing its app URLs to the activity's WebViewClient through page() and pick(). The share test
 * sends WeChat's replies through weChatAnswers().
 */
package com.syravia.xshare;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.syravia.stubs.MediaStoreProvider;
import com.syravia.stubs.PicstudioServer;
import com.syravia.xshare.activity.PreviewGalleryActivity;
import com.syravia.xshare.activity.ShareActivity;
import com.syravia.xshare.activity.UploadActivity;
import com.syravia.xshare.model.Project;
import com.syravia.xshare.utils.Config;
import com.syravia.xshare.utils.Settings;
import com.syravia.xshare.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.*;
import static com.syravia.xshare.TestSupport.click;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadShareTest {
    private PicstudioServer server;
    /**
     * DCIM under external storage: photos() writes the upload photos here, and the editor test
     * points MediaStoreProvider at it.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // Static fields outlive a single test in the same JVM, so Config's are reset before every
        // test.
        Config.gMessageCode = -1;
        Config.gWXApi = null;
    }

    @After
    public void tearDown() {
        // Stops whichever server the field holds last, since the retry test swaps in a new one
        // partway through.
        server.stop();
    }

    @Test
    public void uploadResizesThePhotosOpensTheEditorAndServesTheCover() throws Exception {
        // With storage mounted the scratch folder lies under external storage, checked empty
        // below; the retry test leaves storage unmounted and finds it in the cache folder instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<UploadActivity> c = Robolectric.buildActivity(UploadActivity.class, photos()).create();
        List<String> texts = new ArrayList<>(); // create() runs no queued reports: the watcher sees them all
        ((TextView) c.get().findViewById(R.id.uploadMsg)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int af) {
            }

            public void onTextChanged(CharSequence s, int st, int b, int c) {
            }

            public void afterTextChanged(Editable s) {
                texts.add(s.toString());
            }
        });
        synchronized (server) { // the server holds the upload while the screen is left and shown again
            c.start().resume();
            TestSupport.waitFor(() -> texts.contains("正在预处理照片..."));
            // PicstudioServer.handle is synchronized on the server, so while this block holds the
            // monitor no request is answered and this pause and resume land mid-upload; the exact
            // list asserted below allows each message only once, so leaving the screen must
            // neither restart nor repeat the upload.
            c.pause().resume();
        }
        View bar = c.get().findViewById(R.id.bottomBar);
        TestSupport.waitFor(() -> bar.getVisibility() == View.VISIBLE);
        // Two photos give two progress lines, 1 of 2 at 50% and 2 of 2 at 100%, between the
        // preprocessing line and the final one.
        assertEquals(Arrays.asList("正在读取照片信息...", "正在预处理照片...", "已经上传完成1张照片(50%)，总共2张",
                "已经上传完成2张照片(100%)，总共2张", "所有照片已经上传完成(100%)"), texts);
        assertEquals(0, new File(Environment.getExternalStorageDirectory(), "xshare/tmp").list().length);
        // big.jpg is 1280x640 and its upload is 1024x512, so the wider side is cut to 1024 and the
        // 2:1 ratio kept; the server prefixes its upload count, so 1_1.jpg is the first upload,
        // sent under the name 1.jpg.
        BitmapFactory.Options o = bounds(server.upload("1_1.jpg"));
        assertEquals(1024 + "x" + 512 + " image/jpeg", o.outWidth + "x" + o.outHeight + " " + o.outMimeType);
        Intent editor = next(c.get());

        // The share screen's thumbnail is the work's cover, the uploaded photo, from the image host.
        View icon = Robolectric.buildActivity(ShareActivity.class, new Intent().putExtras(editor)).setup().get().findViewById(R.id.shareIcon);
        // The icon loads from the server's @!small address in the background, so poll until its
        // centre pixel is near (200,120,40); a summed channel difference under 30 absorbs JPEG
        // colour shifts, e.g. (205,118,44) gives 5+2+4=11 and passes.
        TestSupport.waitFor(() -> {
            Bitmap shown = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
            icon.draw(new Canvas(shown));
            int p = shown.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
            return Math.abs(Color.red(p) - 200) + Math.abs(Color.green(p) - 120) + Math.abs(Color.blue(p) - 40) < 30;
        });
    }

    /** Storage is left unmounted here, so the scratch folder is the app's cache. */
    @Test
    public void uploadFailsWithTheServerDownAndRetriesTheSamePhotos() throws Exception {
        // Stopped before the activity starts, so its first upload request fails.
        server.stop();
        UploadActivity a = Robolectric.buildActivity(UploadActivity.class, photos()).setup().get();
        TextView next = a.findViewById(R.id.nextBtnText);
        TestSupport.waitFor(() -> next.getText().toString().equals("重新上传"));
        assertTrue(new File(a.getCacheDir(), "xshare/tmp").isDirectory());
        assertEquals("上传出错！", ShadowToast.getTextOfLatestToast());
        View bar = a.findViewById(R.id.bottomBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The new server holds no uploads, so the retried photos are stored again as 1_1.jpg and
        // 2_2.jpg, which next() checks.
        server = TestSupport.startServer();
        // After a failed upload the bottom bar starts the upload again instead of opening the
        // editor.
        bar.performClick();
        TestSupport.waitFor(() -> bar.getVisibility() == View.VISIBLE);
        next(a);
    }

    private Intent photos() throws Exception {
        // Two pages: big.jpg at 1280x640, wider than 1024 and so resized, and small.jpg at
        // 300x400, kept as is.
        return new Intent().putExtra("data", "[{\"path\":\"" + TestSupport.photo(dir, "big.jpg", 1280, 640, false, 1)
                + "\",\"page\":1},{\"path\":\"" + TestSupport.photo(dir, "small.jpg", 300, 400, false, 2) + "\",\"page\":2}]");
    }

    /** 下一步 opens the editor with the new work, whose pages carry the resized copies' sizes. */
    private Intent next(UploadActivity a) {
        a.findViewById(R.id.bottomBar).performClick();
        Intent editor = shadowOf(a).getNextStartedActivity();
        assertEquals(PreviewGalleryActivity.class.getName(), editor.getComponent().getClassName());
        // The second and last stored upload is the file name handed on.
        assertEquals("2_2.jpg", editor.getStringExtra("fileName"));
        Project work = new Gson().fromJson(editor.getStringExtra("data"), Project.class);
        // The server's copy of the work keeps the sizes of what was uploaded, 1024x512 for big.jpg
        // rather than its 1280x640 original.
        assertEquals("[{\"file_name\":\"1_1.jpg\",\"width\":1024,\"height\":512,\"page\":1},"
                        + "{\"file_name\":\"2_2.jpg\",\"width\":300,\"height\":400,\"page\":2}]",
                new Gson().fromJson(server.workJson(work.getProject_hash_id()), JsonObject.class).get("pages").toString());
        assertTrue(a.isFinishing());
        return editor;
    }

    @Test
    public void editorPicksImagesAndSavesOrShares() throws Exception {
        TestSupport.photo(dir, "a.jpg", 400, 300, true, 100);
        TestSupport.photo(dir, "b.jpg", 1536, 384, true, 200);
        // root is read only in the provider's onCreate, so it must be set before the provider is
        // registered.
        MediaStoreProvider.root = dir;
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        String json = server.workJson(server.addWork("春游"));
        String hash = new Gson().fromJson(json, Project.class).getProject_hash_id();
        ActivityController<PreviewGalleryActivity> c = Robolectric.buildActivity(PreviewGalleryActivity.class,
                new Intent().putExtra("data", json).putExtra("fileName", "1_1.jpg")).setup();
        PreviewGalleryActivity a = c.get();
        WebView view = a.findViewById(R.id.webView);
        ShadowWebView web = shadowOf(view);
        // The editor page is loaded with the work's hash id as its id parameter.
        assertTrue(web.getLastLoadedUrl().contains("/edit?id=" + hash + "&"));

        // Confirming with nothing chosen only shows a toast and leaves the popup open for the
        // picks below.
        PopupWindow win = pick(view, "iosaddimage://x");
        click(win.getContentView(), "确定");
        assertEquals("请选择图片", ShadowToast.getTextOfLatestToast());
        GridView grid = win.getContentView().findViewById(R.id.gridPhotos);
        // Item 0 later yields a 1024x256 image, so it is b.jpg; the last addImgInCanvas call here
        // carries item 1, a.jpg, at its own 400x300 because it is under 1024 wide.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        click(win.getContentView(), "确定");
        assertFalse(win.isShowing());
        assertImage(web, "addImgInCanvas", 400, 300);
        c.pause().resume(); // as the permission prompt does: the edited page stays
        assertImage(web, "addImgInCanvas", 400, 300);

        click(a.getWindow().getDecorView(), "分享");
        // Sharing first asks the page to save the work; the page's answer, iossaveprojectover, is
        // played next.
        assertEquals("javascript:saveProjectByApp()", web.getLastLoadedUrl());
        page(view, "iossaveprojectover://x");
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(json + " 1_1.jpg", share.getStringExtra("data") + " " + share.getStringExtra("fileName"));
        // Sharing leaves the editor open and the from-make flag unset, unlike saving at the end of
        // this test.
        assertFalse(new Settings(a).isFromMake() || a.isFinishing());

        win = pick(view, "ioschangeimage://x");
        ((GridView) win.getContentView().findViewById(R.id.gridPhotos)).performItemClick(null, 0, 0);
        click(win.getContentView(), "确定");
        // b.jpg is 1536x384; scaled by 1024/1536 it becomes 1024x256, keeping its 4:1 ratio.
        assertImage(web, "changeImageByApp", 1024, 256);
        win = pick(view, "iosaddimage://x");
        a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(win.isShowing());

        click(a.getWindow().getDecorView(), "保存");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定退出编辑?", shadowOf(dialog).getTitle());
        // The negative button is the one that goes on to save and leave.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the main looper's queued tasks so the button's work on the web view is done before
        // the check.
        TestSupport.idleFor(0);
        assertEquals("javascript:saveProjectByApp()", web.getLastLoadedUrl());
        page(view, "iossaveprojectover://x");
        // Saving sets the from-make flag and closes the editor.
        assertTrue(new Settings(a).isFromMake() && a.isFinishing());
    }

    @Test
    public void shareSendsTheTitleAndShowsWeChatsAnswer() throws Exception {
        Intent intent = new Intent().putExtra("data", server.workJson(server.addWork("春游"))).putExtra("fileName", "1_1.jpg");
        ActivityController<ShareActivity> c = Robolectric.buildActivity(ShareActivity.class, intent).setup();
        ShareActivity a = c.get();
        EditText title = a.findViewById(R.id.shareText);
        // The title field starts out with the work's name.
        assertEquals("春游", title.getText().toString());
        title.setText("新标题");
        // Each share target, tags 0 and 1, sends the title to the server in the background even
        // with WeChat missing, hence the waits on workNames.
        a.getWindow().getDecorView().findViewWithTag("0").performClick();
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());
        TestSupport.waitFor(() -> server.workNames().equals(Arrays.asList("新标题")));
        // A title of only blanks is replaced by the default caption before it is sent.
        title.setText(" ");
        a.getWindow().getDecorView().findViewWithTag("1").performClick();
        TestSupport.waitFor(() -> server.workNames().equals(Arrays.asList("炫分享，用图片打动世界。")));

        // WeChat answers while the share screen is paused and the screen reacts only on resume: a
        // cancel shows no dialog, a success shows the one checked below.
        c.pause();
        weChatAnswers(SendMessageToWX.Resp.ErrCode.ERR_USER_CANCEL);
        c.resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        c.pause();
        weChatAnswers(SendMessageToWX.Resp.ErrCode.ERR_OK);
        c.resume();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("分享成功", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idleFor(0);
        assertTrue(a.isFinishing());

        // A fresh share screen also closes on its cancel button.
        a = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        click(a.getWindow().getDecorView(), "取消");
        assertTrue(a.isFinishing());
    }

    /** Sends WeChat's answer to a share the way the SDK's own channel does. */
    private void weChatAnswers(int errCode) {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        MMessageActV2.Args args = new MMessageActV2.Args();
        // Robolectric records the activity the SDK starts instead of running it, so the answer
        // intent is taken from the application below.
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.content = "weixin://sendresp?appid=YOUR_WX_APP_ID";
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        // Building the entry activity runs its onCreate on the answer intent, after which it must
        // already be finishing.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get().isFinishing());
    }

    /** Plays the editor page: it asks for url, which the activity's WebViewClient gets. */
    private static void page(WebView view, String url) {
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    private static PopupWindow pick(WebView view, String url) throws Exception {
        page(view, url);
        // The picker is the newest popup window the app has shown.
        PopupWindow win = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        GridView grid = win.getContentView().findViewById(R.id.gridPhotos);
        // The grid fills from the media store in the background; a count of 2 means both test
        // photos are listed.
        TestSupport.waitFor(() -> grid.getCount() == 2);
        return win;
    }

    private static void assertImage(ShadowWebView web, String function, int w, int h) {
        String url = web.getLastLoadedUrl();
        String head = "javascript:" + function + "('data:image/jpg;base64,";
        // The call must wrap one quoted data URL, so the base64 text lies between head and the
        // closing two characters "')".
        assertTrue(url.startsWith(head) && url.endsWith("')"));
        BitmapFactory.Options o = bounds(Base64.getDecoder().decode(url.substring(head.length(), url.length() - 2)));
        assertEquals(w + "x" + h + " image/jpeg", o.outWidth + "x" + o.outHeight + " " + o.outMimeType);
    }

    private static BitmapFactory.Options bounds(byte[] jpeg) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Reads only the size and MIME type without decoding pixels; native graphics mode makes
        // these the real decoder's values.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, o);
        return o;
    }
}
