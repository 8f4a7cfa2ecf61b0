/*
 * Drives the game through GameDriver from outside to check its script, condition, level, shop,
 * battle, patrol and prompt rules. Each test calls newGame() first, then feeds script commands
 * with run() or key presses, and polls state with waitFor() or pressUntil(). Engine state is
 * reached through script(), hero(), map() and canvas(), which all tests share because the game is
 * started once for the class.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: script text, conditions, levels, battle, shop and inventory. */
public class RulesTest {
    /**
     * The game starts once for every test, so each test must reset it itself with newGame().
     */
    @BeforeClass
    public static void startGame() {
        start();
    }

    /**
     * The shop command is asynchronous, so callers may inspect the shop only after scene 2 is
     * active.
     */
    private static void openShop(String args) {
        run("shop," + args);
        waitFor("the shop", () -> script().activeSceneId == 2);
    }

    @Test
    public void scriptTextNamesThePartyMembers() {
        newGame();
        // "$$" followed by a digit is replaced by that party member's name, as the first assertion
        // shows for index 0.
        run("info,我是$$0。/say,-1,$$1来了");
        waitFor("the text", () -> script().textWindow.visible);
        assertEquals("我是勇者。", script().textWindow.text);
        skipTexts();
        // With no digit after it, "$$" is left as literal text.
        run("info,价格$$元");
        waitFor("the text", () -> script().textWindow.visible);
        assertEquals("价格$$元", script().textWindow.text);
        skipTexts();
    }

    @Test
    public void conditionsReadFlagsAndTheLastAnswer() {
        newGame();
        Conditions c = new Conditions(canvas());
        // Flag 3 goes 5 then 7, and flag 4 drops below zero, which the comparisons below rely on.
        c.apply("mem[3]=5");
        c.apply("mem[3]+=2");
        c.apply("mem[4]-=1");
        assertEquals(7, script().gameFlags[3]);
        assertTrue(c.evaluate("mem[3]==7"));
        assertTrue(c.evaluate("mem[4] < 0"));
        assertFalse(c.evaluate("mem[3]!=7"));
        assertTrue(c.evaluate("mem[3]>=7"));
        // "result" in a condition reads branchResult, the last answer given to the script.
        script().branchResult = 1;
        assertTrue(c.evaluate("result==1"));
        assertFalse(c.evaluate("result<=0"));
    }

    @Test
    public void levelUpRaisesStatsGrantsRewardsAndStopsAtTheCap() {
        newGame();
        Combatant hero = hero();
        hero.setStat(1, 0, 14, true);
        assertEquals(6, Util.expToNextLevel(hero));
        // With stat 1 set to 14, six more are needed to level, and this call reports success.
        assertTrue(script().levelUp(hero, -3));
        assertEquals(2, hero.stat(0, 0));
        assertEquals(3, hero.stat(1, 0));
        assertEquals(108, hero.stat(2, 3));
        assertEquals(16, hero.stat(6, 0));
        assertEquals(11, hero.skills[1]);
        // A choice list holding 2 at index 0 makes the next level-up fail and leaves the level at
        // 2.
        script().choiceList = new int[] {2};
        script().choiceIndex = 0;
        assertFalse(script().levelUp(hero, -3));
        assertEquals(2, hero.stat(0, 0));
    }

    @Test
    public void shopRefusesShortCoinsAndAFullBag() {
        newGame();
        script().coins = 5;
        openShop("0,1,2,3");
        pressUntil("the refusal", FIRE, () -> script().textWindow.visible);
        assertEquals(Util.messages[17], script().textWindow.text);
        skipTexts();
        // Coins now suffice, so a stock of 99 for item 1 alone must trigger the full-bag refusal,
        // without spending any coins.
        script().coins = 100;
        Resources.getItem(1).stock = 99;
        pressUntil("the refusal", FIRE, () -> script().textWindow.visible);
        assertEquals(Util.messages[16], script().textWindow.text);
        assertEquals(100, script().coins);
        skipTexts();
    }

    @Test
    public void sellingPaysHalfAndDropsSoldOutItems() {
        newGame();
        // A stock of one means a single sale empties it.
        Resources.getItem(1).stock = 1;
        openShop("1");
        ShopScreen shop = ((BaseCanvas) canvas()).shopScreen;
        assertEquals(1, ((UnitData) shop.shopItems.elementAt(0)).id);
        pressUntil("the sale", FIRE, () -> script().coins == 105);
        // Once coins reach 105, the sold-out item 1 has left the list, so item 2 heads it.
        assertEquals(2, ((UnitData) shop.shopItems.elementAt(0)).id);
    }

    @Test
    public void healingSkillCostsMpAndRestoresHp() {
        newGame();
        hero().setStat(3, 0, 20, true);
        fight("1,21");
        // RIGHT then three FIREs are expected to pick and cast the heal, which the wait below
        // confirms by the MP stat dropping to 16.
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        waitFor("the heal", () -> hero().stat(5, 0) == 16);
        assertTrue(hero().stat(3, 0) >= 49);
    }

    @Test
    public void defeatLeavesTheBattleWithTheHeroRevived() {
        newGame();
        hero().setStat(3, 0, 1, true);
        fight("2,22,22");
        // The loop is capped at 30 presses so that a hero who never dies cannot hang the test.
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
        // The guard must pass tileX 7 before it arrives at (10, 10).
        waitFor("the patrol's turn", () -> guard.tileX == 7);
        waitFor("the patrol's end", () -> guard.arrived);
        assertEquals(10, guard.tileX);
        assertEquals(10, guard.tileY);
    }

    @Test
    public void paidPromptTakesItsAnswerAndReleasesTheScript() {
        newGame();
        run("ptext,0,要购买吗？");
        waitFor("the prompt", () -> script().popupBox != null);
        press(SOFT_LEFT);
        assertEquals(1, script().branchResult);
        run("ptext,0,要购买吗？");
        waitFor("the prompt", () -> script().popupBox != null);
        // While the prompt is open, it holds one block on the script.
        assertEquals(1, script().blockCount);
        press(SOFT_RIGHT);
        assertEquals(null, script().popupBox);
        assertEquals(0, script().branchResult);
        // The block count reaches zero only after an idle frame.
        idle();
        assertEquals(0, script().blockCount);
    }
}
