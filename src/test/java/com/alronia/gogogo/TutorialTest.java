/*
 * Drives the tutorial screen under Robolectric and checks where its scroll view comes to rest.
 * open builds and shows the activity. frame then advances the main looper two seconds and draws
 * the decor view, so pending scrolls settle before getScrollY is read. target computes the
 * expected offset on its own terms: the section's top minus 12 dp, kept at zero or above and
 * capped at the largest scroll the content allows. The one test taps the navigation chips in turn
 * and checks that the contact button starts nothing. It then opens a second instance with the NFC
 * focus extra and checks the card's accent styling and its starting scroll.
 */
package com.alronia.gogogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.ScrollView;

import com.alronia.utils.ThemeColorUtils;
import com.google.android.material.card.MaterialCardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The tutorial: chips scroll to their sections, focus=nfc opens at the NFC card, empty links do nothing. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    private static TutorialActivity open(Intent intent) {
        // setup() runs the create/start/resume lifecycle and visible() attaches the window, so
        // views are laid out with real heights, which target depends on.
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class, intent).setup().visible().get();
        frame(activity);
        return activity;
    }

    /** Lets the posted smooth scroll run to its end and draws a frame, which applies it. */
    private static void frame(TutorialActivity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
    }

    private static int target(TutorialActivity activity, int section) {
        ScrollView scroll = activity.findViewById(R.id.tutorialScrollView);
        // max is the furthest the scroll view can travel. For example, content 3000 px tall in a
        // 1000 px viewport gives max 2000, so a section whose top is at 2500 expects 2000.
        int max = scroll.getChildAt(0).getHeight() - scroll.getHeight();
        // A section whose top lies less than 12 dp from the start expects 0, because of the inner
        // Math.max.
        return Math.min(max, Math.max(0, activity.findViewById(section).getTop() - ThemeColorUtils.dp(activity, 12)));
    }

    @Test
    public void chipsScrollToTheirSectionsAndNfcFocusHighlights() {
        TutorialActivity activity = open(new Intent());
        ScrollView scroll = activity.findViewById(R.id.tutorialScrollView);
        assertEquals(0, scroll.getScrollY());
        // Each pair is a chip id and the section id it should bring into view. The scroll position
        // carries over between iterations, so each click is checked from where the previous one
        // left off.
        int[][] pairs = {{R.id.chipNavRoute, R.id.sectionRoute}, {R.id.chipNavFaq, R.id.sectionFaq}, {R.id.chipNavStart, R.id.sectionStart}};
        for (int[] pair : pairs) {
            activity.findViewById(pair[0]).performClick();
            frame(activity);
            assertEquals(target(activity, pair[1]), scroll.getScrollY());
        }
        // Without this check the loop could pass with every target at 0 and no scrolling at all.
        assertTrue(target(activity, R.id.sectionFaq) > 0);

        // an empty contact link opens nothing
        activity.findViewById(R.id.btnTutorialGroup).performClick();
        // getNextStartedActivity gives null when no intent was started, so the tap must not launch
        // anything.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A separate activity instance, opened with the NFC focus extra; the first instance is
        // left as it is.
        TutorialActivity focused = open(new Intent().putExtra(TutorialActivity.EXTRA_FOCUS, TutorialActivity.FOCUS_NFC));
        MaterialCardView nfc = focused.findViewById(R.id.sectionNfc);
        int accent = ThemeColorUtils.getAccentColor(focused);
        // The focused card must take the theme accent as its stroke and the surface colour derived
        // from that accent as its background.
        assertEquals(accent, nfc.getStrokeColor());
        assertEquals(ThemeColorUtils.surface(accent), nfc.getCardBackgroundColor().getDefaultColor());
        // The opening scroll is held to the same target formula the chip clicks use.
        assertEquals(target(focused, R.id.sectionNfc), ((ScrollView) focused.findViewById(R.id.tutorialScrollView)).getScrollY());
    }
}
