package com.alronia.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alronia.gogogo.license.SharingTransport;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharingServerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void keepsUploadsPerKindWithOwnerAcrossRestart() throws Exception {
        File data = new File(folder.getRoot(), "sharing.tsv");
        SharingServer server = SharingServer.start(0, data);
        String payload = "{\"points\":[{\"lat\":30.5,\"lng\":114.3},{\"lat\":30.6,\"lng\":114.4}]}";
        JSONObject first = post(server, 200, "upload", "routes", "A", "name", "校园操场路线", "payload", payload);
        assertFalse(first.getBoolean("duplicate"));
        assertTrue(post(server, 200, "upload", "routes", "B", "name", "另一个名字", "payload", " " + payload).getBoolean("duplicate"));
        assertEquals("名称必须是 4–10 个汉字", post(server, 400, "upload", "routes", "B", "name", "abcd", "payload", "{}").getString("error"));
        server.stop();

        server = SharingServer.start(0, data);
        JSONObject list = post(server, 200, "list", "routes", "", "q", "操场", "page", "1");
        assertEquals(1, list.getInt("total"));
        assertEquals(2, list.getJSONArray("items").getJSONObject(0).getInt("units"));
        assertEquals(0, post(server, 200, "list", "nfc", "").getInt("total"));
        assertEquals(0, post(server, 200, "mine", "routes", "B").getInt("total"));
        String id = first.getString("id");
        JSONObject item = post(server, 200, "download", "routes", "", "id", id).getJSONObject("item");
        assertEquals(30.5, item.getJSONObject("payload").getJSONArray("points").getJSONObject(0).getDouble("lat"), 0);
        assertEquals("只能撤下自己上传的分享", post(server, 403, "remove", "routes", "B", "id", id).getString("error"));
        post(server, 200, "remove", "routes", "A", "id", id);
        post(server, 404, "download", "routes", "", "id", id);
        server.stop();
    }

    private static JSONObject post(SharingServer server, int code, String action, String kind, String owner, String... fields) throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("action", action);
        form.put("kind", kind);
        form.put("install_id", owner);
        for (int index = 0; index < fields.length; index += 2) form.put(fields[index], fields[index + 1]);
        Map<String, String> reply = SharingTransport.httpPost("http://127.0.0.1:" + server.port() + "/route_nfc_share.php", form, 5000);
        assertEquals(reply.get("body"), String.valueOf(code), reply.get("code"));
        return new JSONObject(reply.get("body"));
    }
}
