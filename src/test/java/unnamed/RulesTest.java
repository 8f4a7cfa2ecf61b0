package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: script text, conditions, levels, battle, shop and inventory. */
public class RulesTest {
    @BeforeClass
    public static void startGame() {
        start();
    }

    private static void openShop(String args) {
        run("shop," + args);
        waitFor("the shop", () -> script().activeSceneId == 2);
        frames(6);
    }

    @Test
    public void scriptTextIsSplitParsedAndNamesReplaced() {
        Object[] cmds = Util.split("say,-1,你好/item,3,2", '/', ',');
        assertEquals(2, cmds.length);
        assertEquals("你好", ((String[]) cmds[0])[2]);
        assertEquals(-1, Util.parseInt(" -1 "));
        assertEquals("12", Util.readToken("$$12 走", 2));
        assertEquals("-3", Util.readToken("$$-3", 2));
        assertEquals("0", Util.readToken("$$走", 2));
        newGame();
        run("info,我是$$0。/say,-1,$$1来了");
        waitFor("the text", () -> script().textWindow.visible);
        assertEquals("我是勇者。", script().textWindow.text);
        skipTexts();
    }

    @Test
    public void triggersKeepTheirScriptsAndRecordsAreFoundByIndex() throws Exception {
        Vector out = new Vector();
        Util.parseTriggers("1:2;3:4=if,result==1/scene,1,5,1,2\n7:8=say,-1,嗨", out);
        assertEquals(2, out.size());
        TriggerEntry first = (TriggerEntry) out.elementAt(0);
        assertEquals(4, ((short[]) first.points[1])[1]);
        assertEquals("result==1", ((String[]) first.script[0])[1]);
        Util.openResource("/mapdata", 2);
        assertEquals(11, Util.stream.readInt());
        assertEquals(13, Util.stream.readInt());
    }

    @Test
    public void conditionsReadFlagsAndTheLastAnswer() {
        newGame();
        Conditions c = new Conditions(canvas());
        c.apply("mem[3]=5");
        c.apply("mem[3]+=2");
        c.apply("mem[4]-=1");
        assertEquals(7, script().gameFlags[3]);
        assertTrue(c.evaluate("mem[3]==7"));
        assertTrue(c.evaluate("mem[4] < 0"));
        assertFalse(c.evaluate("mem[3]!=7"));
        assertTrue(c.evaluate("mem[3]>=7"));
        script().branchResult = 1;
        assertTrue(c.evaluate("result==1"));
        assertFalse(c.evaluate("result<=0"));
    }

    @Test
    public void levelUpRaisesStatsGrantsRewardsAndStopsAtTheCap() {
        newGame();
        Combatant hero = hero();
        hero.setStat(1, 0, 14, true);
        assertEquals(6, Util.effectRoll(hero));
        assertTrue(script().stepSprite(hero, -3));
        assertEquals(2, hero.stat(0, 0));
        assertEquals(3, hero.stat(1, 0));
        assertEquals(108, hero.stat(2, 3));
        assertEquals(16, hero.stat(6, 0));
        assertEquals(11, hero.skills[1]);
        script().choiceList = new int[] {2};
        script().choiceIndex = 0;
        assertFalse(script().stepSprite(hero, -3));
        assertEquals(2, hero.stat(0, 0));
    }

    @Test
    public void partySavesAndLoadsItsState() throws Exception {
        newGame();
        Combatant hero = hero();
        hero.setStat(3, 0, 7, true);
        hero.skills[3] = 11;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        hero.save(new DataOutputStream(bytes));
        Combatant copy = new Combatant(1, false);
        copy.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(7, copy.stat(3, 0));
        assertEquals(11, copy.skills[3]);
        hero.setStat(3, 0, -10, false);
        assertTrue(hero.dead);
    }

