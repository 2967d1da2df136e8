package com.pelnemex.apowerrec.host;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.ListView;

import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.service.IntelliRecordService;
import com.pelnemex.apowerrec.ui.activity.HomeActivity;
import com.pelnemex.apowerrec.ui.fab.FabImageView;
import com.pelnemex.apowerrec.ui.fab.FloatActionBtnManager;
import com.pelnemex.recordmodule.service.RecordServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the settings and intelligent-recording jobs. It is the system: it mounts
 * the storage, starts the app from the launcher and moves its activities through their lives as
 * the user goes from screen to screen and back (the activity below pauses, the finished one is
 * destroyed, the one below resumes), runs the services the app starts, installs other apps,
 * enables and connects the accessibility service and sends it the window changes and keys
 * Android would, and can play a settings provider that refuses the app's writes. The
 * ':recordService' process and the rest of the device are Record's.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsHost {

    /**
     * The run: the user goes through the settings page and intelligent recording as the issues
     * describe them; a PNG of each screen is saved and its path printed.
     * Run: mvn -B -q test -Dtest=SettingsHost -Dsurefire.failIfNoSpecifiedTests=false
     */
    @Test
    public void run() throws Exception {
        // The device and the storage get the same free space: 1536 × 1024 × 1024 = 1,610,612,736
        // bytes.
        Record.device(1536L * 1024 * 1024);
        mountStorage(1536L * 1024 * 1024);
        installApp("com.example.zeta", "Zeta Maps");
        installApp("com.example.alpha", "alpha Chat");
        installApp("com.example.game", "Game Box");
        Activity home = openSettings();
        print("settings page", Host.savePng(home, "settings-1-page"));
        home.findViewById(R.id.rl_record_resolution).performClick();
        Host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        print("resolution dialog", Host.savePng(dialog.getWindow().getDecorView(), "settings-2-resolution"));
        ListView options = dialog.findViewById(R.id.lv_list);
        // Position 1 is the second option, the one the next screen names 720P.
        options.performItemClick(options.getChildAt(1), 1, options.getItemIdAtPosition(1));
        home.findViewById(R.id.iv_mic_switch).performClick();
        home.findViewById(R.id.iv_fab_switch_shot).performClick();
        Host.idle();
        print("settings page after 720P, microphone off, screenshot button off", Host.savePng(home, "settings-3-changed"));
        ((View) home.findViewById(R.id.rl_feedback).getParent().getParent()).scrollTo(0, 10000);
        Host.idle();
        print("settings page, lower part", Host.savePng(home, "settings-4-lower"));

        home.findViewById(R.id.tv_intelligent_record).performClick();
        Activity intelli = next();
        Host.waitFor(() -> intelli.findViewById(R.id.loading_img).getVisibility() == View.GONE);
        print("intelligent recording, no app chosen", Host.savePng(intelli, "intelli-1-empty"));
        intelli.findViewById(R.id.iv_intelli_switch).performClick();
        // The accessibility settings screen has no component, so next() gives null here and sets
        // systemScreen.
        next();
        IntelliRecordService service = enableIntelliService();
        // Back from a system screen only restarts and resumes the activity below it.
        back();
        print("intelligent recording switched on, first-use tips", Host.savePng(intelli, "intelli-2-tips"));
        intelli.findViewById(R.id.tv_tip1).performClick();
        intelli.findViewById(R.id.tv_tip3).performClick();
        intelli.findViewById(R.id.iv_add_app).performClick();
        Activity select = next();
        Host.waitFor(() -> select.findViewById(R.id.loading_img).getVisibility() == View.GONE);
        RecyclerView apps = select.findViewById(R.id.rv_app);
        // These are indices among the rows laid out now, not adapter positions.
        apps.getChildAt(0).findViewById(R.id.tv_pro_item_add).performClick();
        apps.getChildAt(3).findViewById(R.id.tv_pro_item_add).performClick();
        Host.idle();
        print("app picker, two apps added", Host.savePng(select, "intelli-3-select"));
        back();
        RecyclerView chosen = intelli.findViewById(R.id.rv_selected_app);
        Host.waitFor(() -> chosen.getChildCount() == 3);
        print("intelligent recording, apps chosen", Host.savePng(intelli, "intelli-4-chosen"));

        windowChanged(service, "com.example.alpha");
        System.out.println("alpha Chat in front: toast \"" + ShadowToast.getTextOfLatestToast() + "\", floating buttons " + floatingButtons());
        // This runs last so the buttons, services and binding the app set up do not carry into the
        // next run.
        closeApp();
    }

    private static void print(String what, File png) {
        System.out.println("screen: " + what + " -> " + png);
    }

    /**
     * This is the back stack: the last element is the activity in front. Services hold at most one
     * controller per class that runStartedServices starts.
     */
    private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private static final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /** The system's screen the app opened and the user is on, or null. */
    public static Intent systemScreen;

    /**
     * The device's primary storage, mounted at the folder the run's EXTERNAL_STORAGE names (the
     * app's external files lying on it, as on a device), with freeBytes of it free.
     */
    public static File mountStorage(long freeBytes) throws IOException {
        File sdcard = Host.mountStorage();
        // Block counts are ints, so a freeBytes over BLOCK_SIZE × Integer.MAX_VALUE overflows, and
        // blocks * 2 overflows once blocks passes half of it. The total is twice the free space,
        // so the storage reads as half full.
        int blocks = (int) (freeBytes / ShadowStatFs.BLOCK_SIZE);
        // This is registered for both the EXTERNAL_STORAGE path and the mounted folder, since
        // either may be queried. A run without that variable fails here.
        ShadowStatFs.registerStats(new File(System.getenv("EXTERNAL_STORAGE")), blocks * 2, blocks, blocks);
        ShadowStatFs.registerStats(sdcard, blocks * 2, blocks, blocks);
        return sdcard;
    }

    /**
     * Starts the app from the launcher and follows it, granting what it asks for (it may ask
     * twice: HomeActivity sends it back to LaunchActivity while the overlay grant is missing),
     * until HomeActivity runs; runs the services it started and closes the first-use tips as the
     * user would.
     */
    public static Activity launchHome() throws Exception {
        Activity activity = start(Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName()));
        // A finishing HomeActivity is the one that sent the app back to LaunchActivity, so the
        // loop goes on until one stays.
        while (!(activity instanceof HomeActivity) || activity.isFinishing()) {
            Host.grantRequests(activity);
            Host.advance(1500);
            activity = next();
        }
        // what is left are the system's permission and overlay screens, answered on the way
        while (shadowOf(Host.app()).getNextStartedActivity() != null) {
        }
        runStartedServices();
        View tip = activity.findViewById(R.id.tv_tip2);
        if (tip.isShown()) {
            tip.performClick();
            activity.findViewById(R.id.tv_tip4).performClick();
        }
        return activity;
    }

    /** launchHome, then the user turns to the settings page. */
    public static Activity openSettings() throws Exception {
        Activity home = launchHome();
        ViewPager pager = home.findViewById(R.id.vp_main);
        // Without smooth scrolling, the page is in place after one idle.
        pager.setCurrentItem(1, false);
        Host.idle();
        return home;
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // Only explicit intents work here; an intent without a component fails.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup creates, starts and resumes it before it is pushed on the stack.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        Host.idle();
        return controller.get();
    }

    /**
     * The activity the app started last comes to the front, now running: the one in front of it
     * pauses and stops, or is destroyed when it finished itself. Null when it started none.
     */
    public static Activity next() throws ClassNotFoundException {
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        // the overlay settings screen was answered by Host.grantRequests
        while (intent != null && Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction())) {
            intent = shadowOf(Host.app()).getNextStartedActivity();
        }
        if (intent == null) {
            return null;
        }
        // The activity below stays on the stack behind a system screen, so back() can resume it.
        ActivityController<? extends Activity> below = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        if (below != null) {
            below.pause();
        }
        if (intent.getComponent() == null) {
            // a screen of the system (such as its accessibility settings) is in front now
            systemScreen = intent;
            below.stop();
            return null;
        }
        // The new activity is resumed before the old one stops, in Android's order: the old one
        // pauses, the new one resumes, then the old one stops.
        Activity activity = start(intent);
        if (below != null) {
            if (below.get().isFinishing()) {
                below.stop().destroy();
                activities.remove(below);
            } else {
                below.stop();
            }
        }
        return activity;
    }

    /**
     * The user presses back on the activity in front: when it finishes, it pauses, the one below
     * comes back (restarts and resumes) and the finished one stops and is destroyed.
     */
    public static Activity back() {
        ActivityController<? extends Activity> top = activities.get(activities.size() - 1);
        if (systemScreen != null) {
            systemScreen = null;
            top.restart().resume();
            Host.idle();
            return top.get();
        }
        // Back may not finish the activity, as when it only closes something on it; it then stays
        // in front.
        top.get().onBackPressed();
        Host.idle();
        if (!top.get().isFinishing()) {
            return top.get();
        }
        // Android's order: the top pauses, the one below resumes, and only then the top stops and
        // is destroyed.
        top.pause();
        activities.remove(top);
        ActivityController<? extends Activity> below = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        if (below != null) {
            below.restart().resume();
        }
        top.stop().destroy();
        Host.idle();
        return below == null ? null : below.get();
    }

    /**
     * Runs each service the app asked the system to start, as Android does: a service not yet
     * running is created first, one already running only gets the new start.
     */
    public static void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(Host.app()).getNextStartedService()) != null) {
            ServiceController<? extends Service> running = null;
            // A class shows up at most once here, since a controller is added only when none
            // matched.
            for (ServiceController<? extends Service> service : services) {
                if (service.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                    running = service;
                }
            }
            if (running == null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                running = Robolectric.buildService(type, intent).create();
                services.add(running);
            }
            running.withIntent(intent).startCommand(0, services.size());
        }
        Host.idle();
    }

    /**
     * The user leaves the app by closing all its screens: its activities pause, stop and are
     * destroyed from the top down. Its services run on, as on a device. What it saved stays; a
     * new launch reads it again.
     */
    public static void closeScreens() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = activities.get(i);
            // Only the top activity is resumed, so only it needs pausing and stopping; next()
            // already stopped those below.
            if (i == activities.size() - 1) {
                controller.pause().stop();
            }
            controller.destroy();
        }
        activities.clear();
        systemScreen = null;
        Host.idle();
    }

    /**
     * The app goes away, as when it is closed and its process ends: its screens close and its
     * services are destroyed.
     */
    public static void closeApp() {
        closeScreens();
        // The app's windows go with its process; FloatWindowService.onDestroy takes off only the
        // record and screenshot buttons (the app ends its process right after it).
        FloatActionBtnManager.getInstance().hideIntelliFab();
        // The list is copied and emptied first, so it never holds a destroyed service.
        List<ServiceController<? extends Service>> ending = new ArrayList<>(services);
        services.clear();
        for (ServiceController<? extends Service> service : ending) {
            service.destroy();
        }
        // Robolectric keeps the process's statics for the next run; a new process would not have
        // the buttons FloatActionBtnManager.destroy just released.
        ReflectionHelpers.setField(FloatActionBtnManager.getInstance(), "shotFab", null);
        ReflectionHelpers.setField(FloatActionBtnManager.getInstance(), "intelliFab", null);
        // The process ends with it, and its binding to the record process with it.
        RecordServiceManager.getInstance().remoteService = null;
        Host.idle();
    }

    /**
     * The types of the floating buttons the app has on screen now (FabImageView types: 9 or 16
     * the record button, 19 the screenshot button, 21 the intelligent-recording button), read
     * from the windows it added to the window manager.
     */
    public static List<Integer> floatingButtons() {
        List<Integer> types = new ArrayList<>();
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            // Only windows whose first child is a FabImageView count; activity, dialog and toast
            // windows are skipped.
            if (window instanceof ViewGroup && ((ViewGroup) window).getChildCount() > 0
                    && ((ViewGroup) window).getChildAt(0) instanceof FabImageView) {
                types.add(((FabImageView) ((ViewGroup) window).getChildAt(0)).getType());
            }
        }
        return types;
    }

    /** Android's own value of the show_touches setting, off, as every device has it. */
    public static void showTouchesOff() {
        Settings.System.putInt(Host.app().getContentResolver(), "show_touches", 0);
    }

    /**
     * Another app installed on the device, with a launcher entry: the package, its label and its
     * main activity.
     */
    public static void installApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // With a non-localized label, the label is read without any resources of that package.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(Host.app().getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
        // The MAIN/LAUNCHER filter makes the app show up in queries for launchable apps.
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /**
     * The user turns the app's accessibility service on in the system's accessibility settings:
     * Android lists it as enabled, creates it and connects it. Gives the running service.
     */
    public static IntelliRecordService enableIntelliService() throws Exception {
        ComponentName component = new ComponentName(Host.app(), IntelliRecordService.class);
        // read from the service's declaration in the manifest and its configuration, as Android does
        ResolveInfo declared = new ResolveInfo();
        // GET_META_DATA is needed so the service's configuration metadata can be read into the
        // AccessibilityServiceInfo.
        declared.serviceInfo = Host.app().getPackageManager().getServiceInfo(component, PackageManager.GET_META_DATA);
        AccessibilityServiceInfo info = new AccessibilityServiceInfo(declared, Host.app());
        AccessibilityManager manager = (AccessibilityManager) Host.app().getSystemService(AccessibilityManager.class);
        // The service is listed as enabled before it is created, so checks the app makes while it
        // connects already see it on.
        shadowOf(manager).setEnabledAccessibilityServiceList(Collections.singletonList(info));
        ServiceController<IntelliRecordService> controller = Robolectric.buildService(IntelliRecordService.class).create();
        services.add(controller);
        // It is bound first, then connected, as Android does. onServiceConnected is not public, so
        // it is called through reflection.
        controller.get().onBind(new Intent(AccessibilityService.SERVICE_INTERFACE).setComponent(component));
        call(controller.get(), "onServiceConnected", new Class<?>[0]);
        Host.idle();
        return controller.get();
    }

    /** Android tells the accessibility service that this package's window came to the front. */
    public static void windowChanged(AccessibilityService service, String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(packageName + ".MainActivity");
        // The uptime clock is the one Robolectric advances with its looper, so event times follow
        // the run's clock.
        event.setEventTime(SystemClock.uptimeMillis());
        service.onAccessibilityEvent(event);
        Host.idle();
    }

    /** The user presses a key; Android hands it to the accessibility service first. */
    public static void key(AccessibilityService service, int keyCode) throws Exception {
        // Only the key-down is sent; there is no matching key-up.
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        call(service, "onKeyEvent", new Class<?>[]{KeyEvent.class}, event);
        Host.idle();
    }

    private static Object call(AccessibilityService service, String name, Class<?>[] types, Object... args) throws Exception {
        // getDeclaredMethod looks only at the service's own class, so the service must declare the
        // method itself; an inherited one throws NoSuchMethodException.
        Method method = service.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(service, args);
    }

    /**
     * Settings.System of an Android whose settings provider, once told to, refuses the app's
     * writes, as it does for an app not granted WRITE_SETTINGS. Reads work as usual.
     */
    @Implements(Settings.System.class)
    public static class RefusingSystemSettings extends ShadowSettings.ShadowSystem {
        /**
         * This is static, so it stays set until Robolectric calls reset between tests.
         */
        private static boolean refusing;

        public static void refuseWrites() {
            refusing = true;
        }

        @Implementation
        protected static boolean putStringForUser(ContentResolver resolver, String name, String value, int userHandle) {
            if (refusing) {
                throw new SecurityException(Host.app().getPackageName() + " was not granted this permission: android.permission.WRITE_SETTINGS.");
            }
            return ShadowSettings.ShadowSystem.putStringForUser(resolver, name, value, userHandle);
        }

        @Resetter
        public static void reset() {
            refusing = false;
            // This also clears the values the parent shadow stored, so each test starts with empty
            // settings.
            ShadowSettings.ShadowSystem.reset();
        }
    }
}
