package hk.com.tellavex.bluepinframework.example;

import static hk.com.tellavex.bluepinframework.TestSupport.*;

import hk.com.tellavex.bluepinframework.core.Bluepin;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.BluepinServer;

/**
 * A host app's part: point Bluepin at the server stand-in, start it, play the BLE radio with the
 * demo profile's beacons (a phone near (15, 3)), print a few results and stop.
 * Run with: mvn -B test -Dtest=BluepinExample
 */
@RunWith(RobolectricTestRunner.class)
public class BluepinExample {

    @Test
    public void run() throws Exception {
        reset();
        BluepinServer server = server("stubs/server/profiles");
        Bluepin.bluepinDomain = server.getDomain();
        AtomicInteger printed = new AtomicInteger();
        Bluepin bluepin = new Bluepin(result -> {
            System.out.printf("event %d  x %.2f  y %.2f  error code %d%n", result.getEventId(), result.getX(), result.getY(), result.getErrCode());
            printed.incrementAndGet();
        }, context());
        bluepin.authKey = "demo";
        bluepin.refreshTime = 200;
        bluepin.start();

        await(() -> scanning());
        int[] rssi = {-66, -47, -52, -68};
        while (printed.get() < 5) {
            for (int minor = 1; minor <= 4; minor++) {
                advertise(UUID_TEXT, minor, rssi[minor - 1]);
            }
            await(() -> true);
            Thread.sleep(100);
        }
        bluepin.stop();
        server.stop();
    }
}
