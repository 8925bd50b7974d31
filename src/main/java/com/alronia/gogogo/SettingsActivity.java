/*
 * Settings: display mode (follow the system, light or dark), the theme colour, the install id card
 * and the NFC switches. All of them are kept in yx_settings_sections; TagArchive and the NFC screen
 * read the switches. EnhancedRuntime fills the version label tvAppVersion.
 */
package com.alronia.gogogo;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.alronia.utils.GoUtils;
import com.alronia.utils.ThemeColorUtils;

public class SettingsActivity extends BaseActivity {
    /** Display mode: one of AppCompatDelegate's MODE_NIGHT_FOLLOW_SYSTEM, MODE_NIGHT_NO, MODE_NIGHT_YES. */
    public static final String KEY_NIGHT_MODE = "settings_night_mode";

    /**
     * Rebuilt from scratch by renderAccents after every pick, holding the current-colour line, one
     * pill per theme option and the reset pill.
     */
    private LinearLayout accentList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeColorUtils.applyWindow(this);
        setContentView(R.layout.activity_settings);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        View card = findViewById(R.id.card_install_id);
        card.setOnClickListener(v -> AppShare.openId(this));
        card.setOnLongClickListener(new InstallIdCopyListener(this));

        LinearLayout appearance = findViewById(R.id.itemAppearance);
        RadioGroup modes = new RadioGroup(this);
        modes.setOrientation(RadioGroup.HORIZONTAL);
        // labels, actions and values are index-aligned: entry i of each describes the same chip,
        // so reordering one array without the others would pair a label with the wrong mode.
        int[] labels = {R.string.ui_theme_chip_system, R.string.ui_theme_chip_light, R.string.ui_theme_chip_dark};
        View.OnClickListener[] actions = {new NightModeSystemListener(this),
                new NightModeOffListener(this), new NightModeOnListener(this)};
        int[] values = {AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.MODE_NIGHT_NO,
                AppCompatDelegate.MODE_NIGHT_YES};
        // With nothing stored yet, the follow-the-system chip is the one that starts checked.
        int current = prefs().getInt(KEY_NIGHT_MODE, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        for (int i = 0; i < 3; i++) {
            RadioButton chip = new RadioButton(this);
            chip.setText(labels[i]);
            chip.setOnClickListener(actions[i]);
            // Width 0 with weight 1 splits the row into three equal chips.
            modes.addView(chip, new RadioGroup.LayoutParams(0, RadioGroup.LayoutParams.WRAP_CONTENT, 1f));
            // Only the chip whose mode equals the stored value is checked; a stored value outside
            // the three leaves none checked.
            chip.setChecked(values[i] == current);
        }
        appearance.addView(modes);
        accentList = new LinearLayout(this);
        accentList.setOrientation(LinearLayout.VERTICAL);
        appearance.addView(accentList);
        renderAccents();

        LinearLayout nfc = findViewById(R.id.itemNotification);
        addSwitch(nfc, "读取到无链接标签时自动存档", "settings_nfc_read_auto_save");
        addSwitch(nfc, "跳转时自动保存到历史记录", "settings_nfc_auto_save");
        addSwitch(nfc, "跳转成功后提示", "settings_nfc_jump_notice");
        addSwitch(nfc, "读取标签后提示结果", "settings_nfc_read_notice");

        // Runs after every switch, chip and pill above has been added, so the theme tint reaches
        // them too.
        ThemeColorUtils.applyViewTree(this, findViewById(android.R.id.content));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read in onResume rather than onCreate, so the short id is refreshed each time the screen
        // comes back; an empty id shows the not-yet-generated text.
        String id = AppShare.installId(this);
        ((TextView) findViewById(R.id.tv_install_short)).setText(id.length() == 0 ? "暂未生成" : AppShare.shortId(id));
    }

    /**
     * The mode is saved before setDefaultNightMode, because that call can recreate the activity
     * and the new instance must find the stored value to check the right chip.
     */
    public void applyNightMode(int mode) {
        prefs().edit().putInt(KEY_NIGHT_MODE, mode).apply();
        GoUtils.DisplayToast(this, getString(R.string.ui_theme_applied));
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    /**
     * Theme colour choices: the current colour is named first and the chosen one is highlighted;
     * a pick or a reset recolours the whole screen.
     */
    private void renderAccents() {
        // Clearing first makes each render replace the list; without it every pick would append a
        // second copy.
        accentList.removeAllViews();
        String name = ThemeColorUtils.getAccentName(this);
        TextView now = new TextView(this);
        now.setText("当前主题色：" + name + "（" + ThemeColorUtils.colorToHex(ThemeColorUtils.getAccentColor(this)) + "）");
        accentList.addView(now);
        for (ThemeColorUtils.ThemeColorOption option : ThemeColorUtils.getThemeOptions()) {
            // An option is highlighted when its name equals the stored accent name, so two options
            // sharing a name would both light up.
            addAccent(option.name + " · " + option.desc, option.name.equals(name),
                    v -> ThemeColorUtils.saveAccent(this, option.name, option.color));
        }
        addAccent("恢复默认主题色", false, v -> ThemeColorUtils.resetAccent(this));
    }

    private void addAccent(String text, boolean selected, View.OnClickListener save) {
        TextView pill = ThemeColorUtils.makePill(this, text, selected);
        // Save first, then re-render so the highlight moves to the new choice, then recolour the
        // screen with the saved colour.
        pill.setOnClickListener(v -> {
            save.onClick(v);
            renderAccents();
            ThemeColorUtils.applyFullTheme(this);
            GoUtils.DisplayToast(this, getString(R.string.ui_theme_applied));
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = ThemeColorUtils.dp(this, 8);
        accentList.addView(pill, lp);
    }

    private void addSwitch(LinearLayout parent, String label, String key) {
        Switch sw = new Switch(this);
        sw.setText(label);
        // A key never written reads as true, so every switch starts on until the user turns it
        // off.
        sw.setChecked(prefs().getBoolean(key, true));
        // Each flip is written at once, so readers of these keys see the new value without this
        // screen saving anything on exit.
        sw.setOnCheckedChangeListener((b, on) -> prefs().edit().putBoolean(key, on).apply());
        parent.addView(sw);
    }

    private SharedPreferences prefs() {
        return ThemeColorUtils.getThemePrefs(this);
    }
}
