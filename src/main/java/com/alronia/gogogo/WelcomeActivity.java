/*
 * Gate screen shown before MainActivity. On create it draws under a transparent status bar, loads
 * default preferences, and either enables the Start button (disclaimer already accepted) or posts
 * a full-screen disclaimer dialog that must be confirmed by typing an exact text. Acceptance leads
 * to enableAppEntry, which requests location permissions; onRequestPermissionsResult sets
 * isPermission only when all are granted. startMainActivity then checks acceptance, network, GPS
 * and isPermission before launching MainActivity and finishing. The static ReqPermissions list and
 * the isPermission flag carry state between a request and its result.
 */
package com.alronia.gogogo;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.alronia.utils.GoUtils;
import com.alronia.utils.ThemeColorUtils;

import java.util.ArrayList;

public class WelcomeActivity extends AppCompatActivity {
    private static final String AUTHOR_QQ_URL = "";
    private static final String QQ_GROUP_URL = "";
    private static final String AUTHOR_QQ = "";
    /**
     * Stored in default SharedPreferences whenever the agree button succeeds; once true, later
     * launches skip the blocking dialog.
     */
    private static final String PREF_DISCLAIMER_ACCEPTED = "pref_disclaimer_accepted";

    // 用于存储权限的 ArrayList
    private static final ArrayList<String> ReqPermissions = new ArrayList<>();
    // SDK 权限申请的请求码
    private static final int SDK_PERMISSION_REQUEST = 127;
    // 是否有基本权限
    private boolean isPermission = false;
    /**
     * In-memory copy of acceptance for this instance, so entry works even if preferences is null
     * or the asynchronous apply has not yet been written.
     */
    private boolean disclaimerAcceptedThisLaunch = false;
    private Button startButton;
    private TextView authorButton;
    private TextView qqGroupButton;
    private TextView disclaimerButton;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置透明状态栏
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // These flags let content draw under the transparent status bar while keeping the inset
        // behaviour stable.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_welcome);
        ThemeColorUtils.applyViewTree(this, findViewById(android.R.id.content));
        // With readAgain false, XML defaults are written only for keys not yet stored, so existing
        // user settings are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences_main, false);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // 初始化控件
        startButton = findViewById(R.id.startButton);
        authorButton = findViewById(R.id.authorButton);
        qqGroupButton = findViewById(R.id.qqGroupButton);
        disclaimerButton = findViewById(R.id.disclaimerButton);
        ThemeColorUtils.applyViewTree(this, startButton);

        startButton.setOnClickListener(v -> startMainActivity());

        if (authorButton != null) {
            authorButton.setOnClickListener(v -> openAuthorQQ());
        }

        if (qqGroupButton != null) {
            qqGroupButton.setOnClickListener(v -> openLink(QQ_GROUP_URL));
        }

        if (disclaimerButton != null) {
            disclaimerButton.setOnClickListener(v -> showDisclaimerDialog(true));
        }

