/*
 * Base for the app's Robolectric tests. Before each test it closes the database and clears the
 * static fields named below by reflection, so no state leaks from one test to the next. It also
 * offers a test HTTP server and two ways to drive the paused main looper: a fixed step and a wait
 * for a condition.
 */
package pro.webarchive;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import pro.webarchive.dbHelpers.core.DbProvider;
import stubs.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric keeps static fields between tests: the app's singletons are cleared before each.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected StubServer server;

    /** Starts the stand-in server, which serves the test site on 127.0.0.1; returns its address. */
    protected String startServer() throws IOException {
        // Port 0 lets the system choose a free port; start() returns the chosen one.
        server = new StubServer(new File("src/test/resources/site"), 0);
        return "http://127.0.0.1:" + server.start();
    }

    @After
    public void stopServer() {
        // Server is null when the test never called startServer.
        if (server != null) server.stop();
    }

    @Before
    public void resetSingletons() throws Exception {
        // The open database is closed before its holder is cleared; once the field is null, the
        // old connection could no longer be reached to close it.
        if (DbProvider.getInstance(RuntimeEnvironment.getApplication()) != null) {
            DbProvider.getInstance(RuntimeEnvironment.getApplication()).close();
        }
        reset("pro.webarchive.core.WaCore", "instance", null);
        reset("pro.webarchive.dbHelpers.core.DbProvider", "instance", null);
        reset("pro.webarchive.core.browser.WaBrowser", "popupOpened", false);
        reset("pro.webarchive.connectivity.ConnectivityService", "locationManager", null);
        reset("pro.webarchive.services.BgService", "instance", null);
        reset("pro.webarchive.services.BgService", "screenReceiver", null);
        // Boolean fields take false and object fields take null; Field.set unboxes the value for a
        // primitive field.
        reset("pro.webarchive.core.MyApplication", "systemLang", null);
    }

    private static void reset(String className, String field, Object value) throws Exception {
        // Class.forName throws if the class is not on the classpath, which fails the test during
        // setup.
        Field f = Class.forName(className).getDeclaredField(field);
        // Lets private fields be written; passing null to set works only because every field reset
        // here is static.
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper, letting 100 ms pass for layout passes and animations. */
    protected static void idle() {
        // Moves the clock forward 100 ms and runs every task that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper until the condition holds, as the app's background work ends. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 30 s deadline measured in real time, not looper time.
        long end = System.currentTimeMillis() + 30000;
        // The condition is checked first, so one that already holds returns at once without
        // running the looper.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Sleeping gives background threads time to work; idle() then delivers the results
            // they posted to the main thread.
            Thread.sleep(20);
            idle();
        }
    }
}
