/*
 * Manages the saved-route library screen. Routes are loaded from DataBaseRoute into mAllRouteList,
 * narrowed by the search box into mRouteList, sorted with RouteSort and shown through an
 * ArrayAdapter built directly over mRouteList. A tap either opens the route in RouteRunActivity
 * or, in multi-select mode, toggles its id in mSelected, which the bottom bar uses for batch
 * delete or clipboard export. Single-route export, delete and clipboard import go through
 * AlertDialogs, and every change ends in refreshList, which reloads from the database and
 * reapplies the current query so the list and the filter stay in step.
 */
package com.alronia.gogogo;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.alronia.database.DataBaseRoute;
import com.alronia.sync.SyncReporter;
import com.alronia.utils.FeatureStore;
import com.alronia.utils.GoUtils;

import java.util.ArrayList;

public class RouteActivity extends BaseActivity {
    /**
     * Route store created in onCreate; refreshList reads from it, and the import and delete
     * handlers write to it.
     */
    private DataBaseRoute mDB;
    private ListView mListView;
    private TextView mTvNoData;
    /**
     * Rebuilt on each non-empty filter pass and backed by mRouteList itself, so sorting that list
     * in place and then calling notifyDataSetChanged reorders the rows without building a new
     * adapter.
     */
    private ArrayAdapter<DataBaseRoute.RouteInfo> mAdapter;
    private EditText mEtRouteSearch; // 搜索输入框
    private java.util.List<DataBaseRoute.RouteInfo> mAllRouteList; // 原始全量数据，筛选前保留
    private java.util.List<DataBaseRoute.RouteInfo> mRouteList; // 当前展示的（可排序/筛选）列表视图
    /**
     * Holds one of RouteSort's mode constants; onSortClick steps it, and applySort builds a
     * comparator from it.
     */
    private int mSortMode = RouteSort.RECENT;
    /**
     * When true, row taps change the selection instead of opening a route, and updateMultiBar
     * shows or hides the batch bar from it.
     */
    private boolean mMultiMode = false;
    /**
     * Raw set of route ids, boxed as Integer, picked in multi mode. It is created on first use and
     * emptied whenever multi mode is toggled. Delete and export cast each element back to Integer.
     */
    private java.util.Set mSelected;
    /**
     * Bar holding the batch actions; it is looked up once in bindMultiBar.
     */
    private android.view.View mMultiBar;
    private android.widget.TextView mTvMultiCount;

    /**
     * Sorts mRouteList in place with a RouteSort built from mSortMode. Because the adapter shares
     * this list, callers only need to notify the adapter afterwards.
     */
    private void applySort() {
        if (mRouteList != null && mRouteList.size() >= 2) {
            java.util.Collections.sort(mRouteList, new RouteSort(mSortMode));
        }
    }

    /**
     * Routes a row tap: outside multi mode it opens the route, and inside multi mode it toggles
     * that row's selection. The view argument is not used.
     */
    private void onItemTap(android.view.View view, int position) {
        if (!mMultiMode) {
            openRouteRun(position);
            return;
        }
        toggleSelect(position);
    }

    /**
     * Flips whether the tapped route's id is in mSelected, then refreshes the bar. The key is the
     * id, not the position, so the selection stays with the same route when the list is re-sorted
     * or filtered.
     */
    private void toggleSelect(int position) {
        if (mRouteList == null || position < 0 || position >= mRouteList.size()) return;
        DataBaseRoute.RouteInfo info = mRouteList.get(position);
        if (info == null) return;
        int id = info.id;
        if (mSelected == null) {
            mSelected = new java.util.HashSet();
        }
        if (mSelected.contains(id)) {
            mSelected.remove(id);
        } else {
            mSelected.add(id);
        }
        updateMultiBar();
    }

    /**
     * Brings the bar's visibility and its selected-count label in line with mMultiMode and
     * mSelected. It is called after every change to either one.
     */
    private void updateMultiBar() {
        if (mMultiBar != null) {
            mMultiBar.setVisibility(mMultiMode ? android.view.View.VISIBLE : android.view.View.GONE);
        }
        if (mTvMultiCount != null) {
            int n = mSelected == null ? 0 : mSelected.size();
            mTvMultiCount.setText(n > 0 ? getString(R.string.ui_multi_count, n)
                    : getString(R.string.ui_multi_none));
        }
    }

