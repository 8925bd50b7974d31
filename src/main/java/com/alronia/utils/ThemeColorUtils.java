/*
 * Stores a user-chosen accent color in shared preferences and restyles an activity's window and
 * its whole view tree around that color. saveAccent writes the name and color together, and
 * getAccentColor reads the color back, falling back to DEFAULT_COLOR. Color helpers make lighter
 * and darker shades by blending with white or black, and drawable factories turn those shades into
 * rounded backgrounds, gradients and state lists. applyFullTheme walks the hierarchy depth-first
 * and styles each view by its class, its lower-case resource id name, and whether its current
 * colors look like a brand color.
 */
package com.alronia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class ThemeColorUtils {
    /**
     * Preference file shared by every reader and writer here; the accent name and color keys below
     * live in it.
     */
    public static final String PREF_NAME = "yx_settings_sections";
    public static final String KEY_THEME_COLOR = "settings_theme_color";
    public static final String KEY_THEME_COLOR_NAME = "settings_theme_color_name";

    /**
     * Used both as the fallback when no accent is saved and as one of the colors isBrandLikeColor
     * recognises, so views still painted in it get recoloured.
     */
    public static final int DEFAULT_COLOR = Color.rgb(11, 111, 120);
    public static final String DEFAULT_NAME = "曜石青蓝";

    /**
     * These fixed colors are read only by isBrandLikeColor; a view whose text, tint or card color
     * is within 8 per channel of one of them is treated as accent-colored and repainted with the
     * current accent.
     */
    private static final int OLD_XML_TEAL = Color.rgb(0, 150, 136);
    private static final int OLD_XML_TEAL_DARK = Color.rgb(0, 105, 92);
    private static final int OLD_XML_TEAL_LIGHT = Color.rgb(77, 182, 172);
    private static final int OLD_XML_GREEN = Color.rgb(0, 128, 0);
    private static final int OLD_UI_TEAL_LIGHT = Color.rgb(230, 244, 241);
    private static final int OLD_UI_BLUE = Color.rgb(37, 99, 235);
    private static final int OLD_UI_PURPLE = Color.rgb(67, 56, 202);
    private static final int OLD_UI_INDIGO = Color.rgb(79, 70, 229);
    private static final int OLD_UI_YELLOW = Color.rgb(180, 83, 9);
    private static final int OLD_TEAL = Color.rgb(19, 165, 165);
    private static final int OLD_TEAL_DARK = Color.rgb(11, 143, 149);
    private static final int OLD_BLUE = Color.rgb(58, 141, 255);
    private static final int OLD_PURPLE = Color.rgb(123, 97, 255);
    private static final int OLD_YELLOW = Color.rgb(242, 182, 61);
    private static final int OLD_INDIGO = Color.rgb(79, 125, 243);
    private static final int OLD_ACCENT = Color.rgb(0, 137, 123);

    private ThemeColorUtils() {
    }

    /**
     * Immutable description of one selectable accent, holding the display name, the color to save
     * and a short description.
     */
    public static class ThemeColorOption {
        public final String name;
        public final int color;
        public final String desc;

        public ThemeColorOption(String name, int color, String desc) {
            this.name = name;
            this.color = color;
            this.desc = desc;
        }
    }

    /**
     * Builds a new array on every call. The first entry matches DEFAULT_NAME and DEFAULT_COLOR
     * exactly, so it is the option that resetAccent restores.
     */
    public static ThemeColorOption[] getThemeOptions() {
        return new ThemeColorOption[]{
                new ThemeColorOption(DEFAULT_NAME, DEFAULT_COLOR, "默认高级色，深青蓝质感，适合地图和NFC"),
                new ThemeColorOption("高级青墨", Color.rgb(15, 118, 110), "耐看稳重，按钮和图标层次更柔和"),
                new ThemeColorOption("曜石蓝", Color.rgb(37, 99, 235), "科技感更强，按钮和图标更醒目"),
                new ThemeColorOption("星夜紫", Color.rgb(109, 40, 217), "更有质感，适合深色地图背景"),
                new ThemeColorOption("松石绿", Color.rgb(13, 148, 136), "清爽但不刺眼，识别度高"),
                new ThemeColorOption("玫瑰雾", Color.rgb(219, 39, 119), "柔和但高级，界面更有活力"),
                new ThemeColorOption("琥珀金", Color.rgb(180, 83, 9), "强调操作和提醒，比较沉稳"),
                new ThemeColorOption("石墨灰", Color.rgb(71, 85, 105), "商务风格，整体更克制"),
                new ThemeColorOption("深海青", Color.rgb(14, 116, 144), "蓝绿融合，适合路线模拟场景")
        };
    }

    public static SharedPreferences getThemePrefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads preferences on every call; applyViewTree reads it once and passes the value down, but
     * the drawable factories read it again themselves.
     */
    public static int getAccentColor(Context context) {
        return getThemePrefs(context).getInt(KEY_THEME_COLOR, DEFAULT_COLOR);
    }

    public static String getAccentName(Context context) {
        return getThemePrefs(context).getString(KEY_THEME_COLOR_NAME, DEFAULT_NAME);
    }

    /**
     * Both keys go in one editor so the name and color change together. apply() writes to disk in
     * the background, but later reads in this process already see the new values. Views that are
     * already styled keep their colors until the theme is applied again.
     */
    public static void saveAccent(Context context, String name, int color) {
        getThemePrefs(context).edit()
                .putString(KEY_THEME_COLOR_NAME, name)
                .putInt(KEY_THEME_COLOR, color)
                .apply();
    }

    public static void resetAccent(Context context) {
        saveAccent(context, DEFAULT_NAME, DEFAULT_COLOR);
    }

    /**
     * Rounds half up when converting dp to pixels, e.g. 82dp at density 1.5 gives 123 + 0.5 =
     * 123.5, truncated to 123 px.
     */
    public static int dp(Context context, float value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Deepest shade, 42% of the way to black; for DEFAULT_COLOR (11,111,120) it gives (6,64,70).
     */
    public static int deeper(int color) {
        return blend(color, Color.BLACK, 0.42f);
    }

    public static int darken(int color) {
        return blend(color, Color.BLACK, 0.22f);
    }

    /**
     * Nearly white tint used for page backgrounds; for DEFAULT_COLOR it gives (248,251,251).
     */
    public static int faint(int color) {
        return blend(color, Color.WHITE, 0.97f);
    }

    public static int soften(int color) {
        return blend(color, Color.WHITE, 0.88f);
    }

    public static int surface(int color) {
        return blend(color, Color.WHITE, 0.94f);
    }

    /**
     * Mixes each channel linearly and rounds, so ratioToB 0 returns a and 1 returns b. Alpha from
     * either input is dropped because Color.rgb always returns an opaque color.
     */
    public static int blend(int a, int b, float ratioToB) {
        float ratioToA = 1f - ratioToB;
        int r = Math.round(Color.red(a) * ratioToA + Color.red(b) * ratioToB);
        int g = Math.round(Color.green(a) * ratioToA + Color.green(b) * ratioToB);
        int blue = Math.round(Color.blue(a) * ratioToA + Color.blue(b) * ratioToB);
        return Color.rgb(r, g, blue);
    }

    /**
     * Masks off alpha and prints six upper-case hex digits, e.g. DEFAULT_COLOR becomes "#0B6F78".
     */
    public static String colorToHex(int color) {
        return String.format("#%06X", 0xFFFFFF & color);
    }

    public static GradientDrawable rounded(int color, float radiusDp, Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    /**
     * Stroke width is always 1dp; the fill and radius come from rounded.
     */
    public static GradientDrawable roundedStroke(int color, int strokeColor, float radiusDp, Context context) {
        GradientDrawable drawable = rounded(color, radiusDp, context);
        drawable.setStroke(dp(context, 1), strokeColor);
        return drawable;
    }

    /**
     * Three-stop diagonal gradient from the deepest shade at top-left to the plain accent at
     * bottom-right, with 30dp corners.
     */
    public static GradientDrawable headerGradient(Context context) {
        int accent = getAccentColor(context);
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{deeper(accent), darken(accent), accent});
        drawable.setCornerRadius(dp(context, 30));
        return drawable;
    }

    /**
     * Almost opaque white fill (alpha 246) with a faint accent outline at alpha 36.
     */
    public static GradientDrawable toolbarBackground(Context context) {
        int accent = getAccentColor(context);
        return roundedStroke(Color.argb(246, 255, 255, 255),
                Color.argb(36, Color.red(accent), Color.green(accent), Color.blue(accent)),
                28, context);
    }

    public static GradientDrawable premiumDialogBackground(Context context) {
        GradientDrawable drawable = rounded(Color.WHITE, 28, context);
        drawable.setStroke(dp(context, 1), Color.argb(28, 15, 23, 42));
        return drawable;
    }

    /**
     * Horizontal gradient from the darker shade on the left to the plain accent on the right.
     */
    public static GradientDrawable primaryButtonBackground(Context context) {
        int accent = getAccentColor(context);
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{darken(accent), accent});
        drawable.setCornerRadius(dp(context, 18));
        return drawable;
    }

    /**
     * Light accent surface with an accent outline at alpha 42; used for secondary buttons, pills
     * and soft chips.
     */
    public static GradientDrawable secondaryButtonBackground(Context context) {
        int accent = getAccentColor(context);
        return roundedStroke(surface(accent),
                Color.argb(42, Color.red(accent), Color.green(accent), Color.blue(accent)),
                18, context);
    }

    /**
     * The checked state must be added before the empty state set, because the empty set matches
     * every state and the drawable uses the first entry that matches.
     */
    public static StateListDrawable segmentSelector(Context context) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_checked},
                rounded(getAccentColor(context), 16, context));
        drawable.addState(new int[]{}, rounded(Color.TRANSPARENT, 16, context));
        return drawable;
    }

    /**
     * Same ordering rule as segmentSelector: checked text is white and every other state gets the
     * fixed grey.
     */
    public static ColorStateList segmentTextColor(Context context) {
        return new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{Color.WHITE, Color.rgb(100, 116, 139)});
    }

    public static ColorStateList compoundButtonTint(Context context) {
        int accent = getAccentColor(context);
        return new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{accent, Color.rgb(148, 163, 184)});
    }

    /**
     * A selected pill gets larger white text on the primary gradient; an unselected one gets
     * darker accent text on the secondary surface.
     */
    public static TextView makePill(Context context, String text, boolean selected) {
        TextView pill = new TextView(context);
        pill.setText(text);
        pill.setGravity(Gravity.CENTER);
        pill.setTextSize(selected ? 16 : 14);
        pill.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        pill.setTextColor(selected ? Color.WHITE : darken(getAccentColor(context)));
        pill.setBackground(selected ? primaryButtonBackground(context) : secondaryButtonBackground(context));
        pill.setPadding(dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 12));
        return pill;
    }

    /**
     * Styles the window first, then the content frame and all its descendants; a null activity is
     * ignored.
     */
    public static void applyFullTheme(Activity activity) {
        if (activity == null) return;
        applyWindow(activity);
        applyViewTree(activity, activity.findViewById(android.R.id.content));
    }

    public static void applyWindow(Activity activity) {
        if (activity == null) return;
        Window window = activity.getWindow();
        if (window == null) return;
        int accent = getAccentColor(activity);
        // The status bar takes the light accent surface and the navigation bar white; the
        // light-status-bar and light-navigation-bar flags make their icons dark so they stay
        // readable. setSystemUiVisibility replaces the whole flag set with these two flags.
        window.setStatusBarColor(surface(accent));
        window.setNavigationBarColor(Color.WHITE);
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    /**
     * Reads the accent once and passes it through the recursion, so one pass uses a single color
     * even if preferences change during it.
     */
    public static void applyViewTree(Context context, View root) {
        if (context == null || root == null) return;
        applyView(context, root, getAccentColor(context));
    }

    // Restyles a view by its resource id name and type, then recurses into its children.
    private static void applyView(Context context, View view, int accent) {
        if (view == null) return;
        // Views with no id or no resource name get "", and then none of the id tests below match.
        String id = idName(view);
        boolean inHeaderLikeArea = isInHeaderLikeArea(view);

        // Background assignments run in order and later ones win. For example an id ending in
        // "floatroot" first gets the faint root color and then the rounded float panel, and
        // "welcomeroot" ends up with the header gradient.
        if (view.getId() == android.R.id.content || isRootContainer(id)) {
            view.setBackgroundColor(faint(accent));
        }
        if (isHeaderPanel(id)) {
            view.setBackground(headerGradient(context));
        }
        if (id.contains("toolbar")) {
            view.setBackground(toolbarBackground(context));
        } else if (id.contains("homeguidebubble")) {
            view.setBackground(roundedStroke(Color.WHITE,
                    Color.argb(56, Color.red(accent), Color.green(accent), Color.blue(accent)), 24, context));
        } else if (id.contains("floatroot")) {
            view.setBackground(roundedStroke(Color.argb(250, 255, 255, 255),
                    Color.argb(42, Color.red(accent), Color.green(accent), Color.blue(accent)), 24, context));
        }

        if (view instanceof MaterialCardView) {
            applyMaterialCard(context, (MaterialCardView) view, id, accent);
        }
        if (view instanceof FloatingActionButton) {
            tintFab(context, (FloatingActionButton) view);
        }
        // RadioButton is also a CompoundButton and a Button, so it gets the tint here, the segment
        // background below, and then applyButton, which may replace that background when its id
        // matches an action word.
        if (view instanceof CompoundButton) {
            ((CompoundButton) view).setButtonTintList(compoundButtonTint(context));
            if (!inHeaderLikeArea) {
                if (isBrandOrActionId(id)) {
                    ((CompoundButton) view).setTextColor(darken(accent));
                }
            }
        }
        if (view instanceof RadioButton) {
            RadioButton radioButton = (RadioButton) view;
            radioButton.setBackground(segmentSelector(context));
            radioButton.setTextColor(segmentTextColor(context));
        }
        if (view instanceof EditText) {
            applyEditText(context, (EditText) view, accent);
        }
        // Buttons are TextViews, so the else branch keeps applyText from restyling them a second
        // time.
        if (view instanceof Button) {
            applyButton(context, (Button) view, id, accent);
        } else if (view instanceof TextView) {
            applyText(context, (TextView) view, id, accent, inHeaderLikeArea);
        }
        if (view instanceof ImageView) {
            applyImage(context, (ImageView) view, id, accent);
        }

        // Any other view whose background tint looks like a brand color is re-tinted to the
        // accent. Buttons and EditTexts are skipped because they have just received explicit
        // backgrounds.
        ColorStateList tint = view.getBackgroundTintList();
        if (!(view instanceof Button) && !(view instanceof EditText)
                && tint != null && isBrandLikeColor(tint.getDefaultColor())) {
            view.setBackgroundTintList(ColorStateList.valueOf(accent));
        }

        // A small container holding exactly one image becomes a soft accent circle; applyImage
        // recognises the same shape from the child's side.
        if (isIconCircle(view)) {
            view.setBackground(rounded(soften(accent), 18, context));
        }
        if (!(view instanceof Button) && isSoftAccentSurface(view, id)) {
            view.setBackground(secondaryButtonBackground(context));
        }

        // Recurses depth-first, so a parent is styled before its children and isInHeaderLikeArea
        // sees the header backgrounds already set.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyView(context, group.getChildAt(i), accent);
            }
        }
    }

    private static void applyMaterialCard(Context context, MaterialCardView card, String id, int accent) {
        // The checks run in order, so an id containing both "selected" and "header" gets the soft
        // fill, not the transparent one. Header and hero cards become transparent so the gradient
        // behind them shows through.
        if (id.contains("selected") || id.contains("navsettings")) {
            card.setCardBackgroundColor(soften(accent));
        } else if (id.contains("header") || id.contains("hero")) {
            card.setCardBackgroundColor(Color.TRANSPARENT);
        } else {
            // Only cards whose current fill looks like a brand color are softened; neutral cards
            // keep their color.
            if (isBrandLikeColor(card.getCardBackgroundColor().getDefaultColor())) {
                card.setCardBackgroundColor(soften(accent));
            }
            if (isActionCard(id)) {
                card.setStrokeColor(Color.argb(36, Color.red(accent), Color.green(accent), Color.blue(accent)));
            }
        }
    }

    private static void applyButton(Context context, Button button, String id, int accent) {
        button.setAllCaps(false);
        // Danger ids are checked first, so an id containing "stop" turns red even if it also
        // contains "start". Because && binds tighter than ||, the next test means (primary id and
        // not secondary) or (brand-colored text and not secondary). For example "btn_save" is
        // primary, but "btn_save_cancel" falls to the secondary branch. A button matching none of
        // these keeps its look apart from setAllCaps(false).
        if (isDangerAction(id)) {
            button.setTextColor(Color.WHITE);
            button.setBackground(rounded(Color.rgb(239, 68, 68), 18, context));
        } else if ((isPrimaryAction(id) && !isSecondaryAction(id)) || isBrandLikeColor(button.getCurrentTextColor()) && !isSecondaryAction(id)) {
            button.setTextColor(Color.WHITE);
            button.setBackground(primaryButtonBackground(context));
        } else if (isSecondaryAction(id) || id.contains("btn") || id.contains("button")) {
            button.setTextColor(darken(accent));
            button.setBackground(secondaryButtonBackground(context));
        }
    }

    private static void applyEditText(Context context, EditText editText, int accent) {
        // Input fields always get fixed dark text and grey hints, whatever the accent, on a faint
        // accent field with a light accent stroke.
        editText.setTextColor(Color.rgb(17, 24, 39));
        editText.setHintTextColor(Color.rgb(148, 163, 184));
        editText.setBackground(roundedStroke(faint(accent),
                Color.argb(46, Color.red(accent), Color.green(accent), Color.blue(accent)), 16, context));
    }

    private static void applyText(Context context, TextView textView, String id, int accent, boolean inHeaderLikeArea) {
        // Inside a header only chip-like texts are restyled, so titles over the gradient keep
        // their own colors.
        if (inHeaderLikeArea && !isTextChip(id)) return;
        if (isBrandLikeColor(textView.getCurrentTextColor()) || shouldAccentText(id) || isTextChip(id)) {
            // Ids containing "status" or "read" get the darker shade and all others get the plain
            // accent. The chip step below can still override this.
            textView.setTextColor(id.contains("status") || id.contains("read") ? darken(accent) : accent);
        }
        if (isTextChip(id)) {
            textView.setTextColor(darken(accent));
            textView.setBackground(rounded(soften(accent), 999, context));
        }
        // Action styling runs last, so it overrides the chip and color choices above for texts
        // that act as buttons.
        if (isPrimaryTextAction(textView, id)) {
            textView.setTextColor(Color.WHITE);
            textView.setBackground(primaryButtonBackground(context));
            textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        } else if (isSecondaryTextAction(textView, id)) {
            textView.setTextColor(darken(accent));
            textView.setBackground(secondaryButtonBackground(context));
            textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
    }

    private static void applyImage(Context context, ImageView imageView, String id, int accent) {
        // The early returns set the priority: an ImageButton with a primary-action id comes first,
        // then an image whose existing tint looks like a brand color, then id words or the parent
        // icon-circle shape.
        if (imageView instanceof ImageButton && isPrimaryAction(id)) {
            imageView.setImageTintList(ColorStateList.valueOf(accent));
            return;
        }
        ColorStateList tint = imageView.getImageTintList();
        if (tint != null && isBrandLikeColor(tint.getDefaultColor())) {
            imageView.setImageTintList(ColorStateList.valueOf(accent));
            return;
        }
        if (isIconTintTarget(id) || isInsideIconCircle(imageView)) {
            imageView.setImageTintList(ColorStateList.valueOf(accent));
        }
    }

    /**
     * Fills the button with the saved accent and forces its icon to white; null arguments are
     * ignored.
     */
    public static void tintFab(Context context, FloatingActionButton fab) {
        if (context == null || fab == null) return;
        fab.setBackgroundTintList(ColorStateList.valueOf(getAccentColor(context)));
        fab.setImageTintList(ColorStateList.valueOf(Color.WHITE));
    }

    public static void setTint(View view, int color) {
        if (view == null) return;
        view.setBackgroundTintList(ColorStateList.valueOf(color));
    }

    /**
     * Resource entry names are lower-cased so every id test can use lower-case substrings. Lookup
     * failures are swallowed and return "", so a view with an id that has no resource name is
     * styled only by its class.
     */
    private static String idName(View view) {
        if (view == null || view.getId() == View.NO_ID) return "";
        try {
            return view.getResources().getResourceEntryName(view.getId()).toLowerCase();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Plain substring search, so "btnsave" matches "save"; a null value matches nothing.
     */
    private static boolean containsAny(String value, String... needles) {
        if (value == null) return false;
        for (String needle : needles) {
            if (value.contains(needle)) return true;
        }
        return false;
    }

    /**
     * Each channel may differ by at most 8. For example (15,118,110) against DEFAULT_COLOR
     * (11,111,120) differs by 4, 7 and 10, so it is not near, which is why it is listed on its own
     * below.
     */
    private static boolean near(int actual, int expected) {
        return Math.abs(Color.red(actual) - Color.red(expected)) <= 8
                && Math.abs(Color.green(actual) - Color.green(expected)) <= 8
                && Math.abs(Color.blue(actual) - Color.blue(expected)) <= 8;
    }

    // True for known legacy brand colors, or any clearly saturated, mid-brightness non-red color.
    private static boolean isBrandLikeColor(int color) {
        int alpha = Color.alpha(color);
        // Alpha is forced to opaque so near and colorToHSV compare only the RGB channels; a fully
        // transparent color is rejected first.
        int rgb = color | 0xFF000000;
        if (alpha == 0) return false;
        if (near(rgb, DEFAULT_COLOR)
                || near(rgb, OLD_TEAL) || near(rgb, OLD_TEAL_DARK)
                || near(rgb, OLD_BLUE) || near(rgb, OLD_PURPLE) || near(rgb, OLD_YELLOW) || near(rgb, OLD_INDIGO)
                || near(rgb, OLD_ACCENT)
                || near(rgb, OLD_XML_TEAL) || near(rgb, OLD_XML_TEAL_DARK) || near(rgb, OLD_XML_TEAL_LIGHT)
                || near(rgb, OLD_XML_GREEN) || near(rgb, OLD_UI_TEAL_LIGHT)
                || near(rgb, OLD_UI_BLUE) || near(rgb, OLD_UI_PURPLE) || near(rgb, OLD_UI_INDIGO)
                || near(rgb, OLD_UI_YELLOW)
                || near(rgb, Color.rgb(0, 133, 119)) || near(rgb, Color.rgb(15, 118, 110))
                || near(rgb, Color.rgb(20, 184, 166)) || near(rgb, Color.rgb(11, 79, 84))) {
            return true;
        }
        float[] hsv = new float[3];
        Color.colorToHSV(rgb, hsv);
        // Hues from 15 to 340 degrees pass, so pure reds near 0 or 360 are left alone. For example
        // the danger red (239,68,68) has hue 0 and is never recoloured. Low saturation, very dark
        // colors, and very bright colors with low saturation are rejected too.
        boolean hueLooksBrand = hsv[0] >= 15f && hsv[0] <= 340f;
        boolean isTooNeutral = hsv[1] < 0.16f;
        boolean isTooLight = hsv[2] > 0.96f && hsv[1] < 0.30f;
        boolean isTooDark = hsv[2] < 0.16f;
        return hueLooksBrand && !isTooNeutral && !isTooLight && !isTooDark;
    }

    private static boolean isRootContainer(String id) {
        // Any id ending in "root" counts, so float and welcome roots also get the faint background
        // before their own specific background replaces it.
        return "drawer_layout".equals(id) || id.endsWith("root") || id.contains("contentroot");
    }

    /**
     * Plain substring tests, so any id containing "hero" also matches the more specific
     * "abouthero".
     */
    private static boolean isHeaderPanel(String id) {
        return id.contains("settingsheaderpanel")
                || id.contains("nfcheaderpanel")
                || id.contains("abouthero")
                || id.contains("navheader")
                || id.contains("hero")
                || id.contains("welcomeroot");
    }

    /**
     * Checks the view itself and at most three ancestors, four levels in all. Deeper descendants
     * of a header are styled as normal content.
     */
    private static boolean isInHeaderLikeArea(View view) {
        View current = view;
        for (int depth = 0; depth < 4 && current != null; depth++) {
            if (isHeaderPanel(idName(current))) return true;
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    private static boolean isInsideIconCircle(ImageView imageView) {
        ViewParent parent = imageView.getParent();
        View parentView = parent instanceof View ? (View) parent : null;
        return parentView != null && isIconCircle(parentView);
    }

    /**
     * Needs exactly one ImageView child and explicit positive width and height of at most 82dp.
     * MATCH_PARENT and WRAP_CONTENT are negative, so views sized that way never count.
     */
    private static boolean isIconCircle(View view) {
        if (!(view instanceof ViewGroup)) return false;
        ViewGroup group = (ViewGroup) view;
        if (group.getChildCount() != 1 || !(group.getChildAt(0) instanceof ImageView)) return false;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null || params.width <= 0 || params.height <= 0) return false;
        return params.width <= dp(view.getContext(), 82) && params.height <= dp(view.getContext(), 82);
    }

    /**
     * Chip, badge and status ids always qualify, whatever their size. Otherwise the view needs
     * explicit dimensions of at most 44dp high and 180dp wide, and must be a TextView whose text
     * color looks like a brand color.
     */
    private static boolean isSoftAccentSurface(View view, String id) {
        if (id.contains("chip") || id.contains("badge") || id.contains("status")) return true;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null || params.height <= 0 || params.height > dp(view.getContext(), 44)) return false;
        if (params.width <= 0 || params.width > dp(view.getContext(), 180)) return false;
        return view instanceof TextView && isBrandLikeColor(((TextView) view).getCurrentTextColor());
    }

    /**
     * "item" alone already covers "routeitem".
     */
    private static boolean isActionCard(String id) {
        return id.contains("quick") || id.contains("entry") || id.contains("routeitem") || id.contains("item");
    }

    /**
     * Used only for compound buttons outside header areas, whose text then gets the darker accent.
     */
    private static boolean isBrandOrActionId(String id) {
        return id.contains("theme") || id.contains("nfc") || id.contains("route")
                || id.contains("speed") || id.contains("float");
    }

    private static boolean shouldAccentText(String id) {
        return containsAny(id, "logo", "brand", "version", "footer", "status", "readstatus", "default",
                "chip", "badge", "tip", "current");
    }

    private static boolean isTextChip(String id) {
        return containsAny(id, "version", "chip", "badge", "status", "defaultpackage", "defaulturl");
    }

    /**
     * Because matching is by substring, short words such as "ok", "go" and "run" match any id that
     * contains those letters.
     */
    private static boolean isPrimaryAction(String id) {
        return containsAny(id, "start", "save", "jump", "agree", "ok", "go", "run", "load", "location",
                "position", "import", "create", "toggle", "submit", "fly");
    }

    /**
     * Secondary words override primary ones in applyButton and isPrimaryTextAction, so an id
     * containing both is styled as secondary.
     */
    private static boolean isSecondaryAction(String id) {
        return containsAny(id, "cancel", "back", "open", "hide", "clear", "copy", "share", "search",
                "satellite", "normal");
    }

    private static boolean isDangerAction(String id) {
        return containsAny(id, "delete", "stop", "reject", "danger");
    }

    /**
     * A text counts as a primary action if it is clickable or its id says start or agree; its id
     * must also be primary and neither secondary nor danger.
     */
    private static boolean isPrimaryTextAction(TextView textView, String id) {
        return (textView.isClickable() || id.contains("start") || id.contains("agree"))
                && isPrimaryAction(id) && !isSecondaryAction(id) && !isDangerAction(id);
    }

    /**
     * Like isPrimaryTextAction, but the ids that can skip the clickable check are cancel, open and
     * hide.
     */
    private static boolean isSecondaryTextAction(TextView textView, String id) {
        return (textView.isClickable() || id.contains("cancel") || id.contains("open") || id.contains("hide"))
                && isSecondaryAction(id) && !isDangerAction(id);
    }

    /**
     * Images with these id words are tinted even when they have no tint yet and do not sit inside
     * an icon circle.
     */
    private static boolean isIconTintTarget(String id) {
        return containsAny(id, "nfc", "route", "quick", "logo", "float", "input", "position",
                "location", "home", "settings", "map", "run", "walk", "bike");
    }
}
