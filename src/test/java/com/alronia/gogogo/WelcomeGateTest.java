/*
 * Tests the welcome screen's two gates. The first is a disclaimer dialog that is accepted only
 * when the confirmation text is typed. The second is a Start button that checks the network, then
 * GPS, then the location permission before opening MainActivity. setUp turns GPS on, and gps and
 * network drive the shadow LocationManager and ConnectivityManager so each check can be failed on
 * purpose. open builds the activity and idles the main looper, so a dialog shown at startup is
 * present. The third test writes "pref_disclaimer_accepted" into the default shared preferences so
 * Start can be tapped with no dialog.
 */
package com.alronia.gogogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The welcome gate: the typed disclaimer, then Start's network, GPS and permission checks. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeGateTest {
    /**
     * Fine location comes first; the request is checked at index 0, and permission results are
     * given in this order.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // GPS is on unless a test turns it off.
        gps(true);
    }

    private void gps(boolean on) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    private void network(boolean on) {
        // A connected Wi-Fi NetworkInfo counts as a live network, and null means there is no
        // active network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    private static WelcomeActivity open() {
        WelcomeActivity a = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Idling lets a dialog the activity posts at startup appear before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void disclaimerMustBeTypedBeforeStart() {
        WelcomeActivity a = open();
        View start = a.findViewById(R.id.startButton);
        // Start stays disabled until the disclaimer is accepted.
        assertFalse(start.isEnabled());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText confirm = dialog.findViewById(R.id.etDisclaimerConfirm);
        // Text that is not the expected confirmation text: Agree keeps the dialog open and shows
        // the error toast.
        confirm.setText("我同意");
        dialog.findViewById(R.id.btnDisclaimerAgree).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(a.getString(R.string.ui_disclaimer_confirm_error), ShadowToast.getTextOfLatestToast());

        ((ViewGroup) confirm.getParent()).getChildAt(1).performClick();   // 一键填入
        assertEquals(a.getString(R.string.ui_disclaimer_confirm_text), confirm.getText().toString());
        dialog.findViewById(R.id.btnDisclaimerAgree).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(start.isEnabled());
        // Accepting requests the location permissions at once, fine location first.
        assertEquals(LOCATION[0], shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        // Both permissions are granted on the shadow application before the callback is invoked,
        // so any later permission check sees them.
        a.onRequestPermissionsResult(127, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        start.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Start both opens MainActivity and finishes the welcome screen.
        assertTrue(a.isFinishing());

        // Accepted once, a later launch shows no dialog.
        ShadowAlertDialog.reset();
        open();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rejectClosesTheApp() {
        WelcomeActivity a = open();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnDisclaimerReject).performClick();
        // Rejecting the disclaimer finishes the activity.
        assertTrue(a.isFinishing());
    }

    @Test
    public void startChecksNetworkThenGpsThenPermission() {
        // commit writes synchronously, so the flag is in place before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_disclaimer_accepted", true).commit();
        network(false);
        gps(false);
        WelcomeActivity a = open();
        View start = a.findViewById(R.id.startButton);
        start.performClick();
        // Both the network and GPS are off, yet only the network error shows, so the network is
        // checked first.
        assertEquals(a.getString(R.string.app_error_network), ShadowToast.getTextOfLatestToast());
        network(true);
        start.performClick();
        assertEquals(a.getString(R.string.app_error_gps), ShadowToast.getTextOfLatestToast());
        gps(true);
        // Fine granted but coarse denied still counts as a failure and shows the permission error.
        a.onRequestPermissionsResult(127, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(a.getString(R.string.app_error_permission), ShadowToast.getTextOfLatestToast());
        start.performClick();
        // Without the permission the tap only asks for it again.
        for (Intent started; (started = shadowOf(a).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent());
        }
    }
}
