package com.alralor.ajmanproperties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.alralor.ajmanproperties.databases.PropertyDatabase;
import com.alralor.ajmanproperties.databases.SqliteProperty;
import com.alralor.ajmanproperties.utils.DataHolder;
import com.alralor.ajmanproperties.utils.VolleyRequestManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Runs the app's activities in Robolectric against the backend stand-in on a loopback port, with
 * the app's singletons fresh for every test.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's own TLS talks to the backend stand-in
public abstract class AppTestBase {
    protected static BackendServer backend;
    protected Application app;

    @Before
    public void freshState() throws Exception {
        if (backend == null) {
            backend = BackendServer.start();
        }
        backend.reset();
        app = RuntimeEnvironment.getApplication();
        clearStatic(DataHolder.class, "holder");
        clearStatic(SqliteProperty.class, "instance");
        PropertyDatabase.instance = null;
    }

    /** Ends the app's request queue, so that no answer still under way reaches the next test's screens. */
    @After
    public void endRequests() {
        if (VolleyRequestManager.queue != null) {
            VolleyRequestManager.queue.cancelAll(request -> true);
            VolleyRequestManager.queue.stop();
            VolleyRequestManager.queue = null;
        }
    }

    @After
    public void releaseImageLoader() {
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
    }

    private static void clearStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Stops the backend stand-in, so that the app's requests meet a closed port; the next test starts another. */
    protected static void backendDown() {
        String port = System.getProperty("https.proxyPort");
        backend.stop();
        backend = null;
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
    }

    /** Runs the main looper until the condition holds, as Volley answers on background threads. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not met in time");
    }

    /** The next activity the app started, which must be of the given class. */
    protected Intent nextStarted(Class<? extends Activity> expected) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts the activity the app asked for, as the system would. */
    protected <T extends Activity> T follow(Class<T> expected) {
        return Robolectric.buildActivity(expected, nextStarted(expected)).setup().get();
    }
}
