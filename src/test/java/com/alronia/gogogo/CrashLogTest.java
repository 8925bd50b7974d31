/*
 * Checks the crash handler that GoApplication installs. After onCreate, an exception on any thread
 * is written to Trace's "crash" record, to Logs/Crash.log in external files and to
 * enhanced-events.log, then passed to the default handler that was set before. The second test
 * covers the 4096-character cap on the Trace record and the process kill when no earlier handler
 * exists. The before field saves the default handler so @After restores it, keeping the handler
 * installed here out of later tests.
 */
package com.alronia.gogogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Uncaught exceptions go through CrashLogger and Maintenance as the Application installs them. */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void uncaughtExceptionOnAnyThreadIsWrittenThenHandedOn() throws Exception {
        List<Throwable> handed = new ArrayList<>();
        // The test handler is set before onCreate, so the app's logger captures it as the earlier
        // handler it passes exceptions on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed.add(e));
        ((GoApplication) ctx).onCreate();
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("route step failed");
        }, "yx-worker");
        worker.start();
        // A thread's uncaught handler runs on that thread before it ends, so join guarantees the
        // logging is done.
        worker.join();

        assertEquals("route step failed", handed.get(0).getMessage());
        String crash = Trace.read(ctx, "crash");
        assertTrue(crash.contains("thread=yx-worker ===="));
        assertTrue(crash.contains("java.lang.IllegalStateException: route step failed"));
        assertTrue(read(new File(ctx.getExternalFilesDir("Logs"), "Crash.log")).startsWith("\n==== CRASH "));
        String events = read(new File(ctx.getFilesDir(), "enhanced-events.log"));
        assertTrue(events.contains(" uncaught yx-worker\njava.lang.IllegalStateException: route step failed"));
    }

    @Test
    public void crashRecordIsCappedAndWithoutPreviousHandlerTheProcessEnds() throws Exception {
        StringBuilder deep = new StringBuilder();
        // The message alone is 80 + 810 + 5000 = 5890 characters ("frame-0 " to "frame-599 "),
        // well past the 4096 cap.
        for (int i = 0; i < 600; i++) deep.append("frame-").append(i).append(' ');
        // A null earlier handler makes the logger end the process. Robolectric's ShadowProcess
        // records that instead of killing the test.
        new CrashLogger(ctx, null).uncaughtException(Thread.currentThread(), new RuntimeException(deep.toString()));
        assertEquals(4096, Trace.read(ctx, "crash").length());
        // Crash.log still holds the last frame, so the cap applies to the Trace record and not to
        // the file.
        assertTrue(read(new File(ctx.getExternalFilesDir("Logs"), "Crash.log")).contains("frame-599"));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
