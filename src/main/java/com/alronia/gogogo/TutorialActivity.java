/*
 * Scrollable help page with chip navigation to seven sections. onCreate looks up the scroll view
 * and section views, wires the clicks, applies accent colors, and finally honors an optional focus
 * extra that jumps to and highlights the NFC card. All navigation goes through scrollToSection,
 * which posts a smooth scroll once layout has run. Contact actions try the QQ chat scheme first
 * and fall back to openLink, which shows a toast when no app can open the link.
 */
package com.alronia.gogogo;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;
import com.alronia.utils.GoUtils;
import com.alronia.utils.ThemeColorUtils;

public class TutorialActivity extends BaseActivity {

    /**
     * Intent extra read by focusRequestedSection; only the value FOCUS_NFC has an effect, while
     * any other or missing value triggers no scroll.
     */
    public static final String EXTRA_FOCUS = "focus";
    public static final String FOCUS_NFC = "nfc";
    private static final String AUTHOR_QQ_URL = "";
    private static final String AFTER_SALES_QQ_GROUP_URL = "";
    private static final String AUTHOR_QQ = "";

    /**
     * Looked up once in onCreate and read by the click lambdas at click time; any of them may be
     * null if the layout lacks its id, which scrollToSection tolerates.
     */
    private ScrollView scrollView;
    private View startSection;
    private View mapSection;
    private View routeSection;
    private View historySection;
    private View joystickSection;
    private View nfcSection;
    private View faqSection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeColorUtils.applyWindow(this);
        setContentView(R.layout.activity_tutorial);

        scrollView = findViewById(R.id.tutorialScrollView);
        startSection = findViewById(R.id.sectionStart);
        mapSection = findViewById(R.id.sectionMap);
        routeSection = findViewById(R.id.sectionRoute);
        historySection = findViewById(R.id.sectionHistory);
        joystickSection = findViewById(R.id.sectionJoystick);
        nfcSection = findViewById(R.id.sectionNfc);
        faqSection = findViewById(R.id.sectionFaq);

