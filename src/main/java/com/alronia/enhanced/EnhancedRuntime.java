/*
 * Hooks the host app's activities and services at runtime. It matches screens by simple class name
 * and reaches their private fields and methods by reflection. init registers lifecycle callbacks
 * that wire share buttons, add an entry button, bind live speed validation and drive a one-time
 * location permission request. Each of these is deferred with View.post. awaitingLocation is the
 * only shared state: it holds MainActivity instances still waiting for location access. The static
 * entry points captureText, captureTag, bindFloatingSpeed and trim are called from outside with
 * the objects they patch.
 */
package com.alronia.enhanced;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

public final class EnhancedRuntime {
    /**
     * The keys are weak, so this map does not keep a destroyed activity alive. Having an entry
     * means the activity is still waiting for a location grant.
     */
    private static final WeakHashMap<Activity, Boolean> awaitingLocation = new WeakHashMap<>();

    private EnhancedRuntime() {}

    public static void init(Application application) {   //Install diagnostics first, then attach the per-activity UI hooks.
        Maintenance.install(application);
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) {
                String name = activity.getClass().getSimpleName();
                // Posting defers the work until the activity's onCreate has finished and its views
                // exist. This runs for every activity; bindQuickEntries does nothing where the
                // tagged views are absent.
                activity.getWindow().getDecorView().post(() -> bindQuickEntries(activity));
                if (name.equals("UtilityCenterActivity") || name.equals("NfcJumpActivity")) activity.getWindow().getDecorView().post(() -> addEntry(activity, name));
                if (name.equals("RouteRunActivity")) activity.getWindow().getDecorView().post(() -> bindSpeed(activity, "mEtSpeed", "mServiceBinder"));
            }

            @Override public void onActivityStarted(Activity activity) {}

            @Override public void onActivityResumed(Activity activity) {
                // Runs on every resume, so the grant is checked again after the user comes back to
                // the screen, for example from a permission dialog.
                activity.getWindow().getDecorView().post(() -> locationPermission(activity));
            }

            @Override public void onActivityPaused(Activity activity) {}

