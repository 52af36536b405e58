import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.*;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator's headless emulator (in-memory record store), driven by keys and commands. */
public class BubbleTroubleTest {
    BubbleTrouble m;
    BubbleTroubleGame g;

    @Before
    public void start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "BubbleTrouble"});
        launched();
    }

    void launched() throws Exception {
        m = (BubbleTrouble) MIDletBridge.getCurrentMIDlet();
        g = m.theCanvas;
        await(() -> g.gameStatus == 1 && current() == g);
    }

    @After
    public void stop() {
        if (m.theCanvas != null) m.destroyApp(true);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    Displayable current() {
        return Display.getDisplay(m).getCurrent();
    }

    @Test
    public void startShowsTitleWithDefaultScores() {
        assertTrue(g.loadedRes);
        assertNotNull(g.imgTitle);
        for (int i = 0; i < 5; i++) {
            assertEquals("Anonymous", g.topName[i]);
            assertEquals(1000 - 200 * i, g.topScore[i]);
        }
    }
}
