/*
 * Checks the rules that the game's jobs rest on, each test standing alone: raw key codes to
 * logical keys, name-entry editing, SMS charge settings, the score reply, text formatting and
 * wrapping, and lane spawning. Game.start supplies the running canvas where a test needs one. The
 * charge helper loads SmsConfigLoader afresh against a temporary settings file, and the score test
 * runs its own HTTP server.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The rules the jobs rest on. */
public class RulesTest {

    @Test
    public void keyCodesMapToLogicalKeys() throws Exception {
        GameCanvas canvas = Game.start();
        int[] codes = {-6, -7, 42, 35, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 99};
        // Code 99 has no mapping and yields 999999; the game actions UP and DOWN match digit keys
        // 2 and 8.
        int[] keys = {12, 13, 0, 1, 11, 6, 2, 7, 4, 10, 5, 8, 3, 9, 999999};
        for (int i = 0; i < codes.length; i++) {
            assertEquals("code " + codes[i], keys[i], canvas.mapKeyCode(codes[i]));
        }
        assertEquals(2, canvas.mapKeyCode(canvas.getKeyCode(1)));
        assertEquals(3, canvas.mapKeyCode(canvas.getKeyCode(6)));
    }

    @Test
    public void nameEntryDeletesCyclesAndFallsBackToTheDefault() throws Exception {
        GameCanvas canvas = Game.start();
        Game.play(1);
        BaseCanvas.gameState = GameCanvas.NAME;
        canvas.playerName = "AB";
        Game.press(50);
        // The first -7 drops the pending letter from key 2 and keeps "AB"; the second deletes the
        // last character.
        Game.press(-7);
        assertEquals("AB", canvas.playerName);
        Game.press(-7);
        assertEquals("A", canvas.playerName);
        for (int i = 0; i < 5; i++) {
            Game.press(50);
        }
        // Five presses of key 2 cycle back to A. Key 3 fixes that letter and starts a pending one,
        // which -7 drops, leaving "AA".
        Game.press(51);
        Game.press(-7);
        assertEquals("AA", canvas.playerName);
        canvas.playerName = "";
        BaseCanvas.gameState = GameCanvas.NAME;
        // Confirming an empty name falls back to the default and opens the score screen in TEXT.
        Game.press(-6);
        assertEquals("TURGENEV", canvas.playerName);
        assertEquals(GameCanvas.TEXT, BaseCanvas.gameState);
    }

