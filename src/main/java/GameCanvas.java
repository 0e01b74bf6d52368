/*
 * The game's main canvas. A thread started by setActive runs one frame every FRAME_MS: the battle
 * (BattleScene.update and render) in gameState 3, the main menu, the text screens that showMenu
 * opens (briefs, results, the continue offer, pause, help and scores) and name entry. Progress
 * flags, the sound setting and the player's name are kept in a record store, and the texts come
 * from the key=value lines of /texts.txt.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * pauseGame is static and reaches the canvas through midlet.canvas, while flags, soundManager and
 * gameState are static. A second GameCanvas, as the restart test builds, rereads and shares them
 * rather than owning copies.
 */
public final class GameCanvas extends BaseCanvas implements Runnable {

    // gameState values beside BaseCanvas's 3, the battle
    static final int MENU = 0;
    /**
     * TEXT draws the title, lines and soft-key labels set by showMenu; NAME hands input to
     * processInput and drawing to drawNameEntry.
     */
    static final int TEXT = 1;
    static final int NAME = 2;
    // showMenu ids beside the battle's 7 (result), 18 (brief) and 30 (continue offer)
    static final int INFO = 0;
    /**
     * On PAUSE the left soft key resumes the battle and the right one goes to the menu, matching
     * the two labels pauseGame passes.
     */
    static final int PAUSE = 4;
    /**
     * Target frame length; run sleeps only the remainder, so the loop runs at most about 20 frames
     * a second.
     */
    private static final int FRAME_MS = 50;
    /**
     * select and drawScreen both use the index into this array: entry 0 is story, 1 to 3 the free
     * modes, 4 the sound toggle, and 7, the default case, exit.
     */
    private static final String[] MENU_KEYS = {
            "M_STORY", "M_OVERKILL", "M_BERSERK", "M_MUMU", "M_SOUND", "M_HELP", "M_ABOUT", "M_EXIT"
    };

    /**
     * Saved progress: 0 to 2 story milestones, 3 story finished, 4 highest story level reached, 5
     * story level to play next, 6 bonus count, 8 to 22 battle hints already shown.
     */
    static int[] flags = new int[23];
    static SoundManager soundManager = new SoundManager();
    boolean toggleOn;
    long dayStamp;
    BattleScene scene;
    boolean running;
    /**
     * Selected main-menu entry, kept between 0 and MENU_KEYS.length - 1 by the modular step in
     * onKey.
     */
    int menuIndex;
    /**
     * Id from the last showMenu call; onSoftKey switches on it to decide what the soft keys do.
     */
    int menuId;
    Vector lines;
    private String title;
    /**
     * Soft-key label numbers: element 0 is the left label, an optional element 1 the right one;
     * onKey ignores the right soft key when only one is given.
     */
    private int[] softKeys;
    private Hashtable texts = new Hashtable();

    /**
     * Texts and saved progress are loaded on every construction, which is how the restart test's
     * new GameCanvas rereads the flags. largeFont and smallFont are one shared Strings object.
     */
    public GameCanvas() {
        holdKey = true;
        screenWidth = getWidth();
        screenHeight = getHeight();
        Frame.clipRight = screenWidth;
        largeFont = smallFont = new Strings(true);
        addCommand(leftCommand);
        addCommand(rightCommand);
        setCommandListener(new CommandHandler(this));
        loadTexts();
        loadProgress();
        BattleScene.loadSprites();
        manageImages(false);
        gameState = MENU;
    }

    /**
     * true starts a new frame thread that runs until stopGame clears running; false only makes
     * this canvas current and leaves the loop alone.
     */
    final void setActive(boolean start) {
        if (start) {
            running = true;
            new Thread(this).start();
        } else {
            Display.getDisplay(midlet).setCurrent(this);
        }
    }

    public void run() {
        while (running) {
            long now = System.currentTimeMillis();
            step(now);
            // Sleeps only what is left of the frame: a 30 ms step sleeps 20 ms, while a 70 ms step
            // gives -20 and pauseFor skips the sleep.
            pauseFor(FRAME_MS - (System.currentTimeMillis() - now));
        }
    }

    /**
     * One frame: the battle, the name entry or a menu key, then a repaint.
     */
    final void step(long now) {
        // Each cheat flag is consumed here once, so a typed sequence acts on the next frame only.
        // A sets BattleScene.locked, which GameTest shows keeps setMorale(0) from lowering morale.
        if (cheatAUnlocked) {
            cheatAUnlocked = false;
            BattleScene.locked = true;
        }
        if (cheatBUnlocked) {
            cheatBUnlocked = false;
            // scene must already exist here, so sequence B only acts on a battle that has been
            // started.
            scene.refreshLane();
        }
        // During a battle the scene reads keys itself, and in name entry processInput does; other
        // screens take one pending key per frame.
        if (gameState == 3) {
            scene.update(now);
        } else if (gameState == NAME) {
            processInput();
        } else if (currentKey != noKeyCode()) {
            int key = mapKeyCode(currentKey);
            // currentKey is cleared before acting, so each press is handled once even if the
            // handler opens another screen.
            currentKey = noKeyCode();
            onKey(key);
        }
        refresh();
    }

