/*
 * Checks that GuiUtils.block, called off the event thread, returns once another thread clears the
 * flag, here after about 200 ms.
 */
package landelia.util;

import static org.junit.Assert.*;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class GuiUtilsTest {

    /**
     * The 10-second timeout turns a block that never returns into a failure instead of a hung
     * build.
     */
    @Test(timeout = 10000)
    public void blockOffTheEventThreadWaitsUntilTheFlagClears() throws Exception {
        final AtomicBoolean wait = new AtomicBoolean(true);
        final Thread clearer = new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            wait.set(false);
        });
        clearer.start();
        GuiUtils.block(wait);
        assertFalse(wait.get());
        clearer.join();
    }
}
