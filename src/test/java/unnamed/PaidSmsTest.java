package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.Test;

/** Paid content under a carrier's descriptor; the MIDlet starts with it, so this runs in a JVM of its own. */
public class PaidSmsTest {
    /** The paid check (command 56); no plain word is known for it, so this name is built to hash to it. */
    private static final String PAID_CHECK = "chargelptiua";

    @Test
    public void paidCheckAndRestoreFailWithoutAnSmsService() {
        start("--propertiesjad", "src/test/resources/billing.jad");
        newGame();
        assertTrue(Util.smsEnabled);
        run(PAID_CHECK + ",1,0");
        waitFor("the failure text", () -> script().textWindow.visible);
        assertEquals("发送短信失败,无法继续游戏，游戏将退出。", script().textWindow.text);
        assertEquals(0, Util.smsPaid[1]);
        skipTexts();
        waitFor("the title", () -> script().activeSceneId == 0);

        newGame();
        hero().setStat(3, 0, 10, true);
        press('0');
        waitFor("the prompt", () -> script().textWindow.choices != null);
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        waitFor("the send", () -> "发送中..".equals(script().textWindow.text));
        skipTexts();
        assertEquals(10, hero().stat(3, 0));
        assertEquals(0, Util.smsSent);
    }
}