    private void onKey(int key) {
        if (gameState != MENU) {
            // Logical keys 10 (the 5 key) and 12 (left soft key) act as the left soft key, and 13
            // (right soft key) as the right, following the mapping RulesTest checks.
            if (key == 10 || key == 12) {
                onSoftKey(true);
            } else if (key == 13 && softKeys.length > 1) {
                onSoftKey(false);
            }
        } else if (key == 2 || key == 3) {
            // Key 2 moves up and key 3 down, wrapping round: adding length - 1 is subtracting 1
            // mod 8, so up from entry 0 gives (0 + 7) % 8 = 7, and down from 7 gives 0.
            menuIndex = (menuIndex + (key == 2 ? MENU_KEYS.length - 1 : 1)) % MENU_KEYS.length;
        } else if (key == 10 || key == 12) {
            select(menuIndex);
        }
    }

    private void select(int item) {
        switch (item) {
            case 0:
                // Story starts at the saved next level in flags[5]. In mode 0 the second argument
                // picks the kind, so Overkill, Berserk and Mumu become kinds 0, 1 and 2, as the
                // tests read back from scene.kind.
                newGame(1, flags[5]);
                break;
            case 1:
            case 2:
            case 3:
                newGame(0, item - 1);
                break;
            case 4:
                // Flipping the setting stops any playing sound and writes the setting to the
                // record store at once.
                soundManager.enabled = !soundManager.enabled;
                soundManager.stop();
                saveProgress();
                break;
            case 5:
                showText(INFO, getProp("HELP"), new int[] {2});
                break;
            case 6:
                showText(INFO, Strings.format(getProp("ABOUT"), new Object[] {MM.version}), new int[] {2});
                break;
            default:
                // While menuIndex stays in range, only index 7 reaches this default.
                midlet.destroyApp(true);
        }
    }

    private void newGame(int mode, int level) {
        // Every game started from the menu gets a new BattleScene; lastKey holds the story level,
        // or -1 in the free modes.
        manageImages(true);
        scene = new BattleScene(this);
        lastKey = mode == 1 ? level : -1;
        scene.start(mode, level);
    }

    /**
     * What the left (or fire) and right soft keys do on the screen that showMenu opened.
     */
    private void onSoftKey(boolean left) {
        switch (menuId) {
            case 18:
                scene.prepareBackdrop();
                break;
            case PAUSE:
                if (left) {
                    gameState = 3;
                    scene.resumeTimers();
                } else {
                    toMenu();
                }
                break;
            case 7:
                // messageShown marks a won story level: the next one follows
                if (scene.messageShown && scene.mode == 1) {
                    // lastKey is kept equal to the level, as newGame sets it, before the story
                    // goes on.
                    lastKey = scene.level;
                    scene.start(1, scene.level);
                } else {
                    // Any other result stops the sound and opens name entry, which ends in
                    // onNameEntered and the score submission.
                    soundManager.stop();
                    gameState = NAME;
                }
                break;
            case 30:
                // contShown is set whichever key is pressed, and the battle resumes either way;
                // without a bought continue morale is still zero, so GameTest sees the result
                // screen follow.
                scene.contShown = true;
                if (left && buyContinue()) {
                    scene.morale = 100;
                }
                gameState = 3;
                scene.resumeTimers();
                break;
            default:
                toMenu();
        }
    }

    private void toMenu() {
        // Only the scene's background is released; the next game builds a new scene in newGame.
        soundManager.stop();
        if (scene != null) {
            scene.releaseBackground();
        }
        manageImages(false);
        gameState = MENU;
    }

    /**
     * Opens a text screen with text wrapped to the screen's width.
     */
    final void showText(int id, String text, int[] softKeys) {
        // Text is wrapped ten pixels narrower than the screen, and a '$' forces a line break, as
        // RulesTest shows with "one two$three" giving two lines.
        showMenu(id, null, largeFont.wrapText(text, screenWidth - 10), softKeys);
    }