    /** createCharge run against settings of its own, through a class loader that sees them first. */
    private static String[] charge(String settings, String cpId, String amount) throws Exception {
        File dir = Files.createTempDirectory("dcn").toFile();
        Files.write(new File(dir, "dcn.bin").toPath(), settings.getBytes("UTF-8"));
        URL classes = SmsConfigLoader.class.getProtectionDomain().getCodeSource().getLocation();
        // The parent loader is null and the temporary directory comes first, so this copy of
        // SmsConfigLoader finds these settings instead of the packaged file; each call loads its
        // own copy of the class.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {dir.toURI().toURL(), classes}, null)) {
            Class<?> type = loader.loadClass("SmsConfigLoader");
            Method create = type.getMethod("createCharge", String.class, String.class, String.class, String.class, String.class);
            Object cfg;
            try {
                // An exception from createCharge comes back as its simple class name, a
                // one-element result the tests compare.
                cfg = create.invoke(null, cpId, "202", "00", "000", amount);
            } catch (InvocationTargetException e) {
                return new String[] {e.getCause().getClass().getSimpleName()};
            }
            String[] out = new String[4];
            String[] getters = {"getDestination", "getPayload", "getCount", "getUnitPrice"};
            for (int i = 0; i < 4; i++) {
                // Each getter's value is turned into text, so an unset field reads "null".
                out[i] = String.valueOf(cfg.getClass().getMethod(getters[i]).invoke(cfg));
            }
            return out;
        }
    }

    @Test
    public void smsChargeFollowsItsSettings() throws Exception {
        String free = "DJFreeCode:IUHH|Q\nDJFreeDest:43319333Q\n";
        // slot 2 only, X-marked: the free code's destination and message, count = amount / slot
        assertArrayEquals(new String[] {"10086000", "FREE10120200000-4", "2", "2"},
                charge("DJSMSCode2:PP|5Q\nDJSMSDest2:A43319335Q\nDJSMSDesc2:C\n" + free, "101", "4"));
        // slot 1 only, not X-marked: nothing to send is set
        assertArrayEquals(new String[] {"null", "null", "4", "1"},
                charge("DJSMSCode1:PP|4Q\nDJSMSDest1:43319334Q\nDJSMSDesc1:C\n", "101", "4"));
        // a ';' list picks one code and its own destination
        String[] listed = charge("DJSMSCode1:PP|4;PP|4Q\nDJSMSDest1:A43319334;A43319334Q\nDJSMSDesc1:C;D\n" + free, "101", "2");
        // Both listed entries carry the same destination, so the result is the same whichever
        // entry is picked.
        assertEquals("10086000", listed[0]);
        // short codes beyond five base-62 digits are refused
        assertEquals("IllegalArgumentException",
                charge("DJSMSCode1:PP|222Q\nDJSMSDest1:43319334Q\nDJSMSDesc1:C\nDJSMSShortCode1:1\n", "999", "2")[0]);
        // Settings holding only a description are refused.
        assertEquals("IllegalArgumentException", charge("DJSMSDesc1:C\n", "101", "2")[0]);
        // Amount 3 with only the free settings is refused.
        assertEquals("IllegalArgumentException", charge(free, "101", "3")[0]);
        // A non-numeric cpId is refused.
        assertEquals("IllegalArgumentException", charge(free, "1x1", "2")[0]);
    }

    @Test
    public void scoreReplyNeedsFourNumbers() throws Exception {
        GameCanvas canvas = Game.start();
        // Port 0 lets the system pick a free port, which is read back for base.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // /four answers with four numbers, any other path with three.
            byte[] body = (exchange.getRequestURI().getPath().equals("/four") ? "4|3|2|1\n" : "4|3|2\n").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        try {
            assertArrayEquals(new int[] {4, 3, 2, 1}, ScoreSubmitter.fetchCounts(canvas, "1", base + "/four?r=", "A", "d", 5));
            assertNull(ScoreSubmitter.fetchCounts(canvas, "1", base + "/three?r=", "A", "d", 5));
            // A non-numeric game id also gives null, even with a four-number reply.
            assertNull(ScoreSubmitter.fetchCounts(canvas, "x", base + "/four?r=", "A", "d", 5));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void textsAreFormattedAndWrapped() throws Exception {
        Game.start();
        Object[] args = {"a", new Integer(7)};
        // {2} has no argument and becomes empty.
        assertEquals("a-7-", Strings.format("{0}-{1}-{2}", args));
        // A non-numeric placeholder stays as written, and of a doubled brace the first one is
        // kept.
        assertEquals("{x} {7", Strings.format("{x} {{1}", args));
        Vector lines = BaseCanvas.largeFont.wrapText("one two$three", 1000);
        assertEquals(2, lines.size());
        assertEquals("one two", lines.elementAt(0));
        // One pixel less than "one two" needs splits that pair, giving three lines in all.
        int narrow = BaseCanvas.largeFont.getTextWidth("one two") - 1;
        assertEquals(3, BaseCanvas.largeFont.wrapText("one two$three", narrow).size());
    }

    @Test
    public void laneSpawnsApproachOrStandAndResets() throws Exception {
        Game.start();
        BattleScene scene = Game.play(1);
        GameConfig lane = scene.lanes[1];
        lane.reset(1, 0, 200, 80, 100);
        assertEquals(0, lane.activeCount);
        // A walking spawn starts at x 0, moving right and up with steps still to go.
        lane.spawn(true, 0, 0, 0, 46);
        Helper walker = lane.mainSprites[0];
        assertEquals(0, walker.posX);
        assertTrue(walker.velX > 0 && walker.velY < 0 && walker.stepsLeft > 0);
        lane.activeCount = 1;
        // A standing spawn sits at x 80 with no steps left.
        lane.spawn(false, 1, 7, 3, 12);
        assertEquals(80, lane.mainSprites[1].posX);
        assertEquals(0, lane.mainSprites[1].stepsLeft);
        // reset clears every slot: no sprite and kind -1.
        lane.reset(1, 0, 200, 80, 100);
        assertNull(lane.mainSprites[0].sprite);
        assertEquals(-1, lane.mainSprites[1].kind);
        // of three standing sprites, the nearest goes when the second nearest is within half a gap
        int[] steps = {20, 2, 5};
        for (int i = 0; i < 3; i++) {
            lane.activeCount = i;
            lane.spawn(false, 1, 7, 3, 12);
            // Step counts 20, 2 and 5 make slot 1 the nearest and slot 2 the second nearest.
            lane.mainSprites[i].stepsLeft = steps[i];
        }
        Helper nearest = lane.mainSprites[1];
        // One update removes the nearest sprite, so its sprite reference becomes null.
        lane.update(System.currentTimeMillis(), false);
        assertNull(nearest.sprite);
    }

}
