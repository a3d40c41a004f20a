package com.elmevel.ai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;


import com.elmevel.ai.core.MainActivity;
import com.elmevel.ai.homesections.Section;
import com.elmevel.ai.model.Channel;
import com.elmevel.ai.stubs.StubPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Starts the launcher as a run does: behind the device check it sets the player package a
 * recognised device sets, binds the stand-in player service, installs launchable apps, and
 * boots MainActivity with the HOME intent.
 */
public final class LauncherRun {

    public static final String PLAYER_PACKAGE = "com.tv.elmevel";
    public static final String PLAYER_ACTION = "com.elmevel.ai.action.PLAYER_SERVICE";

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    private LauncherRun(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Binds {@code player} (none when null) and starts the launcher with the HOME intent. */
    public static LauncherRun start(StubPlayerService player) {
        MainActivity.PLAYER_PACKAGE = PLAYER_PACKAGE;
        if (player != null) bindPlayer(player);
        // No player app installed: binding fails, as it does on a device.
        else shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(PLAYER_ACTION);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, homeIntent());
        c.setup();
        LauncherRun run = new LauncherRun(c);
        run.settle();
        return run;
    }

    public static Intent homeIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    }

    public static void bindPlayer(StubPlayerService player) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PLAYER_ACTION).setPackage(PLAYER_PACKAGE),
                new ComponentName(PLAYER_PACKAGE, PLAYER_PACKAGE + ".PlayerService"), player);
    }

    /** Installs a launchable app (launcher and leanback launcher) under {@code label}, with an icon. */
    public static void installApp(String pkg, String label) {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(pi);
        // The package's icon: a plain colour of its own, so tiles can be told apart.
        pm.setApplicationIcon(pkg, new ColorDrawable(
                Color.HSVToColor(new float[]{Math.floorMod(label.hashCode(), 360), 0.6f, 0.8f})));
        ComponentName cn = new ComponentName(pkg, pkg + ".MainActivity");
        ActivityInfo act = pm.addActivityIfNotPresent(cn);
        act.nonLocalizedLabel = label;
        act.exported = true;
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        f.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(cn, f);
    }

    /** Runs the main looper and lets background loads (recommendations) land. */
    public void settle() {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until {@code result} gives a non-null value, which worker threads
     * (downloads, syncs) post back; fails after {@code seconds}.
     */
    public static <T> T await(int seconds, Supplier<T> result) {
        for (int i = 0; i < seconds * 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = result.get();
            if (t != null) return t;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("nothing came within " + seconds + " s");
    }

    /** The rows the home screen holds now, as its section provider gives them. */
    public List<Section> rows() {
        return activity.sectionProvider().sections();
    }

    public Section row(String id) {
        for (Section s : rows()) if (s.id().equals(id)) return s;
        return null;
    }

    public static List<String> names(Section s) {
        List<String> out = new ArrayList<>();
        if (s != null) for (Channel c : s.items()) out.add(c.name);
        return out;
    }
}