    @Test
    public void inventoryAddsRemovesAndListsOwnedKinds() {
        newGame();
        assertTrue(Resources.addItem(99, 1));
        assertTrue(Resources.addItem(1, 97));
        assertFalse(Resources.addItem(1, -3));
        assertEquals(0, Resources.getItem(1).stock);
        Vector owned = new Vector();
        Resources.fillAll(new short[] {4, 2}, owned, 3);
        assertEquals(2, owned.size());
        assertEquals(3, ((UnitData) owned.elementAt(0)).id);
        assertEquals(3, ((UnitData) owned.elementAt(0)).mode);
        assertFalse(Resources.addItem(3, 0));
        assertEquals(0, Resources.getItem(3).stock);
    }

    @Test
    public void shopRefusesShortCoinsAndAFullBag() {
        newGame();
        script().coins = 5;
        openShop("0,1,2,3");
        press(FIRE);
        press(FIRE);
        waitFor("the refusal", () -> script().textWindow.visible);
        assertEquals(Util.messages[17], script().textWindow.text);
        skipTexts();
        script().coins = 100;
        Resources.getItem(1).stock = 99;
        press(FIRE);
        press(FIRE);
        waitFor("the refusal", () -> script().textWindow.visible);
        assertEquals(Util.messages[16], script().textWindow.text);
        assertEquals(100, script().coins);
        skipTexts();
    }

    @Test
    public void sellingPaysHalfAndDropsSoldOutItems() {
        newGame();
        Resources.getItem(1).stock = 1;
        openShop("1");
        ShopScreen shop = ((BaseCanvas) canvas()).shopScreen;
        assertEquals(1, ((UnitData) shop.shopItems.elementAt(0)).id);
        press(FIRE);
        press(FIRE);
        waitFor("the sale", () -> script().coins == 105);
        assertEquals(2, ((UnitData) shop.shopItems.elementAt(0)).id);
    }

    @Test
    public void healingSkillCostsMpAndRestoresHp() {
        newGame();
        hero().setStat(3, 0, 20, true);
        fight("1,21");
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        waitFor("the heal", () -> hero().stat(5, 0) == 16);
        assertTrue(hero().stat(3, 0) >= 49);
    }

    @Test
    public void victoryLevelsUpWithTheRewardSkill() {
        newGame();
        hero().setStat(1, 0, 15, true);
        fight("1,21");
        fightToTheEnd();
        skipTexts();
        assertEquals(2, hero().stat(0, 0));
        assertEquals(1, hero().stat(1, 0));
        assertEquals(11, hero().skills[1]);
    }

    @Test
    public void defeatLeavesTheBattleWithTheHeroRevived() {
        newGame();
        hero().setStat(3, 0, 1, true);
        fight("2,22,22");
        for (int i = 0; i < 30 && !hero().dead; i++) {
            press(FIRE);
        }
        waitFor("the defeat", () -> script().textWindow.visible && Util.battleTexts[8].equals(script().textWindow.text));
        skipTexts();
        assertEquals(4, script().activeSceneId);
        assertFalse(hero().dead);
        assertEquals(1, hero().stat(3, 0));
    }

    @Test
    public void patrolWalksItsPathThenArrives() {
        newGame();
        run("scene,1,5,5,2");
        waitFor("the field", () -> map().sceneId == 1 && map().findActor(1) != null);
        Creature guard = map().findActor(1);
        waitFor("the patrol's turn", () -> guard.tileX == 7);
        waitFor("the patrol's end", () -> guard.arrived);
        assertEquals(10, guard.tileX);
        assertEquals(10, guard.tileY);
    }

    @Test
    public void paidPromptAnsweredNoReleasesTheScript() {
        newGame();
        run("ptext,0,要购买吗？");
        waitFor("the prompt", () -> script().popupBox != null);
        assertEquals(1, script().blockCount);
        press(SOFT_RIGHT);
        assertEquals(null, script().popupBox);
        assertEquals(0, script().branchResult);
        idle();
        assertEquals(0, script().blockCount);
    }
}