    /**
     * Looks a route up by id in the unfiltered list, so export can still reach selected routes
     * that the current search hides. It returns null when no route matches.
     */
    private DataBaseRoute.RouteInfo findRoute(int id) {
        if (mAllRouteList == null) return null;
        for (DataBaseRoute.RouteInfo info : mAllRouteList) {
            if (info != null && info.id == id) return info;
        }
        return null;
    }

    /**
     * Deletes one route row and swallows any failure, so one bad id does not stop the rest of a
     * batch delete.
     */
    private void deleteOne(int id) {
        try { mDB.deleteRoute(id); } catch (Throwable ignored) {}
    }

    /**
     * Toggles multi-select mode, always starts with an empty selection, and refreshes the bar.
     */
    public void onMultiClick(android.view.View view) {
        mMultiMode = !mMultiMode;
        if (mSelected == null) {
            mSelected = new java.util.HashSet();
        }
        mSelected.clear();
        updateMultiBar();
        if (mMultiMode) com.alronia.utils.GoUtils.DisplayToast(this, getString(R.string.ui_route_multi_on));
    }

    /**
     * Leaves multi mode and refreshes the bar.
     */
    public void onMultiCancel(android.view.View view) {
        mMultiMode = false;
        if (mSelected != null) {
            mSelected.clear();
        }
        updateMultiBar();
    }

