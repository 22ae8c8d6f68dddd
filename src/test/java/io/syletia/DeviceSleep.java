package io.syletia;

import static org.junit.Assert.assertFalse;

import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * SystemClock.sleep as on a device: the calling thread waits, ignoring interrupts (Robolectric's
 * only moves its clock on, which would spin the polling loops of the app's services). The main
 * thread keeps Robolectric's. Tests that run a service use it with @Config(shadows = DeviceSleep.class).
 */
@Implements(SystemClock.class)
public class DeviceSleep extends ShadowPausedSystemClock {
    private static final List<Thread> sleepers = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void sleep(long millis) {
        if (Looper.getMainLooper().isCurrentThread()) {
            ShadowPausedSystemClock.sleep(millis);
            return;
        }
        sleepers.add(Thread.currentThread());
        long end = System.currentTimeMillis() + millis;
        boolean interrupted = false;
        for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /** Destroys the service and lets its polling loop's last fetch land in this test. */
    public static void stop(ServiceController<?> service) throws Exception {
        service.destroy();
        for (Thread thread : sleepers) {
            thread.join(10000);
            assertFalse(thread.isAlive());
        }
        sleepers.clear();
        CountDownLatch fetched = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(fetched::countDown);
        fetched.await();
        ShadowLooper.idleMainLooper();
    }
}