    /**
     * Sends the SMS charge that SmsConfigLoader describes; only a sent message buys the continue.
     */
    private boolean buyContinue() {
        // Sends charge.getCount() messages, each over its own connection that finally closes. Any
        // exception, from the settings or from a send, returns false even when earlier messages
        // went out; a count of zero also returns false. The amount is the CONTL_SMS_NUM property,
        // or "-1" when it is missing.
        int sent = 0;
        try {
            SmsConfig charge = SmsConfigLoader.createCharge(midlet.getAppProperty("CP_ID"),
                    midlet.getAppProperty("GAME_ID"), "00", "000", "" + getIntProp("CONTL_SMS_NUM", -1));
            for (int i = 0; i < charge.getCount(); i++) {
                MessageConnection conn = (MessageConnection) Connector.open("sms://" + charge.getDestination());
                try {
                    TextMessage message = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
                    message.setPayloadText(charge.getPayload());
                    conn.send(message);
                    sent++;
                } finally {
                    conn.close();
                }
            }
        } catch (Exception e) {
            return false;
        }
        return sent > 0;
    }

    protected void onNameEntered(boolean confirmed) {
        // Saving first stores the name just typed along with the flags.
        saveProgress();
        Calendar day = Calendar.getInstance();
        // Calendar months count from 0, hence the + 1; no field is zero-padded.
        String date = day.get(Calendar.YEAR) + "-" + (day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.DAY_OF_MONTH);
        // The board id is "0" for story games and kind + 1, "1" to "3", for the free modes. A null
        // reply from fetchCounts shows SCORE_FAIL; otherwise its four numbers fill SCORE_OK, where
        // GameTest finds "Yours: 120".
        int[] counts = ScoreSubmitter.fetchCounts(this, "" + (scene.mode == 1 ? 0 : scene.kind + 1),
                midlet.getAppProperty("SCORE_URL"), playerName, date, scene.score);
        showText(INFO, counts == null ? getProp("SCORE_FAIL") : Strings.format(getProp("SCORE_OK"), new Object[] {
                new Integer(counts[0]), new Integer(counts[1]), new Integer(counts[2]), new Integer(counts[3])}), new int[] {2});
    }

    final void showMenu(int id, String title, Vector lines, int[] softKeys) {
        menuId = id;
        this.title = title;
        this.lines = lines;
        this.softKeys = softKeys;
        // Only the state changes here; the next refresh draws the screen from these fields.
        gameState = TEXT;
    }

    /**
     * The story text of a level and its goal, shown before the level starts.
     */
    final void showStory(int level) {
        // The '$' puts the level goal on its own line under the story, e.g. "Beat off 25 foes!"
        // for level 0.
        showText(18, getProp("STORY" + level) + "$" + scene.briefText(), new int[] {2});
    }

    static void pauseGame() {
        // Only a running battle pauses; on any other screen the call does nothing.
        if (gameState == 3) {
            soundManager.stop();
            midlet.canvas.showText(PAUSE, midlet.canvas.getProp("PAUSED"), new int[] {2, 5});
        }
    }

    final void stopGame() {
        // Clearing running ends run after the frame in progress, and the save keeps the current
        // flags over the exit.
        running = false;
        soundManager.stop();
        saveProgress();
    }

    final void onCommand(Command command, Displayable displayable) {
        commandAction(command, displayable);
    }

    protected void pointerPressed(int x, int y) {
        if (gameState == 3) {
            // A touch becomes the key the scene derives from the point, so touch play goes through
            // the same key handling as the keypad.
            keyPressed(scene.dirKey(x, y));
        }
    }

    public void drawScreen(Graphics g) {
        if (gameState == 3) {
            scene.render(g);
            return;
        }
        if (gameState == NAME) {
            drawNameEntry(g);
            return;
        }
        drawBackground(g);
        int y = 5;
        int lineH = largeFont.getLineHeight();
        if (gameState == MENU) {
            for (int i = 0; i < MENU_KEYS.length; i++, y += lineH) {
                // The sound entry gets the ON or OFF text appended, and the selected entry is
                // drawn as "> label <".
                String label = getProp(MENU_KEYS[i]) + (i == 4 ? getProp(soundManager.enabled ? "ON" : "OFF") : "");
                largeFont.drawText(g, i == menuIndex ? "> " + label + " <" : label, screenWidth >> 1, y, 17);
            }
            drawLeftSoftKey(g, 4);
            return;
        }
        // showText always passes a null title, so only direct showMenu callers get a heading line.
        if (title != null) {
            largeFont.drawText(g, title, screenWidth >> 1, y, 17);
            y += lineH;
        }
        for (int i = 0; i < lines.size(); i++, y += lineH) {
            largeFont.drawText(g, (String) lines.elementAt(i), screenWidth >> 1, y, 17);
        }
        drawLeftSoftKey(g, softKeys[0]);
        if (softKeys.length > 1) {
            drawRightSoftKey(g, softKeys[1]);
        }
    }

