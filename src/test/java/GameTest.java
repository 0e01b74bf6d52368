/*
 * Drives the MIDlet under MicroEmulator through Game: press feeds a raw key code and runs one
 * frame, and each test then reads gameState, menuId, the screen text or scene fields. Every test
 * begins on the main menu of the same canvas. GameCanvas.flags is static and carries over from
 * test to test, so tests set the flags they rely on. Key codes -6 and -7 are the left and right
 * soft keys, and 48 to 57 are the digit keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** One test per job of the game, through the MIDlet as MicroEmulator runs it. */
public class GameTest {

    GameCanvas canvas;

    @Before
    public void setUp() throws Exception {
        canvas = Game.start();
    }

    @Test
    public void startsIntoTheMainMenuWithItsScreens() {
        assertEquals(GameCanvas.MENU, BaseCanvas.gameState);
        // A non-null sprite shows that loadSprites ran in the constructor.
        assertNotNull(BattleScene.spriteAt(0, 129));
        canvas.menuIndex = 0;
        // Key 56, the 8 key, maps to logical key 3 and moves from entry 0 to entry 1.
        Game.press(56);
        assertEquals(1, canvas.menuIndex);
        canvas.menuIndex = 5;
        Game.press(-6);
        assertTrue(Game.text().startsWith("Keys 2, 4, 6"));
        // Any soft key on an INFO screen returns to the menu.
        Game.press(-6);
        canvas.menuIndex = 6;
        Game.press(-6);
        assertTrue(Game.text().contains("Version 1.0.0"));
        Game.press(-6);
        boolean sound = GameCanvas.soundManager.enabled;
        canvas.menuIndex = 4;
        Game.press(-6);
        assertEquals(!sound, GameCanvas.soundManager.enabled);
        // Selecting entry 4 again flips the sound back, leaving the setting as the test found it.
        Game.press(-6);
    }

    @Test
    public void storyLevelWonLeadsToTheNextLevel() {
        // flags[5] carries over from other tests, so it is reset here so that the story starts at
        // level 0.
        GameCanvas.flags[5] = 0;
        canvas.menuIndex = 0;
        Game.press(-6);
        assertEquals(18, canvas.menuId);
        assertTrue(Game.text().contains("Beat off 25 foes!"));
        Game.press(-6);
        assertEquals(3, BaseCanvas.gameState);
        // Reaching the goal of 25 kills lets the following frames end the level.
        canvas.scene.totalKills = 25;
        Game.runWhile(3, 100);
        assertEquals(7, canvas.menuId);
        assertTrue(Game.text().startsWith("Level won!"));
        assertEquals(1, GameCanvas.flags[5]);
        Game.press(-6);
        assertEquals(18, canvas.menuId);
        assertEquals(1, canvas.scene.level);
    }

    @Test
    public void overkillGrowsHarderAndEndsWhenMoraleBreaks() {
        BattleScene scene = Game.play(1);
        assertEquals(3, BaseCanvas.gameState);
        scene.score = 600;
        // press(999) runs one battle frame, in which a score of 600 raises danger to 1.
        Game.press(999);
        assertEquals(1, scene.danger);
        assertEquals(30, Game.declineContinue(scene));
        assertEquals(7, canvas.menuId);
        assertTrue(Game.text().startsWith("You are beaten."));
    }

    @Test
    public void continueOfferIsRefusedBySms() {
        BattleScene scene = Game.play(1);
        assertEquals(30, Game.breakMorale(scene));
        // The left key tries to buy the continue by SMS; buyContinue returns false here, so morale
        // stays at 0.
        Game.press(-6);
        assertEquals(0, scene.morale);
        Game.runWhile(3, 100);
        assertEquals(7, canvas.menuId);
    }