        // Start stays disabled until acceptance is known; the first-time dialog is posted so it
        // opens after the view is attached rather than in the middle of onCreate.
        startButton.setEnabled(false);
        if (hasAcceptedDisclaimer()) {
            enableAppEntry();
        } else {
            startButton.post(() -> showDisclaimerDialog(false));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == SDK_PERMISSION_REQUEST) {
            // A shorter result array, such as the empty one from an interrupted request, counts as
            // failure: two requested permissions with zero results toast and return.
            if (grantResults.length < ReqPermissions.size()) {
                GoUtils.DisplayToast(this, getResources().getString(R.string.app_error_permission));
                return;
            }

            // Any single denial, for example [GRANTED, DENIED], leaves isPermission false, so the
            // next Start tap requests again.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    GoUtils.DisplayToast(this, getResources().getString(R.string.app_error_permission));
                    return;
                }
            }

            isPermission = true;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void startMainActivity() {
        // Checks run in a fixed order: disclaimer, network, GPS, then permissions, and the first
        // failure stops with a toast or dialog. When permissions are still missing, the tap only
        // requests them, so the user must tap Start again after granting.
        if (!hasAcceptedDisclaimer()) {
            showDisclaimerDialog(false);
            return;
        }
        if (!GoUtils.isNetworkAvailable(this)) {
            GoUtils.DisplayToast(this, getResources().getString(R.string.app_error_network));
        } else if (!GoUtils.isGpsOpened(this)) {
            GoUtils.DisplayToast(this, getResources().getString(R.string.app_error_gps));
        } else {
            if (isPermission) {
                // Reuse an existing MainActivity and clear the activities above it
                Intent launchIntent = new Intent(this, MainActivity.class);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(launchIntent);
                // Finishing removes the welcome screen so Back from MainActivity does not return
                // here.
                finish();
            } else {
                checkDefaultPermissions();
            }
        }
    }

    /**
     * viewOnly true is the reread mode from the disclaimer button: the confirmation is prefilled
     * and locked, reject only closes, and agree does not call enableAppEntry. viewOnly false is
     * the blocking gate: back and outside touches do nothing, reject closes this and the
     * activities beneath it via finishAffinity, and agree needs the typed text.
     */
    private void showDisclaimerDialog(boolean viewOnly) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_disclaimer, null);
        AlertDialog dialog = new AlertDialog.Builder(this)
            .create();
        dialog.setView(dialogView);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        if (dialog.getWindow() != null) {
            // 透明窗口背景
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
            params.copyFrom(dialog.getWindow().getAttributes());
            // 弹窗铺满整个窗口
            params.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
            params.height = android.view.WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(params);
        }

        Button rejectButton = dialogView.findViewById(R.id.btnDisclaimerReject);
        Button agreeButton = dialogView.findViewById(R.id.btnDisclaimerAgree);
        EditText confirmEdit = dialogView.findViewById(R.id.etDisclaimerConfirm);
        if (viewOnly && confirmEdit != null) {
            confirmEdit.setText(getString(R.string.ui_disclaimer_confirm_text));
            confirmEdit.setEnabled(false);
        }

        rejectButton.setOnClickListener(v -> {
            dialog.dismiss();
            if (!viewOnly) {
                finishAffinity();
            }
        });

        agreeButton.setOnClickListener(v -> {
            String expectedConfirmText = getString(R.string.ui_disclaimer_confirm_text);
            String inputText = confirmEdit != null && confirmEdit.getText() != null
                    ? confirmEdit.getText().toString().trim()
                    : "";
            // Matching is exact after trimming outer whitespace, so differences in case or inner
            // spacing are rejected; view-only mode skips the check.
            if (!viewOnly && !expectedConfirmText.equals(inputText)) {
                GoUtils.DisplayToast(this, getString(R.string.ui_disclaimer_confirm_error));
                return;
            }

            // Acceptance is recorded in memory and in preferences, even from view-only mode.
            disclaimerAcceptedThisLaunch = true;
            if (preferences != null) {
                preferences.edit().putBoolean(PREF_DISCLAIMER_ACCEPTED, true).apply();
            }
            dialog.dismiss();
            if (!viewOnly) {
                enableAppEntry();
            }
        });
    }

    /**
     * Finds the confirmation field through the clicked view's root, fills in the expected text
     * with the cursor at its end, also copies the text to the clipboard when the service is a
     * ClipboardManager, then shows a toast.
     */
    public void onDisclaimerQuickFillClick(View view) {
        View rootView = view.getRootView();
        if (rootView == null) {
            return;
        }

        EditText confirmEdit = rootView.findViewById(R.id.etDisclaimerConfirm);
        if (confirmEdit == null) {
            return;
        }

        String confirmText = getString(R.string.ui_disclaimer_confirm_text);
        confirmEdit.setText(confirmText);
        confirmEdit.setSelection(confirmText.length());

        Object clipboardService = getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardService instanceof ClipboardManager) {
            ClipboardManager clipboardManager = (ClipboardManager) clipboardService;
            clipboardManager.setPrimaryClip(ClipData.newPlainText("免责声明确认", confirmText));
        }

        GoUtils.DisplayToast(this, "已自动填入文本框");
    }

    private void openAuthorQQ() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=" + AUTHOR_QQ));
            startActivity(intent);
        } catch (Exception ignored) {
            openLink(AUTHOR_QQ_URL);
        }
    }

    /**
     * True if accepted during this instance or stored earlier; with null preferences only the
     * in-memory flag counts.
     */
    private boolean hasAcceptedDisclaimer() {
        return disclaimerAcceptedThisLaunch
                || (preferences != null && preferences.getBoolean(PREF_DISCLAIMER_ACCEPTED, false));
    }

    /**
     * Called on launch when acceptance is already stored and after a first-time agree, so the
     * location permission prompt follows at once.
     */
    private void enableAppEntry() {
        if (startButton != null) {
            startButton.setEnabled(true);
        }
        checkDefaultPermissions();
    }

    private void openLink(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            GoUtils.DisplayToast(this, "未找到可打开的应用");
        }
    }

    /**
     * Rebuilds the shared static list each time, so results are compared only against the current
     * request. If fine and coarse location are both already granted, isPermission becomes true
     * without a system dialog; otherwise code 127 is requested and the answer arrives in
     * onRequestPermissionsResult.
     */
    private void checkDefaultPermissions() {
        // 动态申请权限
        ReqPermissions.clear();
        // 定位权限
        addPermissionIfNeeded(Manifest.permission.ACCESS_FINE_LOCATION);
        addPermissionIfNeeded(Manifest.permission.ACCESS_COARSE_LOCATION);

        // 进行权限请求
        if (ReqPermissions.isEmpty()) {
            isPermission = true;
        } else {
            requestPermissions(ReqPermissions.toArray(new String[0]), SDK_PERMISSION_REQUEST);
        }
    }

    private void addPermissionIfNeeded(String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            ReqPermissions.add(permission);
        }
    }
}
