// The host's part of starting the app under Robolectric, where no system activity manager runs:
// it starts the launcher activity, then the activities and services the app starts, hands new
// intents to running single-task activities, destroys finished ones, and runs the main looper.
package com.evrorex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

public class Launcher {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();

    public interface Condition {
        boolean met();
    }

    /** Starts the app as the home screen does: the activity that takes MAIN/LAUNCHER. */
    public void launch() {
        // the device has Bluetooth LE, switched on (the beacon library checks both)
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Hands an intent to the app as another app does; false when no activity of the app takes it. */
    public boolean startActivity(Intent intent) {
        ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        if (ri == null || ri.activityInfo == null) {
            return false;
        }
        ActivityInfo info = ri.activityInfo;
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(info.name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> existing = null;
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get().getClass() == cls) {
                existing = c;
            }
        }
        boolean reuse = existing != null && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
                || (intent.getFlags() & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)) != 0);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> c : stack) {
                c.get().finish();
            }
            reuse = false;
        }
        if (reuse) {
            for (int i = stack.indexOf(existing) + 1; i < stack.size(); i++) {
                stack.get(i).get().finish();
            }
            destroyFinished();
            existing.pause().newIntent(intent).resume();
            return true;
        }
        ActivityController<? extends Activity> previous = top();
        if (previous != null) {
            previous.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.add(controller);
        controller.setup();
        if (previous != null && !previous.get().isDestroyed()) {
            previous.stop();
        }
        return true;
    }

    /** Starts a service as the system does: create, then the start command. */
    public void startService(Intent intent) {
        ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
        String name = ri != null ? ri.serviceInfo.name : intent.getComponent().getClassName();
        try {
            Class<? extends Service> cls = Class.forName(name).asSubclass(Service.class);
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user leaves the app (the home key): the activity in front pauses and stops. */
    public void home() {
        ActivityController<? extends Activity> top = top();
        if (top != null) {
            top.pause().stop();
        }
    }

    /** A configuration change that the activity in front does not handle: the system recreates it. */
    public void recreate() {
        top().recreate();
    }

    /** The activity in front, or null. */
    public Activity current() {
        ActivityController<? extends Activity> top = top();
        return top == null ? null : top.get();
    }

    /** Runs the main looper and what the app starts until the condition holds; false on timeout. */
    public boolean runUntil(Condition condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.met()) {
                return true;
            }
            sleep(20);
        }
        return false;
    }

    /** Runs until nothing has happened on the main thread for quietMs (at most timeoutMs). */
    public void settle(long quietMs, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < quietMs) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            }
            sleep(20);
        }
    }

    /** One turn of the host: true when anything ran. */
    private boolean step() {
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            startActivity(intent);
            busy = true;
        }
        while ((intent = shadowApp.getNextStartedService()) != null) {
            startService(intent);
            busy = true;
        }
        return destroyFinished() || busy;
    }

    /** The activity in front is the only resumed one; the others are stopped. */
    private boolean destroyFinished() {
        ActivityController<? extends Activity> top = top();
        boolean any = false;
        for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(stack)) {
            if (c.get().isFinishing()) {
                stack.remove(c);
                if (c == top) {
                    c.pause().stop();
                }
                c.destroy();
                any = true;
            }
        }
        if (top() != null && top() != top) {
            top().restart().resume();
        }
        return any;
    }

    private ActivityController<? extends Activity> top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
