package unnamed;

import static org.junit.Assert.assertNull;
import static unnamed.GameDriver.*;

import Engine.Midlet;
import org.junit.Test;

/** Exit ends the MIDlet, so it runs in a JVM of its own. */
public class ExitTest {
    @Test
    public void exitFromTheTitleEndsTheMidlet() {
        start();
        frames(4);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitFor("the end", () -> Midlet.gameCanvas == null);
        assertNull(Midlet.instance);
    }
}
