package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** One test per job of the game, played through the canvas as a player plays it. */
public class JobsTest {
    @BeforeClass
    public static void startGame() {
        start();
    }

    /** Puts the villager at (8,6), standing, and the player left of him facing him. */
    private static Creature faceVillager() {
        Creature villager = map().findActor(1);
        villager.setBehavior(Resources.getBehavior("still"));
        waitFor("the villager to stop", () -> !villager.moving && villager.stepLeft == 0);
        villager.detach();
        villager.x = 8 << 4;
        villager.y = 6 << 4;
        villager.grid.placeActor(villager);
        placePlayer(7, 6, 1);
        return villager;
    }

    @Test
    public void startShowsTheScriptSceneAndTheTitle() {
        canvas().reset();
        waitFor("the title", () -> script().activeSceneId == 0);
        assertNotNull(((BaseCanvas) canvas()).titleScreen);
        assertEquals(0, script().slotIndex);
    }

    @Test
    public void titleContinueWithoutASaveSaysSo() throws Exception {
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore("record");
        } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
            // no save yet
        }
        canvas().reset();
        waitFor("the title", () -> script().activeSceneId == 0 && script().textWindow != null);
        frames(4);
        press(DOWN);
        press(FIRE);
        waitFor("the no-save message", () -> script().textWindow.visible);
        assertEquals("没有存档", script().textWindow.text);
        assertEquals(0, script().activeSceneId);
    }

    @Test
    public void newGamePutsTheHeroInTheVillage() {
        newGame();
        assertEquals(1, script().activeSprites.size());
        assertEquals(100, script().coins);
        assertEquals(0, map().sceneId);
        assertEquals(5, player().tileX);
        assertEquals(5, player().tileY);
        assertEquals(3, Resources.getItem(1).stock);
    }

    @Test
    public void arrowsWalkTileByTileAndWallsBlock() {
        newGame();
        press(RIGHT);
        waitFor("a step", () -> player().x == 6 << 4);
        assertEquals(6, player().tileX);
        placePlayer(1, 5, 3);
        press(LEFT);
        frames(6);
        assertEquals(1, player().tileX);
        assertEquals(3, player().direction);
    }

    @Test
    public void talkRunsSayChooseAndTheChosenBranch() {
        newGame();
        faceVillager();
        press(FIRE);
        waitFor("the greeting", () -> script().textWindow.visible);
        assertEquals("村民", script().textWindow.speakerName);
        press(FIRE);
        waitFor("the question", () -> script().textWindow.choices != null);
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        waitFor("the story", () -> script().textWindow.visible && script().textWindow.text.startsWith("很久以前"));
        assertEquals(1, script().branchResult);
        skipTexts();
    }

    @Test
    public void triggerTileLeadsToTheField() {
        newGame();
        placePlayer(8, 14, 2);
        press(DOWN);
        waitFor("the field", () -> map().sceneId == 1 && script().busyCount == 0);
        assertEquals(5, player().tileX);
        assertEquals(1, player().tileY);
    }

    @Test
    public void walkingInTheFieldMeetsMonsters() {
        newGame();
        run("scene,1,5,5,2");
        waitFor("the field", () -> map().sceneId == 1 && script().busyCount == 0);
        for (int i = 0; i < 100 && script().activeSceneId != 3; i++) {
            press(i % 2 == 0 ? RIGHT : LEFT);
        }
        assertEquals(3, script().activeSceneId);
    }

    @Test
    public void battleIsWonWithExpAndGold() {
        newGame();
        fight("1,21");
        Combatant hero = hero();
        fightToTheEnd();
        skipTexts();
        assertEquals(4, script().activeSceneId);
        assertEquals(108, script().coins);
        assertEquals(6, hero.stat(1, 0));
    }

    @Test
    public void shopSellsAnItemForCoins() {
        newGame();
        placePlayer(3, 4, 0);
        press(FIRE);
        waitFor("the shopkeeper", () -> script().textWindow.visible);
        press(FIRE);
        waitFor("the shop", () -> script().activeSceneId == 2);
        frames(4);
        press(FIRE);
        press(FIRE);
        waitFor("the purchase", () -> script().coins == 90);
        assertEquals(4, Resources.getItem(1).stock);
        press(SOFT_RIGHT);
        waitFor("the map", () -> script().activeSceneId == 4);
    }

    @Test
    public void leftSoftKeyOpensTheStatusMenuAndRightSoftKeyLeavesIt() {
        newGame();
        press(SOFT_LEFT);
        waitFor("the status menu", () -> script().activeSceneId == 1);
        press(SOFT_RIGHT);
        waitFor("the map", () -> script().activeSceneId == 4);
    }

    @Test
    public void savedGameContinuesFromTheTitle() {
        newGame();
        press(SOFT_LEFT);
        waitFor("the status menu", () -> script().activeSceneId == 1);
        frames(4);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitFor("the save message", () -> script().textWindow.visible);
        assertEquals("存档成功", script().textWindow.text);
        skipTexts();
        press(SOFT_RIGHT);
        waitFor("the map", () -> script().activeSceneId == 4);
        press(RIGHT);
        canvas().reset();
        waitFor("the title", () -> script().activeSceneId == 0 && script().textWindow != null);
        frames(4);
        press(DOWN);
        press(FIRE);
        waitFor("the saved village", () -> script().activeSceneId == 4 && player() != null);
        assertEquals(5, player().tileX);
        assertEquals(100, script().coins);
        assertEquals(1, script().activeSprites.size());
    }

    @Test
    public void hiddenGamePausesUntilAKey() {
        newGame();
        canvas().hideNotify();
        assertEquals(3, GameCanvas.getPhase(canvas()));
        canvas().showNotify();
        press(FIRE);
        assertEquals(4, GameCanvas.getPhase(canvas()));
    }

    @Test
    public void battlePlaysItsTrackAndTheMapOneReturns() {
        newGame();
        fight("1,21");
        assertEquals(1, canvas().menu.track);
        fightToTheEnd();
        assertEquals(-1, canvas().menu.track);
    }

    @Test
    public void effectCommandHoldsTheScriptUntilItEnds() {
        newGame();
        run("effect,8");
        waitFor("the effect", () -> script().effects.getCode() == 8);
        assertTrue(script().busyCount > 0);
        waitFor("its end", () -> script().effects.getCode() == -1 && script().busyCount == 0);
    }

    @Test
    public void paidRestoreFailsWithoutAnSmsService() {
        newGame();
        Combatant hero = hero();
        hero.setStat(3, 0, 10, true);
        Util.smsEnabled = true;
        try {
            press('0');
            waitFor("the prompt", () -> script().textWindow.choices != null);
            press(RIGHT);
            press(FIRE);
            press(FIRE);
            skipTexts();
        } finally {
            Util.smsEnabled = false;
        }
        assertEquals(10, hero.stat(3, 0));
        assertEquals(0, Util.smsSent);
        assertFalse(Util.sendSms("test", "10086"));
    }
}
