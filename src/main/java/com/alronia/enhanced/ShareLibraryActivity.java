/*
 * Runs a code-built screen for one record kind, NFC or routes. In upload mode it publishes a
 * single local record to a remote sharing service; otherwise it browses, downloads and withdraws
 * shared records. The kind and the mode come from intent extras once, in onCreate. load fills the
 * list either from SharingData's local records filtered by the query, or from a paged server
 * listing. Each disk or network step runs on a shared worker pool and posts back to the UI thread,
 * where the busy flag blocks buttons and list taps until that step ends. An upload goes through
 * naming, a normalized preview and a confirmation before anything is sent.
 */
package com.alronia.enhanced;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alronia.gogogo.license.SharingTransport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShareLibraryActivity extends Activity {
    private static final String SERVER =
        "https://sharing.example/route_nfc_share.php";
    /**
     * Static, so the pool outlives any single activity instance; every posted result therefore
     * checks alive() and, for loads, the revision before it touches views.
     */
    private static final ExecutorService NETWORK = Executors.newFixedThreadPool(2);
    /**
     * Always either "nfc" or "routes"; any other extra value, or none, falls back to routes.
     */
    private String kind;
    private boolean upload;
    private boolean mine;
    /**
     * Set only through setBusy; addButton's wrapper and the list click listener read it so taps
     * are ignored while a task runs, including the back button.
     */
    private boolean busy;
    private String query = "";
    /**
     * One-based page requested from the server; after each listing, the page and page count the
     * server reports overwrite these two fields.
     */
    private int page = 1;
    private int pages = 1;
    private long revision;
    private TextView status;
    private EditText search;
    private ListView list;
    private Button refresh;
    private Button toggle;
    private Button previous;
    private Button next;
    /**
     * Upload mode fills locals and download mode fills remote; list positions index into whichever
     * one the last load produced.
     */
    private List<SharingData.LocalItem> locals = new ArrayList<>();
    private JSONArray remote = new JSONArray();

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        kind = "nfc".equals(getIntent().getStringExtra("kind")) ? "nfc" : "routes";
        upload = getIntent().getBooleanExtra("upload", false);
        // Only query, page and mine are restored; kind and upload are read again from the intent
        // on every creation.
        if (state != null) {
            query = state.getString("query", "");
            page = state.getInt("page", 1);
            mine = state.getBoolean("mine");
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int margin = dp(16);
        root.setPadding(margin, margin, margin, margin);
        root.setFitsSystemWindows(true);
        setContentView(root);
        TextView title = new TextView(this);
        title.setText(("nfc".equals(kind) ? "NFC" : "路线") +
            (upload ? " · 上传分享" : " · 下载共享"));
        title.setTextSize(23);
        title.setPadding(0, 0, 0, dp(10));
        root.addView(title);
        addButton(root, "返回", this::finish);
        TextView hint = new TextView(this);
        hint.setText(upload ?
                "选择本地记录后，使用 4–10 个汉字命名并确认公开。每次只上传所选的一条。" :
                "搜索其他用户公开分享的数据，下载后加入本地库。下载不会自动打开链接或启动路线。");
        hint.setPadding(0, dp(8), 0, dp(8));
        root.addView(hint);
        search = new EditText(this);
        search.setSingleLine(true);
        search.setHint(upload ? "搜索本地记录名称" : "搜索共享名称");
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        search.setText(query);
        search.setTag("yx-share-search");
        root.addView(search);
        // A new search resets to page 1 so the old page number is not requested against a
        // different result set.
        refresh = addButton(root, "搜索 / 刷新", () -> {
            query = search.getText().toString().trim();
            page = 1;
            load();
        });
        // The toggle exists only in download mode, so it stays null in upload mode; setBusy checks
        // for that.
        if (!upload) {
            toggle = addButton(root,
                mine ? "查看全部共享" : "我的上传 / 撤下", () -> {
                    mine = !mine;
                    page = 1;
                    query = search.getText().toString().trim();
                    toggle.setText(
                        mine ? "查看全部共享" : "我的上传 / 撤下");
                    load();
                });
        }
        status = new TextView(this);
        status.setPadding(0, dp(8), 0, dp(8));
        status.setTag("yx-share-status");
        root.addView(status);
        list = new ListView(this);
        list.setTag("yx-share-list");
        // Height 0 with weight 1 lets the list take all space left between the controls and the
        // pager.
        root.addView(list,
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        // Clicks are dropped while busy, and load clears both data lists, so a tap never resolves
        // against data from an earlier load.
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (busy) return;
            if (upload) nameUpload(locals.get(position));
            else downloadDialog(remote.optJSONObject(position));
        });
        LinearLayout pager = new LinearLayout(this);
        root.addView(pager);
        previous = addButton(pager, "上一页", () -> {
            page--;
            load();
        });
        next = addButton(pager, "下一页", () -> {
            page++;
            load();
        });
        // Upload mode lists every local match without paging, so the pager is hidden there.
        previous.setVisibility(upload ? View.GONE : View.VISIBLE);
        next.setVisibility(upload ? View.GONE : View.VISIBLE);
        load();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("query", query);
        state.putInt("page", page);
        state.putBoolean("mine", mine);
    }

    private void load() {
        if (!alive()) return;
        // Results from an older load are dropped once the revision has moved on.
        final long token = ++revision;
        // Snapshot the fields so the worker sends the values that belonged to this revision, even
        // if the user changes them before it runs.
        final String currentQuery = query;
        final int currentPage = page;
        final boolean currentMine = mine;
        // Clear the old data and adapter before the worker starts, so the screen never shows stale
        // rows while busy.
        remote = new JSONArray();
        locals = new ArrayList<>();
        list.setAdapter(null);
        setBusy(true, upload ? "正在读取本地记录…" : "正在加载共享数据…");
        NETWORK.execute(() -> {
            try {
                if (upload) {
                    List<SharingData.LocalItem> matched = new ArrayList<>();
                    for (SharingData.LocalItem item : SharingData.local(this, kind)) {
                        // Plain case-sensitive substring match; an empty query matches every local
                        // item.
                        if (item.name.contains(currentQuery)) matched.add(item);
                    }
                    runOnUiThread(() -> {
                        if (!alive() || token != revision) return;
                        locals = matched;
                        String[] labels = new String[locals.size()];
                        for (int index = 0; index < labels.length; index++) {
                            labels[index] =
                                locals.get(index).name + "\n点击命名并上传";
                        }
                        list.setAdapter(new ArrayAdapter<>(this,
                            android.R.layout.simple_list_item_1, labels));
                        setBusy(false, labels.length == 0 ?
                            "暂无匹配记录，请先保存 NFC 或路线数据" :
                            "共 " + labels.length +
                                " 条本地记录（每类最多展示最新 1000 条）");
                    });
                    return;
                }
                Map<String, String> parameters =
                    params(currentMine ? "mine" : "list");
                parameters.put("q", currentQuery);
                parameters.put("page", String.valueOf(currentPage));
                JSONObject result = request(parameters, currentMine);
                runOnUiThread(() -> {
                    if (!alive() || token != revision) return;
                    remote = result.optJSONArray("items");
                    if (remote == null) remote = new JSONArray();
                    // Missing page fields default to 1; if the server reports page 3 after page 5
                    // was requested, page becomes 3 and the pager follows it.
                    page = result.optInt("page", 1);
                    pages = result.optInt("pages", 1);
                    String[] labels = new String[remote.length()];
                    for (int index = 0; index < labels.length; index++) {
                        JSONObject item = remote.optJSONObject(index);
                        // The point count appears only for routes; optInt yields 0 for a missing
                        // count or download figure.
                        labels[index] = item.optString("name") + "\n" +
                            ("routes".equals(kind) ?
                                item.optInt("units") + " 个路线点 · " : "") +
                            item.optInt("downloads") + " 次下载";
                    }
                    list.setAdapter(new ArrayAdapter<>(this,
                        android.R.layout.simple_list_item_1, labels));
                    setBusy(false, labels.length == 0 ?
                        "暂无共享数据，可以先上传一条" :
                        "共 " + result.optInt("total") + " 条 · 第 " +
                            page + " / " + pages + " 页");
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    // Only the revision is checked here, because failed itself skips the UI when
                    // the activity is gone.
                    if (token != revision) return;
                    failed(error);
                });
            }
        });
    }

    /**
     * The downloaded item's kind must equal this screen's kind before saving, so an NFC record
     * never lands in the route library. SharingData.save returning false means identical content
     * already exists locally.
     */
    private void download(JSONObject item) {
        setBusy(true, "正在下载并保存…");
        NETWORK.execute(() -> {
            try {
                Map<String, String> parameters = params("download");
                parameters.put("id", item.getString("id"));
                JSONObject payload = request(parameters, false)
                    .getJSONObject("item");
                if (!kind.equals(payload.getString("kind"))) {
                    throw new IOException("下载类型不匹配");
                }
                boolean saved = SharingData.save(this, kind,
                    payload.getString("name"),
                    payload.getJSONObject("payload"));
                runOnUiThread(() -> {
                    if (alive()) setBusy(false, saved ?
                        "下载成功，返回页面后即可在本地库选择使用" :
                        "本地已有相同内容，已保留原记录");
                });
            } catch (Exception error) {
                runOnUiThread(() -> failed(error));
            }
        });
    }

    private void downloadDialog(JSONObject item) {
        // optJSONObject returns null for a non-object entry; such a row is ignored.
        if (item == null) return;
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
            .setTitle(item.optString("name"))
            .setMessage("下载后加入本地" +
                ("routes".equals(kind) ? "路线库" : " NFC 库") +
                "，已有内容会保留。共享链接请先检查内容，" +
                "再自行决定是否打开。")
            .setPositiveButton("下载到本地",
                (shownDialog, button) -> download(item))
            .setNegativeButton("取消", null);
        // Withdrawing is offered only in the "mine" view and asks for a second confirmation before
        // remove runs.
        if (mine) {
            dialog.setNeutralButton("撤下分享", (shownDialog, button) ->
                new AlertDialog.Builder(this)
                    .setMessage("撤下后其他用户无法继续下载，已下载的数据会保留。")
                    .setPositiveButton("确认撤下",
                        (confirmDialog, value) -> remove(item))
                    .setNegativeButton("取消", null).show());
        }
        dialog.show();
    }

    private void nameUpload(SharingData.LocalItem item) {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint("请输入 4–10 个汉字");
        input.setTag("yx-share-name");
        // The local name is prefilled only when it already passes validName, so an invalid name
        // never starts out in the field.
        if (SharingData.validName(item.name)) input.setText(item.name);
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("设置共享名称")
            .setMessage("名称为 4–10 个汉字，例如：校园操场路线")
            .setView(input)
            .setPositiveButton("下一步", null)
            .setNegativeButton("取消", null)
            .create();
        // The positive button's click is replaced after show, because a default dialog button
        // always dismisses; an invalid name now keeps the dialog open with an error.
        dialog.setOnShowListener(shown -> dialog.getButton(
            AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                String name = input.getText().toString().trim();
                if (!SharingData.validName(name)) {
                    input.setError("名称必须是 4–10 个汉字");
                    return;
                }
                dialog.dismiss();
                prepareUpload(name, item);
            }));
        dialog.show();
    }

    /**
     * Normalization runs on the worker, and the normalized payload, not item.payload, is what the
     * confirmed upload later sends.
     */
    private void prepareUpload(String name, SharingData.LocalItem item) {
        setBusy(true, "正在检查分享内容…");
        NETWORK.execute(() -> {
            try {
                JSONObject payload = SharingData
                    .normalize(kind, item.payload);
                String preview;
                // A route preview shows only the point count, a link shows its URL, and any other
                // NFC record shows its UID and text.
                if ("routes".equals(kind)) {
                    preview = payload.getJSONArray("points")
                        .length() + " 个坐标点";
                } else if ("link".equals(payload.optString("type"))) {
                    preview = payload.optString("url");
                } else {
                    preview = "UID：" + payload.optString("uid") +
                        "\n文本：" + payload.optString("text");
                }
                // Long previews are cut to 1200 characters plus an ellipsis; a 1500-character text
                // shows its first 1200.
                if (preview.length() > 1200) {
                    preview = preview.substring(0, 1200) + "…";
                }
                String finalPreview = preview;
                runOnUiThread(() -> {
                    if (!alive()) return;
                    setBusy(false, "请确认上传内容");
                    new AlertDialog.Builder(this)
                        .setTitle("公开上传确认")
                        .setMessage("公开名称：" + name + "\n内容：" +
                            finalPreview + "\n\n确认后其他用户可以" +
                            "下载所选内容。请确认其中没有个人隐私或专属凭据。")
                        .setPositiveButton("确认公开上传",
                            (dialog, button) -> upload(name, payload))
                        .setNegativeButton("取消", null).show();
                });
            } catch (Exception error) {
                runOnUiThread(() -> failed(error));
            }
        });
    }

    private void upload(String name, JSONObject payload) {
        setBusy(true, "正在上传…");
        NETWORK.execute(() -> {
            try {
                Map<String, String> parameters = params("upload");
                parameters.put("name", name);
                parameters.put("payload", payload.toString());
                // Uploads always use the sharing transport; the server's duplicate flag only
                // changes the status message.
                JSONObject result = request(parameters, true);
                runOnUiThread(() -> {
                    if (alive()) setBusy(false, result.optBoolean("duplicate") ?
                            "该内容已上传，无需重复提交" :
                            "上传成功，其他用户现在可以搜索并下载：" + name);
                });
            } catch (Exception error) {
                runOnUiThread(() -> failed(error));
            }
        });
    }

    private void remove(JSONObject item) {
        setBusy(true, "正在撤下…");
        NETWORK.execute(() -> {
            try {
                Map<String, String> parameters = params("remove");
                parameters.put("id", item.getString("id"));
                request(parameters, true);
                runOnUiThread(() -> {
                    if (!alive()) return;
                    Maintenance.toast(this, "已撤下分享");
                    // Reloading bumps the revision and refetches the current view, so the
                    // withdrawn item disappears from the list.
                    load();
                });
            } catch (Exception error) {
                runOnUiThread(() -> failed(error));
            }
        });
    }

    /**
     * Every request carries the action and this screen's kind; callers add their own fields to the
     * returned mutable map.
     */
    private Map<String, String> params(String operation) {
        Map<String, String> result = new HashMap<>();
        result.put("action", operation);
        result.put("kind", kind);
        return result;
    }

    private JSONObject request(Map<String, String> parameters,
            boolean sharing) throws Exception {
        // sharing=true routes through SharingTransport.sharingRequest; otherwise a plain httpPost
        // goes to SERVER. Either way the reply map holds "code" and "body".
        Map<String, String> reply = sharing ?
            SharingTransport.sharingRequest(this, parameters) :
            SharingTransport.httpPost(SERVER, parameters, 15000);
        JSONObject json;
        try {
            // A missing body is parsed as an empty string, which fails parsing; any parse failure
            // becomes one generic connection message.
            json = new JSONObject(reply.get("body") == null ?
                "" : reply.get("body"));
        } catch (Exception error) {
            throw new IOException("连接共享服务失败，请检查网络后重试");
        }
        // Success needs the code string "200" and "ok" equal to Boolean true; a 200 reply with ok
        // false and error "x" throws IOException("x").
        if (!"200".equals(reply.get("code")) ||
                !Boolean.TRUE.equals(json.opt("ok"))) {
            throw new IOException(json.optString("error", "共享服务暂时不可用，请重试"));
        }
        return json;
    }

    private Button addButton(LinearLayout parent, String text,
            Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setMinHeight(dp(48));
        // Every button built here ignores clicks while busy, which is how one operation at a time
        // is kept.
        button.setOnClickListener(view -> {
            if (!busy) action.run();
        });
        parent.addView(button);
        return button;
    }

    private void setBusy(boolean value, String message) {
        busy = value;
        status.setText(message);
        refresh.setEnabled(!value);
        if (toggle != null) toggle.setEnabled(!value);
        // Paging buttons also depend on position; on page 1 of 1 both stay disabled even when not
        // busy.
        previous.setEnabled(!value && page > 1);
        next.setEnabled(!value && page < pages);
        list.setEnabled(!value);
    }

    private void failed(Exception error) {
        // The error is logged through Maintenance.note even when the activity is gone; only the
        // status update is skipped.
        Maintenance.note("sharing", error);
        if (alive()) setBusy(false, error.getMessage() == null ?
            "操作失败，请检查网络后重试" : error.getMessage());
    }

    private boolean alive() {
        return !isFinishing() && !isDestroyed();
    }

    private int dp(int value) {
        // Adding .5 before the int cast rounds to nearest; 48 dp at density 1.33 gives 63.84 + .5,
        // which is 64 px.
        return (int) (value * getResources().getDisplayMetrics()
            .density + .5f);
    }

    /**
     * Starts this screen for the given kind and mode; a kind other than "nfc" opens the route
     * view.
     */
    public static void open(Activity owner, String kind, boolean upload) {
        owner.startActivity(new Intent(owner, ShareLibraryActivity.class)
            .putExtra("kind", kind).putExtra("upload", upload));
    }
}