    @Test
    public void berserkMovesToTheNextRound() {
        BattleScene scene = Game.play(2);
        assertEquals(1, scene.kind);
        // 50 kills finish a Berserk round: the level advances and the kill count resets.
        scene.totalKills = 50;
        Game.press(999);
        assertEquals(3, BaseCanvas.gameState);
        assertEquals(1, scene.level);
        assertEquals(0, scene.totalKills);
    }

    @Test
    public void mumuDuelIsWonWhenTheBullGivesUp() {
        BattleScene scene = Game.play(3);
        assertEquals(2, scene.kind);
        // In the Mumu duel broken morale ends in the duel won screen.
        Game.declineContinue(scene);
        assertEquals(7, canvas.menuId);
        assertTrue(Game.text().startsWith("Duel won"));
        scene.start(0, 0);
        assertEquals(0, scene.kind);
    }

    @Test
    public void idleMumuDuelIsPunishedByTheHand() {
        BattleScene scene = Game.play(3);
        // A last action six seconds back makes the player idle. The loop runs at most 200 frames,
        // until kind 16 has appeared on the first sprite of lane 0 and then left it.
        scene.lastActionMs = System.currentTimeMillis() - 6000;
        boolean dropped = false;
        for (int i = 0; i < 200 && !(dropped && scene.lanes[0].mainSprites[0].kind == -1); i++) {
            canvas.step(System.currentTimeMillis());
            dropped |= scene.lanes[0].mainSprites[0].kind == 16;
        }
        assertTrue(dropped);
        assertEquals(-1, scene.lanes[0].mainSprites[0].kind);
    }

    @Test
    public void finishedGameSendsTheNameAndScoreToTheTable() throws Exception {
        // The score submission goes to a local server on port 8765.
        HttpServer server = ScoreServer.start(8765);
        try {
            BattleScene scene = Game.play(1);
            scene.score = 120;
            Game.declineContinue(scene);
            Game.press(-6);
            assertEquals(GameCanvas.NAME, BaseCanvas.gameState);
            canvas.playerName = "";
            Game.press(50);
            Game.press(50);
            // Two presses of key 2 give B and one of key 5 gives J; the idle frames let the last
            // letter settle before -6 confirms the name.
            Game.press(53);
            for (int i = 0; i < 9; i++) {
                canvas.step(System.currentTimeMillis());
            }
            Game.press(-6);
            assertEquals("BJ", canvas.playerName);
            assertTrue(Game.text(), Game.text().contains("Yours: 120"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void secretSequencesLockMoraleAndBlastTheLanes() {
        BattleScene scene = Game.play(1);
        int[] keys = {55, 56, 55, 51, 51, 56, 52, 53};
        for (int i = 0; i < keys.length; i++) {
            canvas.keyPressed(keys[i]);
        }
        // One frame consumes the first sequence's flag, which locks morale.
        Game.press(999);
        scene.setMorale(0);
        assertEquals(100, scene.morale);
        BattleScene.locked = false;
        canvas.keyPressed(-6);
        canvas.step(System.currentTimeMillis());
        canvas.menuIndex = 0;
        Game.press(-7);
        // Story level 8 is started so that the second sequence's lane refresh can be checked on
        // all four lanes.
        GameCanvas.flags[5] = 8;
        canvas.menuIndex = 0;
        Game.press(-6);
        Game.press(-6);
        keys = new int[] {51, 51, 51, 51, 54, 50, 51};
        for (int i = 0; i < keys.length; i++) {
            canvas.keyPressed(keys[i]);
        }
        Game.press(999);
        for (int lane = 0; lane < 4; lane++) {
            assertEquals(10, canvas.scene.lanes[lane].mainSprites[0].kind);
        }
    }

    @Test
    public void progressFlagsSurviveARestart() {
        GameCanvas.flags[4] = 5;
        canvas.saveProgress();
        GameCanvas.flags[4] = 0;
        // A new canvas rereads the flags from the record store and sets the menu state.
        new GameCanvas();
        assertEquals(5, GameCanvas.flags[4]);
        assertFalse(BaseCanvas.gameState == 3);
    }
}
