/*
 * Builds the about screen by theming the window, inflating the layout, filling the version label,
 * recoloring the header views from the user's accent color, and wiring the back button and
 * copy-info row. The version string is a literal that appears again in the clipboard text of
 * copyTechInfo, so the two must be changed together. Sharing goes through AppShare; shareApp's
 * public (View) signature is the form an XML onClick attribute requires.
 */
package com.alronia.gogogo;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class AboutActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the window is styled before any layout view exists.
        com.alronia.utils.ThemeColorUtils.applyWindow(this);
        setContentView(R.layout.activity_about);
        bindHeader();
        // Runs after bindHeader; it changes only the version view's background and color, so the
        // text set there is kept.
        applyThemeColor();
        bindActions();
    }

    private void bindHeader() {
        TextView version = findViewById(R.id.tvAboutVersion);
        version.setText(getString(R.string.ui_version_prefix, "1.18.2"));
    }

    private void applyThemeColor() {
        int accent = com.alronia.utils.ThemeColorUtils.getAccentColor(this);
        // The gradient runs top-left to bottom-right through three colors: dark blended 46% toward
        // black, then dark, then the accent itself.
        int dark = com.alronia.utils.ThemeColorUtils.darken(accent);

        View hero = findViewById(R.id.aboutHero);
        if (hero != null) {
            android.graphics.drawable.GradientDrawable draw = new android.graphics.drawable.GradientDrawable(
                    android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                    new int[]{com.alronia.utils.ThemeColorUtils.blend(dark, Color.BLACK, 0.46f), dark, accent});
            // 32 is in dp; dp() converts it to pixels so the rounding looks the same at every
            // screen density.
            draw.setCornerRadius(com.alronia.utils.ThemeColorUtils.dp(this, 32));
            hero.setBackground(draw);
        }

        TextView logo = findViewById(R.id.tvAboutLogo);
        if (logo != null) {
            logo.setBackground(com.alronia.utils.ThemeColorUtils.roundedStroke(
                    Color.argb(36, 255, 255, 255), Color.argb(72, 255, 255, 255), 22, this));
            logo.setTextColor(Color.WHITE);
        }

        TextView pill = findViewById(R.id.tvAboutVersion);
        if (pill != null) {
            pill.setBackground(com.alronia.utils.ThemeColorUtils.roundedStroke(
                    Color.argb(42, 255, 255, 255), Color.argb(68, 255, 255, 255), 999, this));
            pill.setTextColor(Color.WHITE);
        }

        TextView footer = findViewById(R.id.tvFooterBrand);
        if (footer != null) {
            footer.setTextColor(accent);
        }
    }

    private void bindActions() {
        // Unlike the other lookups, btnBack has no null check, so onCreate throws if the layout
        // lacks that view.
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        View techRow = findViewById(R.id.rowCopyTechInfo);
        if (techRow != null) {
            techRow.setOnClickListener(v -> copyTechInfo());
        }
    }

    private void copyTechInfo() {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // With no clipboard service the method returns silently, and no toast is shown.
        if (cm == null) return;
        String text = "莹星.路线NFC"
                + "\n版本：1.18.2"
                + "\n能力：路线与 NFC 实用工具、完整数据迁移、界面颜色实时切换、首页稳定保护";
        cm.setPrimaryClip(ClipData.newPlainText("莹星技术信息", text));
        Toast.makeText(this, "已复制，方便反馈问题和快速获得帮助", Toast.LENGTH_SHORT).show();
    }

    public void shareApp(View v) {
        AppShare.share(this);
    }
}