        // Runs after the section lookups; focusRequestedSection comes last, after both theme
        // passes, because it both scrolls and recolors the NFC card.
        bindActions();
        applyThemeAccent();
        ThemeColorUtils.applyViewTree(this, findViewById(android.R.id.content));
        focusRequestedSection();
    }

    private void applyThemeAccent() {
        int accent = ThemeColorUtils.getAccentColor(this);

        View hero = findViewById(R.id.tutorialHeroCard);
        if (hero != null) {
            hero.setBackground(ThemeColorUtils.headerGradient(this));
        }

        TextView eyebrow = findViewById(R.id.tvTutorialEyebrow);
        if (eyebrow != null) {
            // Alpha 38 of 255 is about 15% white for the fill and 76 about 30% for the stroke,
            // giving a translucent chip.
            eyebrow.setBackground(ThemeColorUtils.roundedStroke(
                    Color.argb(38, 255, 255, 255),
                    Color.argb(76, 255, 255, 255),
                    999f, this));
        }

        TextView heroNfcButton = findViewById(R.id.btnHeroNfc);
        TextView heroContactButton = findViewById(R.id.btnHeroContact);
        if (heroNfcButton != null) {
            heroNfcButton.setBackground(ThemeColorUtils.roundedStroke(
                    Color.argb(38, 255, 255, 255),
                    Color.argb(80, 255, 255, 255),
                    18f, this));
        }
        if (heroContactButton != null) {
            heroContactButton.setBackground(ThemeColorUtils.roundedStroke(
                    Color.argb(24, 255, 255, 255),
                    Color.argb(72, 255, 255, 255),
                    18f, this));
        }

        // Only the Start chip gets the primary style; this is set once here and is not changed
        // when another chip is tapped and the page scrolls.
        styleNavPill(R.id.chipNavStart, true);
        styleNavPill(R.id.chipNavMap, false);
        styleNavPill(R.id.chipNavRoute, false);
        styleNavPill(R.id.chipNavHistory, false);
        styleNavPill(R.id.chipNavJoystick, false);
        styleNavPill(R.id.chipNavNfc, false);
        styleNavPill(R.id.chipNavFaq, false);

        styleSmallBadge(R.id.badgeQuickGuide);
        styleSmallBadge(R.id.badgeSectionStart);
        styleSmallBadge(R.id.badgeSectionMap);
        styleSmallBadge(R.id.badgeSectionRoute);
        styleSmallBadge(R.id.badgeSectionHistory);
        styleSmallBadge(R.id.badgeSectionJoystick);
        styleSmallBadge(R.id.badgeSectionNfc);
        styleSmallBadge(R.id.badgeSectionFaq);

        TextView nfcBadge = findViewById(R.id.tvNfcBadge);
        if (nfcBadge != null) {
            nfcBadge.setBackground(ThemeColorUtils.rounded(
                    ThemeColorUtils.soften(accent), 999f, this));
            nfcBadge.setTextColor(ThemeColorUtils.darken(accent));
        }
    }

    /**
     * Missing ids return quietly. Primary pills get white text on the primary background; the
     * others use the secondary background with darkened accent text.
     */
    private void styleNavPill(int viewId, boolean primary) {
        TextView view = findViewById(viewId);
        if (view == null) {
            return;
        }
        if (primary) {
            view.setBackground(ThemeColorUtils.primaryButtonBackground(this));
            view.setTextColor(Color.WHITE);
        } else {
            view.setBackground(ThemeColorUtils.secondaryButtonBackground(this));
            view.setTextColor(ThemeColorUtils.darken(ThemeColorUtils.getAccentColor(this)));
        }
    }

    /**
     * Uses the same softened-accent fill and darkened-accent text as tvNfcBadge, reading the
     * accent afresh for each badge; absent ids are skipped.
     */
    private void styleSmallBadge(int viewId) {
        TextView badge = findViewById(viewId);
        if (badge == null) {
            return;
        }
        int accent = ThemeColorUtils.getAccentColor(this);
        badge.setBackground(ThemeColorUtils.rounded(
                ThemeColorUtils.soften(accent), 999f, this));
        badge.setTextColor(ThemeColorUtils.darken(accent));
    }

    /**
     * Every view is null-checked, so a layout without a control just leaves it unbound. Two entry
     * points scroll to the NFC section (hero button and nav chip) and two open the author chat
     * (hero contact and author button).
     */
    private void bindActions() {
        ImageView backButton = findViewById(R.id.btnTutorialBack);
        if (backButton != null) {
            backButton.setOnClickListener(view -> finish());
        }

        TextView heroNfcButton = findViewById(R.id.btnHeroNfc);
        TextView heroContactButton = findViewById(R.id.btnHeroContact);
        TextView navStart = findViewById(R.id.chipNavStart);
        TextView navMap = findViewById(R.id.chipNavMap);
        TextView navRoute = findViewById(R.id.chipNavRoute);
        TextView navHistory = findViewById(R.id.chipNavHistory);
        TextView navJoystick = findViewById(R.id.chipNavJoystick);
        TextView navNfc = findViewById(R.id.chipNavNfc);
        TextView navFaq = findViewById(R.id.chipNavFaq);
        Button contactButton = findViewById(R.id.btnTutorialAuthor);
        Button groupButton = findViewById(R.id.btnTutorialGroup);

        if (heroNfcButton != null) {
            heroNfcButton.setOnClickListener(view -> scrollToSection(nfcSection));
        }
        if (heroContactButton != null) {
            heroContactButton.setOnClickListener(view -> openAuthorQQ());
        }
        if (navStart != null) {
            navStart.setOnClickListener(view -> scrollToSection(startSection));
        }
        if (navMap != null) {
            navMap.setOnClickListener(view -> scrollToSection(mapSection));
        }
        if (navRoute != null) {
            navRoute.setOnClickListener(view -> scrollToSection(routeSection));
        }
        if (navHistory != null) {
            navHistory.setOnClickListener(view -> scrollToSection(historySection));
        }
        if (navJoystick != null) {
            navJoystick.setOnClickListener(view -> scrollToSection(joystickSection));
        }
        if (navNfc != null) {
            navNfc.setOnClickListener(view -> scrollToSection(nfcSection));
        }
        if (navFaq != null) {
            navFaq.setOnClickListener(view -> scrollToSection(faqSection));
        }
        if (contactButton != null) {
            contactButton.setOnClickListener(view -> openAuthorQQ());
        }
        if (groupButton != null) {
            groupButton.setOnClickListener(view -> openLink(AFTER_SALES_QQ_GROUP_URL));
        }
    }

    private void focusRequestedSection() {
        Intent intent = getIntent();
        // A null intent or missing extra gives null, and FOCUS_NFC.equals(null) is false, so
        // nothing happens.
        String focus = intent != null ? intent.getStringExtra(EXTRA_FOCUS) : null;
        if (FOCUS_NFC.equals(focus)) {
            scrollToSection(nfcSection);
            // The highlight needs the MaterialCardView API; a section of another View type is
            // scrolled to but not recolored.
            if (nfcSection instanceof MaterialCardView) {
                int accent = ThemeColorUtils.getAccentColor(this);
                ((MaterialCardView) nfcSection).setStrokeColor(accent);
                ((MaterialCardView) nfcSection).setCardBackgroundColor(ThemeColorUtils.surface(accent));
            }
        }
    }

    private void scrollToSection(View section) {
        if (scrollView == null || section == null) {
            return;
        }
        // Posting defers reading getTop until layout has run, because during onCreate positions
        // are still 0. The target is the section top minus the ThemeColorUtils.dp(this, 12)
        // margin, clamped at 0: with a margin of 36 and a top of 1200 it scrolls to 1164, while a
        // top of 20 gives max(0, -16) = 0.
        scrollView.post(() -> scrollView.smoothScrollTo(0, Math.max(0, section.getTop() - ThemeColorUtils.dp(this, 12.0f))));
    }

    private void openAuthorQQ() {
        try {
            // startActivity throws when no app handles the mqqwpa scheme; the catch then falls
            // back to the web link through openLink.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=" + AUTHOR_QQ));
            startActivity(intent);
        } catch (Exception ignored) {
            openLink(AUTHOR_QQ_URL);
        }
    }

    private void openLink(String url) {
        // Empty or null URLs return silently without firing an intent; any other launch failure
        // shows a toast.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception ignored) {
            GoUtils.DisplayToast(this, "无法打开链接");
        }
    }
}
