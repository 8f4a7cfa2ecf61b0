/*
 * Plays each job of the game through GameDriver against one MIDlet, started once for the whole
 * class in this JVM, by sending key events and then polling script, map, canvas and Resources
 * state until a condition holds or the wait times out. Most tests begin with newGame, which resets
 * the canvas and starts from the title, so they depend little on what earlier tests left behind.
 * Two tests restart the MIDlet through the host and one deletes the "record" store, so they change
 * the title's Continue result for any test that runs after them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import javax.microedition.lcdui.Image;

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
        // Switching to the "still" behavior and waiting for any step to finish keeps the villager
        // from walking off the tile he is placed on next.
        Creature villager = map().findActor(1);
        villager.setBehavior(Resources.getBehavior("still"));
        waitFor("the villager to stop", () -> !villager.moving && villager.stepLeft == 0);
        villager.detach();
        // Tiles are 16 pixels wide, so shifting by 4 gives pixels: (8,6) is (128,96).
        villager.x = 8 << 4;
        villager.y = 6 << 4;
        villager.placeActor(villager);
        placePlayer(7, 6, 1);
        return villager;
    }

    /** True when the canvas, painted now, shows the loading page: black, with white text in the middle. */
    private static boolean showsTheLoadingPage() {
        // The image has the same 176x208 size that start gives the device, so the band read next
        // sits in the middle of the screen.
        Image page = Image.createImage(176, 208);
        canvas().paint(page.getGraphics());
        int[] rgb = new int[176 * 15];
        // Reads rows 96 to 110; alpha is masked off, so a white pixel anywhere counts as text and
        // a black first pixel counts as the background.
        page.getRGB(rgb, 0, 176, 0, 96, 176, 15);
        boolean text = false;
        for (int i = 0; i < rgb.length; i++) {
            text |= (rgb[i] & 0xffffff) == 0xffffff;
        }
        return text && (rgb[0] & 0xffffff) == 0;
    }

    @Test
    public void startShowsTheLoadingPageThenTheTitle() throws InterruptedException {
        restart();
        boolean loading = false;
        // At most 2000 polls 5 ms apart, about 10 s; the loading page shows only briefly, so every
        // poll paints and checks it.
        for (int i = 0; i < 2000 && !(script().activeSceneId == 0 && !GameCanvas.isTransitioning(canvas())); i++) {
            loading |= showsTheLoadingPage();
            Thread.sleep(5);
        }
        assertTrue(loading);
        assertEquals(0, script().activeSceneId);
        assertEquals(0, script().slotIndex);
    }

    @Test
    public void titleContinueWithoutASaveSaysSo() throws Exception {
        try {
            // Deleting the store leaves Continue with no save; the not-found exception just means
            // no save existed yet.
            javax.microedition.rms.RecordStore.deleteRecordStore("record");
        } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
            // no save yet
        }
        // Resetting brings back the title without restarting the MIDlet, and the next wait sees
        // the title again.
        canvas().reset();
        waitFor("the title", () -> script().activeSceneId == 0 && script().textWindow != null);
        frames(4);
        // DOWN moves to the second title entry.
        press(DOWN);
        press(FIRE);
        waitFor("the no-save message", () -> script().textWindow.visible);
        assertEquals("没有存档", script().textWindow.text);
        assertEquals(0, script().activeSceneId);
    }

    @Test
    public void newGamePutsTheHeroInTheVillage() {
        newGame();
        assertEquals(1, script().partyMembers.size());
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
        // One step right from tile 5 ends at x = 6 << 4 = 96.
        waitFor("a step", () -> player().x == 6 << 4);
        assertEquals(6, player().tileX);
        // Tile 1, facing direction 3, stands against a wall, so LEFT leaves the tile unchanged and
        // only the direction counts.
        placePlayer(1, 5, 3);
        press(LEFT);
        frames(6);
        assertEquals(1, player().tileX);
        assertEquals(3, player().direction);
        Creature villager = map().findActor(1);
        boolean moved = false;
        // For 120 frames the villager must stay within range tiles of his target on each axis and
        // must leave it at least once.
        for (int i = 0; i < 120; i++) {
            moved |= villager.tileX != villager.targetX || villager.tileY != villager.targetY;
            assertTrue(Math.abs(villager.tileX - villager.targetX) <= villager.range);
            assertTrue(Math.abs(villager.tileY - villager.targetY) <= villager.range);
            frames(1);
        }
        assertTrue(moved);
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
        // A choice that is still opening lets presses go by, so RIGHT repeats until the second
        // answer (index 1) is selected.
        pressUntil("the second answer", RIGHT, () -> script().textWindow.selectedChoice == 1);
        pressUntil("the story", FIRE, () -> script().textWindow.visible && script().textWindow.text.startsWith("很久以前"));
        assertEquals(1, script().branchResult);
        skipTexts();
    }

    @Test
    public void triggerTileLeadsToTheField() {
        newGame();
        // Stepping down from (8,14) reaches the trigger; the field is entered at tile (5,1).
        placePlayer(8, 14, 2);
        press(DOWN);
        waitFor("the field", () -> map().sceneId == 1 && script().busyCount == 0);
        assertEquals(5, player().tileX);
        assertEquals(1, player().tileY);
    }

    @Test
    public void walkingInTheFieldMeetsMonsters() {
        newGame();
        // Switches straight to field scene 1 without walking to the trigger.
        run("scene,1,5,5,2");
        waitFor("the field", () -> map().sceneId == 1 && script().busyCount == 0);
        // Alternating RIGHT and LEFT keeps the player walking, up to 100 presses, until an
        // encounter makes scene 3, the battle, active.
        for (int i = 0; i < 100 && script().activeSceneId != 3; i++) {
            press(i % 2 == 0 ? RIGHT : LEFT);
        }
        assertEquals(3, script().activeSceneId);
        waitFor("the hero's turn", () -> hero().acting);
    }

    @Test
    public void battleIsWonWithExpAndGold() {
        newGame();
        run("fight,0,1,2,1,21");
        // Effect code 3 is the flash shown while the battle opens.
        waitFor("the flash into the battle", () -> script().activeSceneId == 3 && script().effects.getCode() == 3);
        waitFor("the hero's turn", () -> hero().acting);
        // The hero is kept before the fight so the stat check reads the same object afterwards.
        Combatant hero = hero();
        fightToTheEnd();
        skipTexts();
        assertEquals(4, script().activeSceneId);
        // The win raises coins from 100 to 108 and the hero's stat (1,0) to 6.
        assertEquals(108, script().coins);
        assertEquals(6, hero.stat(1, 0));
    }

    @Test
    public void shopkeeperSellsAnItemToThePlayer() {
        newGame();
        buyFromTheShopkeeper();
        // newGame sets item 1's stock to 3, and one purchase leaves it at 4.
        assertEquals(4, Resources.getItem(1).stock);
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
    public void savedGameContinuesAfterARestart() {
        newGame();
        buyFromTheShopkeeper();
        placePlayer(8, 14, 2);
        press(DOWN);
        waitFor("the field", () -> map().sceneId == 1 && script().busyCount == 0);
        // Repeats SOFT_LEFT because the first presses after the field opens can be missed.
        pressUntil("the status menu", SOFT_LEFT, () -> script().activeSceneId == 1);
        frames(4);
        // Two DOWN presses select the third status-menu entry, which answers with the save
        // message.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitFor("the save message", () -> script().textWindow.visible);
        assertEquals("存档成功", script().textWindow.text);
        skipTexts();
        // Restart keeps the record store, so Continue must bring back the field tile, 90 coins,
        // stock 4 and one party member.
        restart();
        waitFor("the title", () -> script().activeSceneId == 0 && script().textWindow != null);
        frames(4);
        press(DOWN);
        press(FIRE);
        waitFor("the saved field", () -> script().activeSceneId == 4 && player() != null && map().sceneId == 1);
        assertEquals(5, player().tileX);
        assertEquals(1, player().tileY);
        assertEquals(90, script().coins);
        assertEquals(4, Resources.getItem(1).stock);
        assertEquals(1, script().partyMembers.size());
        // branchResult is set to 1 first, so the wait proves that the refused save wrote 0.
        script().branchResult = 1;
        run("save,7");
        waitFor("the refused save", () -> script().branchResult == 0);
    }

    @Test
    public void hiddenGamePausesUntilAKey() {
        newGame();
        canvas().hideNotify();
        // Hiding the canvas sets phase 3, the same pause that newGame uses; a key press after
        // showNotify moves it to phase 4.
        assertEquals(3, GameCanvas.getPhase(canvas()));
        canvas().showNotify();
        press(FIRE);
        assertEquals(4, GameCanvas.getPhase(canvas()));
    }

    @Test
    public void battlePlaysItsTrackAndTheMapOneReturns() {
        newGame();
        fight("1,21");
        // The battle track plays during the fight and is no longer playing once the map is back.
        assertTrue(canvas().music.isPlaying());
        fightToTheEnd();
        waitFor("the map", () -> script().activeSceneId == 4);
        assertFalse(canvas().music.isPlaying());
    }

    @Test
    public void effectCommandHoldsTheScriptUntilItEnds() {
        newGame();
        run("effect,8");
        waitFor("the effect", () -> script().effects.getCode() == 8);
        // While effect 8 runs, busyCount stays above zero; getCode gives -1 after it ends and
        // busyCount drops back to zero.
        assertTrue(script().busyCount > 0);
        waitFor("its end", () -> script().effects.getCode() == -1 && script().busyCount == 0);
    }
}