    /**
     * Asks for confirmation before a batch delete. The message carries the number of selected
     * routes, and the positive button runs performMultiDelete.
     */
    public void onMultiDelete(android.view.View view) {
        if (mSelected == null || mSelected.size() == 0) {
            com.alronia.utils.GoUtils.DisplayToast(this, getString(R.string.ui_multi_none));
            return;
        }
        int total = mSelected.size();
        androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.ui_multi_delete));
        dialog.setMessage(getString(R.string.ui_multi_delete_confirm, total));
        dialog.setPositiveButton("删除", (d, w) -> performMultiDelete());
        dialog.setNegativeButton("取消", null);
        dialog.show();
    }

    /**
     * Deletes every selected id. It then clears the selection and leaves multi mode before
     * refreshList reloads from the database, so no deleted row stays on screen.
     */
    public void performMultiDelete() {
        if (mSelected == null) return;
        java.util.Iterator it = mSelected.iterator();
        while (it.hasNext()) {
            // Unboxes each element; toggleSelect only ever adds autoboxed int ids.
            deleteOne((Integer) it.next());
        }
        mSelected.clear();
        mMultiMode = false;
        updateMultiBar();
        refreshList();
    }

    /**
     * Copies the selected routes to the clipboard as one text block. Each route adds its name
     * line, its points JSON line and a blank line, so two routes give name1, json1, blank, name2,
     * json2, blank.
     */
    public void onMultiExport(android.view.View view) {
        if (mSelected == null || mSelected.size() == 0) {
            com.alronia.utils.GoUtils.DisplayToast(this, getString(R.string.ui_multi_none));
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (Object key : mSelected) {
            DataBaseRoute.RouteInfo info = findRoute((Integer) key);
            if (info == null) continue;
            sb.append(info.name).append("\n").append(info.pointsJson).append("\n\n");
        }
        AppShare.copyText(this, sb.toString());
        com.alronia.utils.GoUtils.DisplayToast(this, getString(R.string.ui_multi_export_done));
    }

    /**
     * Cycles the sort mode, re-sorts the shared list in place and notifies the adapter, then shows
     * a toast naming the order.
     */
    public void onSortClick(android.view.View view) {
        int next = mSortMode + 1;
        mSortMode = next < 4 ? next : 0;
        applySort();
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
        int tip = (mSortMode == RouteSort.RECENT) ? R.string.ui_route_sort_recent
            : (mSortMode == RouteSort.NAME) ? R.string.ui_route_sort_name
            : (mSortMode == RouteSort.POINTS) ? R.string.ui_route_sort_points
            : R.string.ui_route_sort_distance;
        com.alronia.utils.GoUtils.DisplayToast(this, getString(tip));
    }

    /**
     * Rebuilds mRouteList from mAllRouteList with a case-insensitive substring match on the route
     * name, sorts it, and switches between the list and the empty-state text. An empty or
     * whitespace-only query reuses mAllRouteList itself, so the sort then also reorders the full
     * list.
     */
    private void applyRouteFilter(String query) {
        if (mAllRouteList == null) return;
        String q = query == null ? "" : query.trim();
        q = q.toLowerCase(java.util.Locale.ROOT);
        java.util.List filtered;
        if (TextUtils.isEmpty(q)) {
            filtered = mAllRouteList;
        } else {
            filtered = new ArrayList<>();
            java.util.Iterator<DataBaseRoute.RouteInfo> it = mAllRouteList.iterator();
            while (it.hasNext()) {
                DataBaseRoute.RouteInfo info = it.next();
                String name = info.name;
                // Routes without a name never match a non-empty query.
                if (name == null) {
                    continue;
                }
                if (name.toLowerCase(java.util.Locale.ROOT).contains(q)) {
                    filtered.add(info);
                }
            }
        }
        mRouteList = filtered;
        applySort();
        // With no rows, the adapter is detached and the no-data text is shown instead.
        if (filtered.isEmpty()) {
            mListView.setVisibility(View.GONE);
            mTvNoData.setVisibility(View.VISIBLE);
            mListView.setAdapter(null);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mTvNoData.setVisibility(View.GONE);
            // Resource id 0 is passed because getView inflates its own row layout, and each row
            // reads from mRouteList, which is also the adapter's backing list.
            mAdapter = new ArrayAdapter<DataBaseRoute.RouteInfo>(this, 0, mRouteList) {
                @NonNull
                @Override
                public View getView(@NonNull int position, @NonNull View v, @NonNull ViewGroup parent) {
                    View rowView = v;
                    // Reuses the recycled row when one is given and inflates only when there is
                    // none.
                    if (rowView == null) {
                        rowView = LayoutInflater.from(getContext())
                                .inflate(R.layout.route_item, parent, false);
                    }
                    DataBaseRoute.RouteInfo item = mRouteList.get(position);
                    // A null entry leaves the recycled row's old text in place. The edit button
                    // opens the same action menu as a long press.
                    if (item != null) {
                        ((TextView) rowView.findViewById(R.id.routeItemTitle)).setText(item.name);
                        ((TextView) rowView.findViewById(R.id.routeItemSubtitle)).setText(item.creatTime);
                        rowView.findViewById(R.id.itemMore).setOnClickListener(view -> openRouteMenu(position));
                    }
                    return rowView;
                }
            };
            mListView.setAdapter(mAdapter);
        }
    }

    /**
     * Reloads every route from the database and reapplies whatever text is in the search box, so a
     * refresh keeps the user's current filter.
     */
    private void refreshList() {
        mAllRouteList = mDB.getAllRoutes();
        String query = mEtRouteSearch != null ? mEtRouteSearch.getText().toString() : "";
        applyRouteFilter(query);
    }

    /**
     * Binds the multi-select views and sets their first state; initView calls it before the list
     * is set up.
     */
    private void bindMultiBar() {
        mMultiBar = findViewById(R.id.multi_bar);
        mTvMultiCount = findViewById(R.id.tv_multi_count);
        updateMultiBar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Matches the status bar to the screen's background colour from the current theme.
        getWindow().setStatusBarColor(getResources().getColor(R.color.ui_background, getTheme()));
        setContentView(R.layout.activity_route);
        findViewById(R.id.btnRouteBack).setOnClickListener(v -> finish());
        // Created here, before onResume, whose refreshList reads from it.
        mDB = new DataBaseRoute(this);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made while this screen was not visible.
        refreshList();
    }

    private void initView() {
        bindMultiBar();

        mListView = findViewById(R.id.route_list_view);
        mTvNoData = findViewById(R.id.route_no_data);
        FloatingActionButton fab = findViewById(R.id.fab_import);
        fab.setOnClickListener(v -> showImportDialog());
        // A short tap goes through onItemTap so multi mode can intercept it, while a long press
        // always opens the action menu.
        mListView.setOnItemClickListener((parent, view, position, id) -> onItemTap(view, position));
        mListView.setOnItemLongClickListener((parent, view, position, id) -> {
            openRouteMenu(position);
            return true;
        });
        // 绑定路线库搜索框（文本变化即筛选）
        mEtRouteSearch = findViewById(R.id.etNfcHistorySearch);
        if (mEtRouteSearch != null) {
            mEtRouteSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Filters on every keystroke, using the full current text.
                    applyRouteFilter(s == null ? "" : s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    /**
     * Imports a route from the clipboard. The first clip item's text is canonicalized by
     * RouteParser, and only if that succeeds is the user asked for a name. Saving stores the
     * canonical text rather than the raw clipboard text, triggers a route sync and refreshes the
     * list.
     */
    private void showImportDialog() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null && clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemCount() != 0) {
            CharSequence clipItem = clipboard.getPrimaryClip().getItemAt(0).getText();
            if (TextUtils.isEmpty(clipItem)) {
                GoUtils.DisplayToast(this, getString(R.string.ui_route_import_invalid_clipboard));
                return;
            }
            // 校验剪贴板内容，并统一为标准化文本
            String clipText = clipItem.toString();
            final String canonicalPoints;
            try {
                // Any exception from canonicalize counts as invalid clipboard content, so
                // malformed text never reaches the dialog or the database.
                canonicalPoints = com.alronia.enhanced.RouteParser.canonicalize(clipText);
            } catch (Exception e) {
                GoUtils.DisplayToast(this, getString(R.string.ui_route_import_invalid_clipboard));
                return;
            }
            final EditText editText = new EditText(this);
            editText.setHint(getString(R.string.ui_route_import_name_hint));
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.ui_route_import_title))
                    .setMessage(getString(R.string.ui_route_import_detected))
                    .setView(editText)
                    .setPositiveButton("保存", (dialog, which) -> {
                        String routeName = editText.getText().toString().trim();
                        if (TextUtils.isEmpty(routeName)) {
                            // A blank name falls back to a fixed prefix plus the current epoch
                            // milliseconds, so repeated unnamed imports get distinct names unless
                            // two happen in the same millisecond.
                            routeName = "未命名路线_" + System.currentTimeMillis();
                        }
                        mDB.saveRoute(routeName, canonicalPoints);
                        SyncReporter.triggerRouteSync();
                        GoUtils.DisplayToast(RouteActivity.this, getString(R.string.ui_route_import_success));
                        refreshList();
                    })
                    .setNegativeButton("取消", null)
                    .show();
        } else {
            GoUtils.DisplayToast(this, getString(R.string.ui_route_import_empty_clipboard));
        }
    }

    /**
     * Opens the export and delete menu for the row at this position in the list currently shown.
     */
    public void openRouteMenu(int position) {
        if (mRouteList == null || position < 0 || position >= mRouteList.size()) {
            return;
        }
        showActionDialog(mRouteList.get(position));
    }

    private void showActionDialog(DataBaseRoute.RouteInfo item) {
        // The order of the options matters: index 0 is export and index 1 is delete, matching the
        // switch below.
        String[] options = {getString(R.string.ui_route_action_export), getString(R.string.ui_route_action_delete)};
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.ui_route_action_title, item.name))
                .setItems(options, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            exportRoute(item);
                            break;
                        case 1:
                            confirmDelete(item);
                            break;
                        default:
                            break;
                    }
                })
                .show();
    }

    private void exportRoute(DataBaseRoute.RouteInfo item) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Puts the route's stored points JSON on the clipboard as plain text, labelled RouteData.
        clipboard.setPrimaryClip(ClipData.newPlainText("RouteData", item.pointsJson));
        GoUtils.DisplayToast(this, getString(R.string.ui_route_export_success));
    }

    /**
     * After confirmation, removes the route from FeatureStore and from the database, triggers a
     * sync and reloads the list. All of this runs in the dialog's click handler, so cancelling
     * changes nothing.
     */
    private void confirmDelete(DataBaseRoute.RouteInfo item) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.ui_route_action_delete))
                .setMessage(getString(R.string.ui_route_delete_confirm, item.name))
                .setPositiveButton("删除", (dialog, which) -> {
                    FeatureStore.removeRoute(this, item);
                    mDB.deleteRoute(item.id);
                    SyncReporter.triggerRouteSync();
                    GoUtils.DisplayToast(RouteActivity.this, getString(R.string.ui_route_deleted));
                    refreshList();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Starts RouteRunActivity for the chosen row and passes only the route name in the route_name
     * extra. Any failure while starting is ignored, and the user stays on this screen.
     */
    public void openRouteRun(int position) {
        if (mRouteList == null || position < 0 || position >= mRouteList.size()) {
            return;
        }
        try {
            DataBaseRoute.RouteInfo item = mRouteList.get(position);
            if (item != null) {
                Intent intent = new Intent(getApplicationContext(), RouteRunActivity.class);
                // 传递路线名称，由 RouteRunActivity 查库
                intent.putExtra("route_name", item.name);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } catch (Throwable ignored) {
            // 打开失败时静默
        }
    }
}
