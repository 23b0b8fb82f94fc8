/*
 * Test helper that launches the app's launcher activity and waits for background fetches. launcher
 * resolves the manifest's main activity through the package manager, then builds it inside
 * fetching, so its first fetch has finished when it returns. fetching takes a snapshot of the live
 * threads, runs the action, joins each new thread named "Thread-…" for up to 10 s, then idles the
 * main looper, so whatever those threads posted to it has run before it returns.
 */
package com.norridex.NorriDexDoctor.activity.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;
import java.util.concurrent.Callable;

/** Starts the app as Android does, and waits for the fetches that the app starts on its worker threads. */
class Launch {

    /** The activity that AndroidManifest.xml names for ACTION_MAIN / CATEGORY_LAUNCHER, started and shown. */
    static Activity launcher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // resolveActivity gives null when nothing matches, so this throws if the manifest names no
        // launcher activity.
        final ActivityInfo info = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        intent.setClassName(info.packageName, info.name);
        return fetching(new Callable<Activity>() {
            @Override
            public Activity call() throws Exception {
                return Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent)
                        .setup().get();
            }
        });
    }

    /** Runs action on the main thread, waits for the worker threads that it starts, then runs the main looper. */
    static <T> T fetching(Callable<T> action) throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        T result = action.call();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // "Thread-n" is the default name of an unnamed Thread. GatewayServer names its tunnel
            // threads apart, so those run-long threads are never joined here.
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(10000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }
}
