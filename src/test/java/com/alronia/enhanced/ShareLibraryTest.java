/*
 * Runs two app installs in one process against a SharingServer started on a free local port before
 * each test. The app finds the server through the "yx.sharing.url" system property, which is
 * cleared afterwards. Install A publishes a route and an NFC link. The test then becomes install B
 * by deleting every database and clearing "luxian_remote_v1", and later becomes A again by writing
 * A's install_id back. Server replies arrive off the main thread, so each step waits on the status
 * line through await, which polls and idles.
 */
package com.alronia.enhanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alronia.database.DataBaseNfcHistory;
import com.alronia.database.DataBaseRoute;
import com.alronia.gogogo.AppShare;
import com.alronia.gogogo.license.SharingTransport;
import com.alronia.sharing.SharingServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareLibraryTest {
    private static final String ROUTE = "[{\"lat\":30.5,\"lng\":114.3},{\"lat\":30.6,\"lng\":114.4}]";
    private SharingServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which server.port() then reports.
        server = SharingServer.start(0, null);
        System.setProperty("yx.sharing.url", "http://127.0.0.1:" + server.port() + "/route_nfc_share.php");
    }

    @After
    public void stopServer() {
        server.stop();
        // The property is cleared so that later tests do not point at this stopped server.
        System.clearProperty("yx.sharing.url");
    }

    @Test
    public void twoInstallsUploadFindDownloadAndOnlyOwnerWithdraws() throws Exception {
        // Install A: a saved route and a visited NFC link, both published under a Han name.
        new DataBaseRoute(app).saveRoute("操场晨跑", ROUTE);
        new DataBaseNfcHistory(app).saveRecord("门禁", "com.example.door", "https://example.org/door", "04A1", true);
        upload("routes", "校园操场路线");
        upload("nfc", "宿舍门禁链接");
        // The uploads must have left a non-empty install id and a positive install time.
        String ownerA = AppShare.installId(app);
        assertFalse(ownerA.isEmpty());
        assertTrue(AppShare.installAt(app) > 0);

        // Install B: fresh identity and empty library.
        for (String name : app.databaseList()) app.deleteDatabase(name);
        app.getSharedPreferences("luxian_remote_v1", 0).edit().clear().commit();
        Activity routes = open("routes", false);
        // The library opened in download mode lists A's one route before any search.
        await(routes, "共 1 条");
        ((EditText) tagged(routes, "yx-share-search")).setText("操场");
        click(routes, "搜索 / 刷新");
        await(routes, "共 1 条");
        // The downloaded route keeps the published coordinates, checked on its first point.
        download(routes, "下载成功");
        assertEquals(1, new DataBaseRoute(app).getAllRoutes().size());
        JSONObject first = new org.json.JSONArray(new DataBaseRoute(app).getAllRoutes().get(0).pointsJson).getJSONObject(0);
        assertEquals(30.5, first.getDouble("lat"), 0);
        assertEquals(114.3, first.getDouble("lng"), 0);
        // The same item again is reported as already present, and the row count stays at 1.
        download(routes, "本地已有相同内容");
        assertEquals(1, new DataBaseRoute(app).getAllRoutes().size());
        Activity nfc = open("nfc", false);
        await(nfc, "共 1 条");
        download(nfc, "下载成功");
        assertEquals("https://example.org/door", new DataBaseNfcHistory(app).getAllHistory().get(0).url);

        // B's "mine" view is empty, and a withdrawal of A's item is refused by the server.
        click(routes, "我的上传 / 撤下");
        await(routes, "暂无共享数据");
        assertNotEquals(ownerA, AppShare.installId(app));
        Map<String, String> remove = new HashMap<>();
        remove.put("action", "remove");
        remove.put("kind", "routes");
        remove.put("id", "1");
        // A remove request sent with B's identity is refused with HTTP 403 and ok=false in the
        // body.
        Map<String, String> reply = SharingTransport.sharingRequest(app, remove);
        assertEquals("403", reply.get("code"));
        assertFalse(new JSONObject(reply.get("body")).getBoolean("ok"));

        // Back to install A: its "mine" view withdraws the route after confirmation.
        app.getSharedPreferences("luxian_remote_v1", 0).edit().putString("install_id", ownerA).commit();
        Activity mine = open("routes", false);
        await(mine, "共 1 条");
        click(mine, "我的上传 / 撤下");
        await(mine, "共 1 条");
        ((ListView) tagged(mine, "yx-share-list")).performItemClick(null, 0, 0);
        // NEUTRAL on the item dialog asks to withdraw, and POSITIVE on the following confirmation
        // does it.
        press(DialogInterface.BUTTON_NEUTRAL);
        press(DialogInterface.BUTTON_POSITIVE);
        await(mine, "暂无共享数据");
        assertEquals("已撤下分享", ShadowToast.getTextOfLatestToast());

        // An unreachable server shows the connection message.
        server.stop();
        click(mine, "搜索 / 刷新");
        await(mine, "连接共享服务失败");
    }

    @Test
    public void normalizeRefusesUnsafeRecords() throws Exception {
        // The refused URLs are: an intent: link, a javascript: link, http without "//", and a host
        // containing a space. Each must give IOException.
        for (String url : new String[]{"intent://x#Intent;end", "javascript:alert(1)", "http:example", "https://a b.org"}) {
            try {
                SharingData.normalize("nfc", new JSONObject().put("type", "link").put("url", url));
                fail(url);
            } catch (java.io.IOException expected) {
            }
        }
        try {
            SharingData.normalize("nfc", new JSONObject().put("type", "tag"));
            fail("empty tag");
        } catch (java.io.IOException expected) {
        }
        // A name mixing Han and Latin letters is not a valid share name.
        assertFalse(SharingData.validName("操场Route"));
    }

    private void upload(String kind, String name) throws Exception {
        Activity activity = open(kind, true);
        await(activity, "条本地记录");
        ((ListView) tagged(activity, "yx-share-list")).performItemClick(null, 0, 0);
        idle();
        AlertDialog naming = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText input = naming.getWindow().getDecorView().findViewWithTag("yx-share-name");
        // "ab门禁" is refused. The error appears and the dialog stays open, so the POSITIVE button
        // validates without dismissing.
        input.setText("ab门禁");
        naming.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(input.getError());
        assertTrue(naming.isShowing());
        input.setText(name);
        naming.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After naming, a confirmation dialog appears, and pressing POSITIVE sends the upload.
        await(activity, "请确认上传内容");
        press(DialogInterface.BUTTON_POSITIVE);
        await(activity, "上传成功");
    }

    private void download(Activity activity, String expected) throws Exception {
        ((ListView) tagged(activity, "yx-share-list")).performItemClick(null, 0, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        await(activity, expected);
    }

    private Activity open(String kind, boolean upload) {
        // The kind extra picks routes or nfc, and upload picks publishing local records over
        // browsing the library.
        return Robolectric.buildActivity(ShareLibraryActivity.class, new Intent(app, ShareLibraryActivity.class)
                .putExtra("kind", kind).putExtra("upload", upload)).setup().get();
    }

    private static void press(int which) {
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
        idle();
    }

    private static View tagged(Activity activity, String tag) {
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    private static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Unlike the helper in EnhancedToolsTest, this does not idle. Every call is followed by
        // await, which pumps the looper.
        found.get(0).performClick();
    }

    /** Lets the worker pool and the main looper run until the status line shows the text. */
    private static void await(Activity activity, String expected) throws Exception {
        TextView status = (TextView) tagged(activity, "yx-share-status");
        // Waits at most 1000 rounds of 10 ms, about ten seconds. The final assert reports the
        // actual status text on failure.
        for (int round = 0; round < 1000 && !status.getText().toString().contains(expected); round++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(status.getText().toString(), status.getText().toString().contains(expected));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