    /**
     * Draws the left soft key's label, text SK<label>.
     */
    public void drawLeftSoftKey(Graphics g, int label) {
        // Label 2 looks up key SK2; with no text for it the key itself is drawn.
        smallFont.drawText(g, getProp("SK" + label), 2, screenHeight - 2, 36);
    }

    /**
     * Draws the right soft key's label, text SK<label>.
     */
    public void drawRightSoftKey(Graphics g, int label) {
        smallFont.drawText(g, getProp("SK" + label), screenWidth - 2, screenHeight - 2, 40);
    }

    public void drawBackground(Graphics g) {
        g.setColor(15786160);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (backImage != null) {
            // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so the image is centred on the
            // screen over the fill.
            g.drawImage(backImage, screenWidth >> 1, screenHeight >> 1, 3);
        }
    }

    public String localize(String key) {
        return getProp(key);
    }

    /**
     * The text under key in /texts.txt, or the key itself when there is none.
     */
    final String getProp(String key) {
        // A missing key comes back unchanged, so a screen shows the key name rather than failing.
        String text = (String) texts.get(key);
        return text == null ? key : text;
    }

    private void loadTexts() {
        StringBuffer all = new StringBuffer();
        try {
            Reader in = new InputStreamReader(MM.getResource("/texts.txt"), "UTF-8");
            // The file is read one char at a time as UTF-8; a missing file or a read error leaves
            // texts empty, and getProp then returns every key as it is.
            for (int ch; (ch = in.read()) != -1; ) {
                all.append((char) ch);
            }
            in.close();
        } catch (Exception e) {
        }
        String[] lines = splitString(all.toString(), '\n');
        for (int i = 0; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            // eq > 0 skips lines without '=' and lines with an empty key. Only the first '='
            // splits, so values may contain '='. trim also drops a trailing '\r', so a line "KEY =
            // a b " stores "a b". A later duplicate key replaces the earlier one.
            if (eq > 0) {
                texts.put(lines[i].substring(0, eq).trim(), lines[i].substring(eq + 1).trim());
            }
        }
    }

    /**
     * An integer application property of the MIDlet, or def when it is missing or not a number.
     */
    static int getIntProp(String key, int def) {
        try {
            // A missing property gives null, whose trim throws, so missing and non-numeric values
            // both return def; surrounding blanks are allowed.
            return Integer.parseInt(midlet.getAppProperty(key).trim());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Reads image name from pack, a row of entries: UTF name, int length, then that many bytes of
     * PNG. Returns null when the pack or the entry is missing.
     */
    static Image loadImage(String pack, String name) {
        try {
            DataInputStream in = new DataInputStream(MM.getResource(pack));
            try {
                // Each entry's bytes are read even when the name differs, to reach the next entry.
                // The first match wins, and running off the end throws EOFException, which returns
                // null.
                while (true) {
                    String entry = in.readUTF();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    if (entry.equals(name)) {
                        return Image.createImage(data, 0, data.length);
                    }
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    static String[] splitString(String text, char separator) {
        return SmsConfigLoader.splitString(text, String.valueOf(separator));
    }

    static void updateSound(int id, int loops) {
        soundManager.play(id, loops);
    }

    final void saveProgress() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Record layout: 23 ints, the sound flag, then the name as UTF. loadProgress reads
            // fields in this exact order, so the two must change together.
            for (int i = 0; i < flags.length; i++) {
                out.writeInt(flags[i]);
            }
            out.writeBoolean(soundManager.enabled);
            out.writeUTF(playerName);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("MM", true);
            // The first record added to a new store gets id 1, the id that setRecord and
            // loadProgress use afterwards. Any failure is swallowed and nothing is saved.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private void loadProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore("MM", true);
            if (store.getNumRecords() > 0) {
                // A record shorter than the layout throws at its first missing field, leaving that
                // field and every field after it unchanged.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < flags.length; i++) {
                    flags[i] = in.readInt();
                }
                soundManager.enabled = in.readBoolean();
                playerName = in.readUTF();
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public void pauseFor(long millis) {
        try {
            // A zero or negative wait, from a frame that overran, skips the sleep.
            if (millis > 0) {
                Thread.sleep(millis);
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * The phone's alert: vibration, and with flash the backlight as well.
     */
    final void startEffect(int millis, boolean flash) {
        Display display = Display.getDisplay(midlet);
        // Vibration and backlight use the same duration in milliseconds.
        display.vibrate(millis);
        if (flash) {
            display.flashBacklight(millis);
        }
    }
}