            @Override public void onActivityStopped(Activity activity) {}

            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}

            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    public static void bindFloatingSpeed(Object service) {   //Attach the speed input rule and window sizing to the floating controls.
        bindSpeed(service, "etSpeed", "serviceBinder");
        try {
            // Works as a presence check: if neither the class nor a superclass declares
            // floatingView, window sizing is skipped and the failure is logged.
            field(service, "floatingView");
            prepareFloatingWindow(service);
        } catch (ReflectiveOperationException exception) {
            Maintenance.note("bind-floating", exception);
        }
    }

    /**
     * Either fine or coarse location counts as granted. When granted, initMapLocation runs only if
     * this activity was marked as waiting earlier, so a resume with permission already held does
     * nothing. When not granted, the activity is marked as waiting. The request for both
     * permissions is made only the first time; later resumes without permission just mark the
     * activity again.
     */
    private static void locationPermission(Activity activity) {
        if (!activity.getClass().getSimpleName().equals("MainActivity") || activity.isFinishing() || activity.isDestroyed()) return;
        boolean granted = activity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || activity.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        if (granted) {   //Only start the map location once a pending request has been granted.
            if (awaitingLocation.remove(activity) == null) return;
            try {
                Method initializeMap = activity.getClass().getDeclaredMethod("initMapLocation");
                initializeMap.setAccessible(true);
                initializeMap.invoke(activity);
            } catch (ReflectiveOperationException exception) {
                Maintenance.note("location-permission", exception);
            }
            return;
        }
        awaitingLocation.put(activity, Boolean.TRUE);
        SharedPreferences preferences = activity.getSharedPreferences("yx_route_nfc", Context.MODE_PRIVATE);
        if (!preferences.getBoolean("location_requested", false)) {   //Ask only once per installation.
            preferences.edit().putBoolean("location_requested", true).apply();
            activity.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 1219);
        }
    }

    /**
     * Passes the service, its floatingView and its layoutParams to fitFloating. A missing field or
     * a failed cast is logged, not thrown.
     */
    public static void prepareFloatingWindow(Object service) {
        try {
            MotionSettings.fitFloating((Service) service, (View) field(service, "floatingView"), (WindowManager.LayoutParams) field(service, "layoutParams"));
        } catch (ReflectiveOperationException | RuntimeException exception) {
            Maintenance.note("floating-size", exception);
        }
    }

    public static void captureText(Object activity, String text) {   //Append record text to the pending raw text, capped at 8 KiB.
        if (activity == null || text == null || text.isEmpty()) return;
        try {
            Field field = activity.getClass().getDeclaredField("rawText");
            field.setAccessible(true);
            String current = (String) field.get(activity);
            // The new text goes after a newline; for example, current "A" plus "B" gives "A\nB".
            if (current != null && !current.isEmpty()) text = current + "\n" + text;
            // Keeps only the first 8192 chars. Once the cap is reached, newly appended text is cut
            // off and the oldest text stays.
            field.set(activity, text.substring(0, Math.min(text.length(), 8 * 1024)));
        } catch (ReflectiveOperationException exception) {
            Maintenance.note("nfc-text", exception);
        }
    }

    public static void captureTag(Context context, Object decoded) {   //Archive successfully decoded tags that carry no URL.
        if (decoded == null) return;
        try {
            String tagId = (String) field(decoded, "tagId");
            String url = (String) field(decoded, "url");
            String packageName = (String) field(decoded, "packageName");
            String rawText = (String) field(decoded, "rawText");
            if (!((boolean) field(decoded, "error")) && (url == null || url.trim().isEmpty())) {
                // The application context is captured instead of the caller's, so the task queued
                // on Maintenance.WORKER does not hold an activity.
                Context appContext = context.getApplicationContext();
                Maintenance.WORKER.execute(() -> TagArchive.save(appContext, tagId, packageName, rawText));
            }
        } catch (ReflectiveOperationException exception) {
            Maintenance.note("tag-capture", exception);
        }
    }

    /**
     * Share buttons are found by view tag, not by id. kind is "nfc" on NfcJumpActivity and
     * "routes" everywhere else. The upload view passes true and the download view passes false.
     */
    private static void bindQuickEntries(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        View root = activity.getWindow().getDecorView();
        String kind = activity.getClass().getSimpleName().equals("NfcJumpActivity") ? "nfc" : "routes";
        View uploadView = root.findViewWithTag("yx-share-upload");
        View downloadView = root.findViewWithTag("yx-share-download");
        if (uploadView != null) uploadView.setOnClickListener(v -> ShareLibraryActivity.open(activity, kind, true));
        if (downloadView != null) downloadView.setOnClickListener(v -> ShareLibraryActivity.open(activity, kind, false));
        if (activity.getClass().getSimpleName().equals("SettingsActivity")) {   //Show the installed version name.
            try {
                // getIdentifier returns 0 when no tvAppVersion id is defined; the null check on
                // the looked-up view then skips the label.
                int versionId = activity.getResources().getIdentifier("tvAppVersion", "id", activity.getPackageName());
                TextView versionView = activity.findViewById(versionId);
                if (versionView != null) {
                    PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    versionView.setText("v" + packageInfo.versionName);
                }
            } catch (PackageManager.NameNotFoundException exception) {
                Maintenance.note("display-version", exception);
            }
        }
    }

    /**
     * Binds at most once per EditText: the Boolean tag under key 0x7f0f7ffe stops a second
     * listener when the hook runs again for the same view. When the owner is a Context, its speed
     * checkbox is passed to MotionSettings.attachSpeed. That is cbSpeedFloat for a service and
     * mCbSpeedFloat otherwise. Each valid edit is forwarded live to the owner's binder through
     * updateRouteSpeed(double).
     */
    private static void bindSpeed(Object owner, String fieldName, String binderName) {
        try {
            EditText speedView = (EditText) field(owner, fieldName);
            if (speedView == null || Boolean.TRUE.equals(speedView.getTag(0x7f0f7ffe))) return;
            if (owner instanceof Context) {
                // If the owner has no such checkbox field, field() throws and the whole bind is
                // abandoned before the marker tag or the listener is set.
                Object speedCheckBox = field(owner, owner instanceof Service ? "cbSpeedFloat" : "mCbSpeedFloat");
                if (speedCheckBox instanceof CheckBox) MotionSettings.attachSpeed((Context) owner, (CheckBox) speedCheckBox, speedView);
            }
            speedView.setTag(0x7f0f7ffe, Boolean.TRUE);
            // Held weakly, so the view's listener does not keep the activity or service reachable.
            // Once the owner is gone, valid edits only clear the error.
            WeakReference<Object> ownerRef = new WeakReference<>(owner);
            speedView.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable editable) {
                    String raw = editable.toString().trim();
                    if (raw.isEmpty() || raw.equals(".")) return;   //Skip intermediate editing states.
                    try {
                        double speed = Double.parseDouble(raw);
                        // parseDouble also accepts "NaN" and "Infinity", so these are checked
                        // explicitly. The accepted range is above 0 up to 100 inclusive: "0" and
                        // "150" show the range error, while "2.5" clears it and is sent.
                        if (Double.isNaN(speed) || Double.isInfinite(speed) || speed <= 0 || speed > 100.0) {
                            speedView.setError("速度需在 0–100 m/s 之间，且不能为 0");
                        } else {
                            speedView.setError(null);
                            Object currentOwner = ownerRef.get();
                            if (currentOwner == null) return;
                            Object serviceBinder = field(currentOwner, binderName);
                            // The binder field is read on every edit, so a binder assigned after
                            // binding is still reached. While it is null, the value is only
                            // validated.
                            if (serviceBinder != null) serviceBinder.getClass().getMethod("updateRouteSpeed", double.class).invoke(serviceBinder, speed);
                        }
                    } catch (NumberFormatException ignored) {
                        speedView.setError("请输入有效速度");
                    } catch (ReflectiveOperationException exception) {
                        Maintenance.note("live-speed", exception);
                    }
                }
            });
        } catch (ReflectiveOperationException exception) {
            Maintenance.note("bind-speed", exception);
        }
    }

    /**
     * Walks from the runtime class up through its superclasses and reads the first declared field
     * with that name. This finds private fields in base classes, and a subclass field hides a
     * same-named one further up. NoSuchFieldException is thrown only after the whole chain up to
     * Object has been checked.
     */
    static Object field(Object target, String name) throws ReflectiveOperationException {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {}
        }
        throw new NoSuchFieldException(name);
    }

    public static void trim(Context context, int level) {   //Clear caches under moderate or higher memory pressure.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) Maintenance.clearCacheAsync(context, null);
    }

    private static void addEntry(Activity activity, String screenName) {   //Add a button that opens the enhanced tools page.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The tagged button also serves as a marker, so a repeat call on the same content adds no
        // second button.
        if (content == null || content.findViewWithTag("yx-enhanced-entry") != null) return;
        Button button = new Button(activity);
        button.setTag("yx-enhanced-entry");
        button.setText("NfcJumpActivity".equals(screenName) ? "NFC 诊断与无链接标签" : "增强工具与诊断");
        button.setOnClickListener(v -> activity.startActivity(new Intent(activity, EnhancedToolsActivity.class)));
        if (content.getChildCount() > 0 && content.getChildAt(0) instanceof ScrollView) {   //Insert below the first child only when the page is a ScrollView wrapping a LinearLayout.
            ScrollView scroll = (ScrollView) content.getChildAt(0);
            if (scroll.getChildCount() > 0 && scroll.getChildAt(0) instanceof LinearLayout) {
                LinearLayout column = (LinearLayout) scroll.getChildAt(0);
                // Index min(1, childCount) places the button second, or at index 0 in an empty
                // column, at full width.
                column.addView(button, Math.min(1, column.getChildCount()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }
    }

}
