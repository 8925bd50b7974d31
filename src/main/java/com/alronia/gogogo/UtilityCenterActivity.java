/*
 * An Android screen of maintenance tools for saved routes and NFC history records, driven by
 * tagged buttons whose tag string picks the action. List actions open a searchable picker dialog
 * over a fresh database snapshot. The picker's callbacks and every follow-up dialog route through
 * one shared `pendingAction` string, which is set just before each dialog is shown and decides
 * what the next click means. Edits go to DataBaseRoute, DataBaseNfcHistory and FeatureStore,
 * trigger route sync or rewrite the NFC backup, then recompute the summary text.
 */
package com.alronia.gogogo;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;

import com.alronia.database.DataBaseNfcHistory;
import com.alronia.database.DataBaseNfcHistory.NfcHistoryInfo;
import com.alronia.database.DataBaseRoute;
import com.alronia.database.DataBaseRoute.RouteInfo;
import com.alronia.utils.FeatureStore;
import com.alronia.utils.GoUtils;

import java.util.List;

import org.json.JSONArray;

public class UtilityCenterActivity extends BaseActivity implements View.OnClickListener,
        DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener,
        AdapterView.OnItemClickListener, TextWatcher {

    /**
     * Summary label found by tag in onCreate; it may be null, so refreshStats checks it before
     * writing.
     */
    private TextView statsView;
    /**
     * Names the step the next dialog click performs. Each dialog sets it before showing, so a
     * click always belongs to the most recently opened dialog.
     */
    private String pendingAction;
    /**
     * Snapshot from the last showRoutes call; the indices in searchIndices and checked refer to
     * positions in this list.
     */
    private List<RouteInfo> routes;
    private List<NfcHistoryInfo> nfcs;
    private RouteInfo selectedRoute;
    private NfcHistoryInfo selectedNfc;
    /**
     * One flag per unfiltered picker item, allocated only for batch pickers; filtering never
     * resizes it.
     */
    private boolean[] checked;
    private AlertDialog searchDialog;
    private ListView searchList;
    /**
     * Filtered list position to unfiltered item index, rebuilt on every search change.
     */
    private int[] searchIndices;
    private CharSequence[] searchItems;
    /**
     * Shared by the rename dialog and the NFC edit dialog; whichever dialog was built last owns
     * it.
     */
    private EditText inputName;
    private EditText inputUrl;
    private EditText inputPackage;
    private EditText inputTag;
    /**
     * True while the open picker is a batch-delete picker: taps toggle checks instead of choosing
     * one item.
     */
    private boolean searchMulti;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is looked up by name at runtime, so the resource name must match exactly.
        setContentView(getResources().getIdentifier("activity_utility_center", "layout", getPackageName()));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Looked up by tag, not id; if no view carries that tag the stats text is simply never
        // shown.
        statsView = getWindow().getDecorView().findViewWithTag("stats_view");
        refreshStats();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on resume picks up changes made in activities started from here, such as
        // DataTransferActivity.
        refreshStats();
    }

    /**
     * Dispatches on the clicked view's tag. The exact batch tags are tested before the "route_"
     * and "nfc_" prefix branches, because they share those prefixes and would otherwise open
     * single-choice pickers. Any other prefixed tag becomes the pendingAction itself.
     */
    public void onUtilityAction(View view) {
        String action = String.valueOf(view.getTag());
        if ("back".equals(action)) {
            finish();
        } else if ("data".equals(action)) {
            startActivity(new Intent(this, DataTransferActivity.class));
        } else if ("recent".equals(action)) {
            String recent = FeatureStore.getRecent(this);
            if (TextUtils.isEmpty(recent)) {
                // With no recent route there is nothing to pass to RouteRunActivity, so it is not
                // started.
                toast("还没有最近使用的路线");
                return;
            }
            Intent intent = new Intent(this, RouteRunActivity.class);
            intent.putExtra("route_name", recent);
            startActivity(intent);
        } else if ("stats".equals(action)) {
            refreshStats();
            toast("统计已刷新");
        } else if ("self_check".equals(action)) {
            runSelfCheck();
        } else if ("copy_coord".equals(action)) {
            copyCurrentCoord();
        } else if ("cleanup".equals(action)) {
            // The dialog's positive button calls back into onClick(DialogInterface, int), which
            // runs cleanup only for BUTTON_POSITIVE.
            pendingAction = "cleanup_confirm";
            new AlertDialog.Builder(this)
                    .setTitle("清理重复数据")
                    .setMessage("只删除内容相同的重复项，保留最近一条。是否继续？")
                    .setPositiveButton("开始清理", this)
                    .setNegativeButton("取消", null)
                    .show();
        } else if ("feedback".equals(action)) {
            // setItems reports the tapped row's index (0, 1 or 2) to onClick, which maps it to a
            // stored feedback mode.
            pendingAction = "feedback_save";
            CharSequence[] items = new CharSequence[]{"震动", "提示音", "静默"};
            new AlertDialog.Builder(this).setTitle("NFC 读取反馈").setItems(items, this).show();
        } else if ("route_batch".equals(action)) {
            showRoutes("route_batch_confirm", true);
        } else if ("nfc_batch".equals(action)) {
            showNfcs("nfc_batch_confirm", true);
        } else if (action.startsWith("route_")) {
            showRoutes(action, false);
        } else if (action.startsWith("nfc_")) {
            showNfcs(action, false);
        }
    }

    @Override
    public void onClick(View view) {
        onUtilityAction(view);
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // Ignores indices outside the current flag array, including calls made when no batch
        // picker has allocated one.
        if (checked == null || which < 0 || which >= checked.length) return;
        checked[which] = isChecked;
    }

    /**
     * Second stage of every dialog flow. `which` is either a button constant or an index into the
     * unfiltered routes or nfcs list, already mapped through searchIndices by onItemClick.
     * Branches that open another dialog reassign pendingAction, chaining flows such as
     * "route_rename" → "route_rename_save" or "nfc_bind" → "nfc_bind_route".
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (pendingAction == null) return;
        if ("route_batch_confirm".equals(pendingAction)) {
            if (which == DialogInterface.BUTTON_POSITIVE) deleteCheckedRoutes();
        } else if ("nfc_batch_confirm".equals(pendingAction)) {
            if (which == DialogInterface.BUTTON_POSITIVE) deleteCheckedNfcs();
        } else if ("cleanup_confirm".equals(pendingAction)) {
            if (which == DialogInterface.BUTTON_POSITIVE) cleanup();
        } else if ("route_rename_save".equals(pendingAction)) {
            if (which != DialogInterface.BUTTON_POSITIVE) return;
            String name = inputName.getText().toString();
            // Names.validate decides whether to go on; when it returns false the rename stops here
            // with no database write.
            if (!com.alronia.sync.Names.validate(this, name)) return;
            DataBaseRoute db = new DataBaseRoute(this);
            int result = db.renameRoute(selectedRoute.id, name);
            com.alronia.sync.SyncReporter.triggerRouteSync();
            db.close();
            // FeatureStore data is moved to the new name only when the database reported at least
            // one changed row.
            if (result > 0) FeatureStore.migrateRoute(this, selectedRoute, name, selectedRoute.pointsJson);
            toast(result > 0 ? "路线名称已更新" : "名称不能为空");
            refreshStats();
        } else if ("nfc_edit_save".equals(pendingAction)) {
            if (which == DialogInterface.BUTTON_POSITIVE) saveNfcEdit();
        } else if ("feedback_save".equals(pendingAction)) {
            // Index 0 means vibrate and 1 means sound; any other index, including the third row,
            // stores silent.
            String feedback = which == 0 ? "vibrate" : (which == 1 ? "sound" : "silent");
            FeatureStore.setFeedback(this, feedback);
            toast("NFC 反馈模式已保存");
        } else if ("route_speed_save".equals(pendingAction)) {
            // Positions line up with the dialog items built in the "route_speed" branch; for
            // example, tapping the third item (index 2) stores "6.0".
            String[] speeds = new String[]{"1.2", "3.8", "6.0", "12.0"};
            String speed = speeds[which];
            FeatureStore.setSpeed(this, selectedRoute, speed);
            toast("速度预设已保存：" + speed + " m/s");
        } else if ("nfc_bind_route".equals(pendingAction)) {
            // `routes` was just reloaded by showRoutes for this picker, while selectedNfc still
            // holds the record picked in the earlier "nfc_bind" step.
            RouteInfo route = routes.get(which);
            FeatureStore.bindNfc(this, selectedNfc.packageName, selectedNfc.url, route.name);
            toast("NFC 已精确绑定路线");
        } else if ("route_rename".equals(pendingAction)) {
            selectedRoute = routes.get(which);
            showRename();
        } else if ("route_duplicate".equals(pendingAction)) {
            RouteInfo route = routes.get(which);
            DataBaseRoute db = new DataBaseRoute(this);
            // Copies the points under the original name plus a suffix; the source route is left
            // untouched.
            db.saveRoute(route.name + "（副本）", route.pointsJson);
            com.alronia.sync.SyncReporter.triggerRouteSync();
            db.close();
            toast("路线副本已创建");
            refreshStats();
        } else if ("route_reverse".equals(pendingAction)) {
            selectedRoute = routes.get(which);
            reverseSelectedRoute();
        } else if ("route_favorite".equals(pendingAction)) {
            RouteInfo route = routes.get(which);
            boolean favorite = FeatureStore.toggleFavorite(this, route);
            toast(favorite ? "已收藏并置顶" : "已取消收藏");
            refreshStats();
        } else if ("route_speed".equals(pendingAction)) {
            selectedRoute = routes.get(which);
            pendingAction = "route_speed_save";
            CharSequence[] items = new CharSequence[]{"步行 1.2 m/s", "慢跑 3.8 m/s", "骑行 6.0 m/s", "驾车 12.0 m/s"};
            new AlertDialog.Builder(this).setTitle("选择速度预设").setItems(items, this).show();
        } else if ("nfc_edit".equals(pendingAction)) {
            selectedNfc = nfcs.get(which);
            showNfcEdit();
        } else if ("nfc_bind".equals(pendingAction)) {
            selectedNfc = nfcs.get(which);
            showRoutes("nfc_bind_route", false);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        applySearchFilter(s);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Translates the filtered position into the unfiltered index. Batch pickers toggle that item's
     * flag and mirror it on the row. Single pickers close the dialog and replay the choice through
     * onClick as if a plain list item had been chosen.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (searchIndices == null || position < 0 || position >= searchIndices.length) return;
        int index = searchIndices[position];
        if (searchMulti) {
            if (checked == null) return;
            checked[index] = !checked[index];
            searchList.setItemChecked(position, checked[index]);
        } else if (searchDialog != null) {
            // The search dialog is dismissed before dispatch, so a dialog opened by the next step
            // is not stacked on top of it.
            searchDialog.dismiss();
            onClick(searchDialog, index);
        }
    }

    /**
     * Reloads all routes, then shows a custom dialog: a search field over a list. Nothing is
     * shown, and pendingAction is not changed, when there are no routes.
     */
    private void showRoutes(String action, boolean multiple) {
        DataBaseRoute db = new DataBaseRoute(this);
        routes = db.getAllRoutes();
        db.close();
        if (routes.isEmpty()) {
            toast("还没有可操作的路线");
            return;
        }
        pendingAction = action;
        // Labels come from routeLabels in the same order as `routes`, so label index i is route i.
        searchItems = routeLabels();
        searchMulti = multiple;
        // In single-choice mode `checked` keeps whatever an earlier batch picker left, but that
        // mode never reads it.
        if (multiple) checked = new boolean[searchItems.length];

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择路线");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText search = new EditText(this);
        search.setHint("搜索路线名称");
        search.setSingleLine(true);
        search.addTextChangedListener(this);
        ListView listView = new ListView(this);
        searchList = listView;
        listView.setOnItemClickListener(this);
        search.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The list gets a fixed height of 1000 pixels.
        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1000));
        layout.addView(search);
        layout.addView(listView);
        builder.setView(layout);
        // Only batch pickers get a positive button; it sends BUTTON_POSITIVE to onClick, which
        // deletes the checked routes.
        if (multiple) builder.setPositiveButton("删除所选", this);
        builder.setNegativeButton("取消", null);
        searchDialog = builder.show();
        // An empty query matches every label, so the list starts out showing all items.
        applySearchFilter("");
    }

    /**
     * Same picker as showRoutes, built over all NFC history records.
     */
    private void showNfcs(String action, boolean multiple) {
        DataBaseNfcHistory db = new DataBaseNfcHistory(this);
        nfcs = db.getAllHistory();
        db.close();
        if (nfcs.isEmpty()) {
            toast("还没有可操作的 NFC 记录");
            return;
        }
        // pendingAction is assigned only after the emptiness check, so an empty history leaves any
        // earlier action in place.
        pendingAction = action;
        searchItems = nfcLabels();
        searchMulti = multiple;
        if (multiple) checked = new boolean[searchItems.length];

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择 NFC 记录");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText search = new EditText(this);
        search.setHint("搜索名称 / 包名");
        search.setSingleLine(true);
        search.addTextChangedListener(this);
        ListView listView = new ListView(this);
        searchList = listView;
        listView.setOnItemClickListener(this);
        search.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1000));
        layout.addView(search);
        layout.addView(listView);
        builder.setView(layout);
        if (multiple) builder.setPositiveButton("删除所选", this);
        builder.setNegativeButton("取消", null);
        searchDialog = builder.show();
        applySearchFilter("");
    }

    /**
     * Case-insensitive substring match over the labels, counted first and filled second so the
     * index array has exactly the needed size. Example: labels ["★ Home", "Work", "Homeward"] with
     * query " HOME " become "home" and give searchIndices [0, 2]; tapping filtered row 1 then acts
     * on item 2. The "★ " prefix is part of the label, so it can be searched for too.
     */
    private void applySearchFilter(CharSequence value) {
        String query = value == null ? "" : value.toString().toLowerCase().trim();
        if (searchItems == null) return;
        int count = 0;
        for (CharSequence item : searchItems) {
            if (item.toString().toLowerCase().contains(query)) count++;
        }
        // searchIndices maps positions in the filtered list back to searchItems
        int[] indices = new int[count];
        int cursor = 0;
        for (int i = 0; i < searchItems.length; i++) {
            if (searchItems[i].toString().toLowerCase().contains(query)) indices[cursor++] = i;
        }
        searchIndices = indices;
        CharSequence[] filtered = new CharSequence[indices.length];
        for (int i = 0; i < filtered.length; i++) filtered[i] = searchItems[indices[i]];
        // Batch and single pickers use different built-in row layouts.
        int layout = searchMulti ? android.R.layout.select_dialog_multichoice : android.R.layout.simple_list_item_1;
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(this, layout, filtered);
        if (searchList != null) {
            if (searchMulti) searchList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            searchList.setAdapter(adapter);
            // A new adapter resets the rows, so the saved check states are reapplied; they persist
            // across searches because they live in `checked`, keyed by unfiltered index.
            if (searchMulti && checked != null) {
                for (int i = 0; i < indices.length; i++) {
                    searchList.setItemChecked(i, checked[indices[i]]);
                }
            }
        }
    }

    /**
     * Favourite routes get a "★ " prefix; otherwise the label is just the route name.
     */
    private CharSequence[] routeLabels() {
        CharSequence[] values = new CharSequence[routes.size()];
        for (int i = 0; i < routes.size(); i++) {
            RouteInfo route = routes.get(i);
            StringBuilder label = new StringBuilder();
            if (FeatureStore.isFavorite(this, route)) label.append("★ ");
            label.append(route.name);
            values[i] = label.toString();
        }
        return values;
    }

    private CharSequence[] nfcLabels() {
        CharSequence[] values = new CharSequence[nfcs.size()];
        for (int i = 0; i < nfcs.size(); i++) {
            NfcHistoryInfo nfc = nfcs.get(i);
            // Falls back to the URL when the display name is empty, and always appends the package
            // name, e.g. "Door  ·  com.example.app".
            String name = TextUtils.isEmpty(nfc.displayName) ? nfc.url : nfc.displayName;
            values[i] = new StringBuilder(name).append("  ·  ").append(nfc.packageName).toString();
        }
        return values;
    }

    private void deleteCheckedRoutes() {
        DataBaseRoute db = new DataBaseRoute(this);
        int deleted = 0;
        // The flags match the routes snapshot taken when the picker opened. The count includes
        // every checked route whatever the delete call returned.
        for (int i = 0; i < checked.length; i++) {
            if (!checked[i]) continue;
            RouteInfo route = routes.get(i);
            // FeatureStore data for the route is removed before its database row is deleted.
            FeatureStore.removeRoute(this, route);
            db.deleteRoute(route.id);
            // Route sync is triggered once per deleted route, not once per batch.
            com.alronia.sync.SyncReporter.triggerRouteSync();
            deleted++;
        }
        db.close();
        toast("已删除 " + deleted + " 条路线");
        refreshStats();
    }

    private void deleteCheckedNfcs() {
        DataBaseNfcHistory db = new DataBaseNfcHistory(this);
        int deleted = 0;
        for (int i = 0; i < checked.length; i++) {
            if (!checked[i]) continue;
            NfcHistoryInfo nfc = nfcs.get(i);
            FeatureStore.removeNfcBinding(this, nfc.packageName, nfc.url);
            // Here the count adds up deleteById's return values, so records it reports as not
            // deleted are not counted.
            deleted += db.deleteById(nfc.id);
        }
        // The backup is written once, after all deletions, from the table's remaining contents,
        // and before the database is closed.
        com.alronia.utils.NfcHistoryBackupUtils.writeBackup(this, db.toJsonArray().toString());
        db.close();
        toast("已删除 " + deleted + " 条 NFC 记录");
        refreshStats();
    }

    private void showRename() {
        inputName = new EditText(this);
        inputName.setText(selectedRoute.name);
        inputName.setSingleLine(true);
        pendingAction = "route_rename_save";
        new AlertDialog.Builder(this)
                .setTitle("路线重命名")
                .setView(inputName)
                .setPositiveButton("保存", this)
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Reverses the order of the route's points, e.g. [A, B, C] becomes [A, B, C] read backwards as
     * [C, B, A], and saves them. A JSON parse error and a database update that changes no rows
     * both produce the same failure message. FeatureStore is migrated only on success.
     */
    private void reverseSelectedRoute() {
        String message;
        try {
            RouteInfo route = selectedRoute;
            JSONArray old = new JSONArray(route.pointsJson);
            JSONArray reversed = new JSONArray();
            for (int i = old.length() - 1; i >= 0; i--) {
                reversed.put(old.get(i));
            }
            DataBaseRoute db = new DataBaseRoute(this);
            int changed = db.updateRoutePoints(route.id, reversed.toString());
            // Route sync is triggered after the update call whether or not a row changed.
            com.alronia.sync.SyncReporter.triggerRouteSync();
            db.close();
            if (changed > 0) {
                FeatureStore.migrateRoute(this, selectedRoute, selectedRoute.name, reversed.toString());
                message = "路线方向已反转";
            } else {
                message = "反转失败，路线数据未改变";
            }
        } catch (Exception e) {
            message = "反转失败，路线数据未改变";
        }
        toast(message);
        refreshStats();
    }

    /**
     * Builds four prefilled fields, one per editable column of the selected record; saveNfcEdit
     * reads them back when Save is pressed.
     */
    private void showNfcEdit() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(24, 24, 24, 24);
        inputName = editField("显示名称", selectedNfc.displayName);
        inputPackage = editField("应用包名", selectedNfc.packageName);
        inputUrl = editField("URL（必填）", selectedNfc.url);
        inputTag = editField("标签 UID", selectedNfc.tagId);
        layout.addView(inputName);
        layout.addView(inputPackage);
        layout.addView(inputUrl);
        layout.addView(inputTag);
        pendingAction = "nfc_edit_save";
        new AlertDialog.Builder(this)
                .setTitle("编辑 NFC 记录")
                .setView(layout)
                .setPositiveButton("保存", this)
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Only the display name passes through Names.validate; the other fields go straight to
     * updateRecord, whose row count decides success.
     */
    private void saveNfcEdit() {
        String url = inputUrl.getText().toString();
        String name = inputName.getText().toString();
        if (!com.alronia.sync.Names.validate(this, name)) return;
        String packageName = inputPackage.getText().toString();
        String tagId = inputTag.getText().toString();
        DataBaseNfcHistory db = new DataBaseNfcHistory(this);
        int result = db.updateRecord(selectedNfc.id, name, packageName, url, tagId);
        if (result > 0) {
            // On success, bindings keyed by the old package and URL are moved to the new pair, and
            // the backup is rewritten from the updated table.
            FeatureStore.migrateNfcBinding(this, selectedNfc.packageName, selectedNfc.url, packageName, url);
            com.alronia.utils.NfcHistoryBackupUtils.writeBackup(this, db.toJsonArray().toString());
        }
        db.close();
        toast(result > 0 ? "NFC 记录已更新" : "保存失败：URL 不能为空，且包名与 URL 组合不能重复");
        refreshStats();
    }

    /**
     * Builds a one-line text field with a hint, an initial value and 16-pixel padding.
     */
    private EditText editField(String hint, String value) {
        EditText editText = new EditText(this);
        editText.setHint(hint);
        editText.setText(value);
        editText.setSingleLine(true);
        editText.setPadding(16, 16, 16, 16);
        return editText;
    }

    /**
     * Removes duplicate routes and then duplicate NFC records, reporting both counts. The NFC
     * backup is rewritten from the table after cleanup, before that database is closed.
     */
    private void cleanup() {
        DataBaseRoute db = new DataBaseRoute(this);
        int routeCount = db.cleanupDuplicates();
        db.close();
        DataBaseNfcHistory nfcDb = new DataBaseNfcHistory(this);
        int nfcCount = nfcDb.cleanupDuplicates();
        com.alronia.utils.NfcHistoryBackupUtils.writeBackup(this, nfcDb.toJsonArray().toString());
        nfcDb.close();
        toast("清理完成：路线 " + routeCount + " 条，NFC " + nfcCount + " 条");
        refreshStats();
    }

    /**
     * Rebuilds the summary from fresh queries. It counts routes, favourites and points, where a
     * route whose points JSON cannot be parsed adds no points. It also totals NFC use counts and
     * shows the recent route, or a placeholder when none is set.
     */
    private void refreshStats() {
        DataBaseRoute db = new DataBaseRoute(this);
        List<RouteInfo> routes = db.getAllRoutes();
        int routeCount = routes.size();
        int pointCount = 0;
        int favoriteCount = 0;
        for (RouteInfo route : routes) {
            if (FeatureStore.isFavorite(this, route)) favoriteCount++;
            try {
                JSONArray points = new JSONArray(route.pointsJson);
                pointCount += points.length();
            } catch (Exception ignored) {
            }
        }
        db.close();

        DataBaseNfcHistory nfcDb = new DataBaseNfcHistory(this);
        List<NfcHistoryInfo> nfcItems = nfcDb.getAllHistory();
        int nfcCount = nfcItems.size();
        int useCount = 0;
        for (NfcHistoryInfo item : nfcItems) {
            useCount += item.useCount;
        }
        nfcDb.close();

        String recent = FeatureStore.getRecent(this);
        if (TextUtils.isEmpty(recent)) recent = "暂无";
        String stats = "数据概览\n路线 " + routeCount + " 条 · 坐标点 " + pointCount
                + " 个 · 收藏 " + favoriteCount + " 条\n"
                + "NFC " + nfcCount + " 条 · 累计使用 " + useCount + " 次\n"
                + "最近路线：" + recent;
        if (statsView != null) statsView.setText(stats);
    }

    private void runSelfCheck() {
        StringBuilder sb = new StringBuilder();
        int bad = 0;
        // Counted as a failure when fine location permission is missing.
        boolean permFail = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
        if (permFail) bad++;
        sb.append(checkLine(R.string.ui_self_check_perm, !permFail));

        // Counted as a failure when GoUtils.isAllowMockLocation returns false.
        boolean mockFail = !GoUtils.isAllowMockLocation(this);
        if (mockFail) bad++;
        sb.append(checkLine(R.string.ui_self_check_mock, !mockFail));

        // Counted as a failure when the app may not draw overlays.
        boolean overlayFail = !Settings.canDrawOverlays(this);
        if (overlayFail) bad++;
        sb.append(checkLine(R.string.ui_self_check_overlay, !overlayFail));

        // Stays false, and so counts as a failure, if notifications are disabled or the check
        // throws.
        boolean notifyOk = false;
        try {
            NotificationManagerCompat manager = NotificationManagerCompat.from(this);
            if (manager != null) notifyOk = manager.areNotificationsEnabled();
        } catch (Throwable ignored) {
        }
        boolean notifyFail = !notifyOk;
        if (notifyFail) bad++;
        sb.append(checkLine(R.string.ui_self_check_notify, !notifyFail)).append("\n");
        // The closing line is either the all-OK text or the failure count formatted into its
        // resource string.
        sb.append(bad == 0 ? getString(R.string.ui_self_check_all_ok) : getString(R.string.ui_self_check_some_fail, bad));

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.ui_self_check_title))
                .setMessage(sb.toString())
                .setPositiveButton("知道了", null)
                .show();
    }

    /**
     * Formats one report line: a bullet, the label, a full-width colon, then the OK or failure
     * text.
     */
    private String checkLine(int labelId, boolean ok) {
        return "· " + getString(labelId) + "：" + getString(ok ? R.string.ui_self_check_ok : R.string.ui_self_check_fail) + "\n";
    }

    /**
     * Tries the last GPS fix and then the last network fix. A missing fix, or one at exactly 0,0,
     * is treated as no location. The copied text has six decimals, e.g. "31.230416, 121.473701".
     * Any throwable, such as the SecurityException getLastKnownLocation raises without permission,
     * gives the same no-location toast.
     */
    private void copyCurrentCoord() {
        try {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            if (locationManager != null) {
                best = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (best == null) best = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (best == null || (best.getLatitude() == 0.0 && best.getLongitude() == 0.0)) {
                toast(getString(R.string.ui_copy_coord_none));
                return;
            }
            String value = String.format("%.6f, %.6f", best.getLatitude(), best.getLongitude());
            AppShare.copyText(this, value);
            toast(getString(R.string.ui_copy_coord_done));
        } catch (Throwable e) {
            toast(getString(R.string.ui_copy_coord_none));
        }
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
