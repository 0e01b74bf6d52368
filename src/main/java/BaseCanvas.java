/*
 * Provides the shared full-screen canvas layer for the game. It turns raw key codes and soft-key
 * commands into small logical key numbers, watches two secret key sequences, runs a multi-tap name
 * entry, and swaps image sets between battle and other screens. Key state lives in static fields
 * shared by all instances, with 999999 meaning no key: keyPressed records a key, and processInput
 * consumes it once per frame and then resets it. Subclasses supply drawing, localisation, pausing
 * and the name-confirmed callback.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseCanvas extends Canvas implements CommandListener {

    static int leftKeyCode = -6;
    static int rightKeyCode = -7;
    /**
     * The Alt pair lets another code count as the same soft key. At 0 they match only a key code
     * of 0.
     */
    static int leftKeyAlt = 0;
    static int rightKeyAlt = 0;
    static int currentKey = noKeyCode();
    public static int screenWidth = 0;
    public static int screenHeight;
    static boolean inputLocked = false;
    static boolean softKeysSwapped = false;
    /**
     * commandAction turns these back into soft-key presses.
     */
    static Command leftCommand = new Command(" ", Command.OK, 1);
    static Command rightCommand = new Command(" ", Command.SCREEN, 2);
    static MM midlet;
    public static Strings largeFont;
    public static Strings smallFont;
    public Image backImage;
    public Image frameImage;
    protected boolean loaded;
    protected int lastKey = -1;
    protected boolean holdKey = false;
    public static int gameState = -1;
    // secret key sequences
    private int[] cheatCodeA = {55, 56, 55, 51, 51, 56, 52, 53};
    /**
     * Index of the next expected key in cheatCodeA. Completing the sequence sets cheatAUnlocked.
     */
    private int cheatIndexA = 0;
    protected boolean cheatAUnlocked = false;
    /**
     * The second sequence counts only while lastKey is 8 and gameState is 3.
     */
    private int[] cheatCodeB = {51, 51, 51, 51, 54, 50, 51};
    private int cheatIndexB = 0;
    protected boolean cheatBUnlocked = false;
    protected String playerName = "TURGENEV";
    /**
     * Multi-tap state. lastDigitKey is the key of the pending letter, letterIndex is how far
     * presses have cycled it (-1 for none), and cursorTicks is the number of frames left before it
     * is committed.
     */
    private static int cursorTicks = 0;
    private static int lastDigitKey = 0;
    private static int letterIndex = -1;
    private static int cursorTicksMax = 8;
    private static int maxNameLength = 8;
    /**
     * Letter groups indexed by the digit pressed, with 0 at index 10. Index 0 is never selected.
     */
    private static String[] keyLetters = {
            "ENG", ".,!:()1", "ABC2", "DEF3", "GHI4",
            "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9", " +-=0"
    };

    public BaseCanvas() {
        setFullScreenMode(true);
    }

    public void paint(Graphics g) {
        drawScreen(g);
    }

    /**
     * Forces an immediate repaint: serviceRepaints blocks until the pending paint has run.
     */
    public final void refresh() {
        repaint();
        serviceRepaints();
    }

    public abstract void drawScreen(Graphics g);

    static final boolean openUrl(String url) {
        try {
            return midlet.platformRequest(url);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * OK-type commands act as the left soft key and SCREEN-type as the right, mirrored when
     * softKeysSwapped is set.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK) {
            if (!softKeysSwapped) {
                keyPressed(leftKeyCode);
            } else {
                keyPressed(rightKeyCode);
            }
        } else if (command.getCommandType() == Command.SCREEN) {
            if (softKeysSwapped) {
                keyPressed(leftKeyCode);
            } else {
                keyPressed(rightKeyCode);
            }
        }
    }

    /**
     * Returns 12 for the left soft key, 13 for the right, a small code for '*', '#' and the
     * digits, and otherwise a game-action code. Keypad codes are tested first, so '2' and UP both
     * give 2, '4' and LEFT give 4, '5' and FIRE give 10, '6' and RIGHT give 5, and '8' and DOWN
     * give 3. Any other key gives 999999.
     */
    public final int mapKeyCode(int keyCode) {
        if (keyCode != leftKeyCode && keyCode != leftKeyAlt) {
            if (keyCode != rightKeyCode && keyCode != rightKeyAlt) {
                int action = 0;
                try {
                    // getGameAction can throw for key codes the device does not map. action then
                    // stays 0 and matches no branch.
                    action = getGameAction(keyCode);
                } catch (Exception e) {
                }

                int result = noKeyCode();
                if (keyCode == KEY_STAR) {
                    result = 0;
                } else if (keyCode == KEY_POUND) {
                    result = 1;
                } else if (keyCode == KEY_NUM0) {
                    result = 11;
                } else if (keyCode == KEY_NUM1) {
                    result = 6;
                } else if (keyCode == KEY_NUM2) {
                    result = 2;
                } else if (keyCode == KEY_NUM3) {
                    result = 7;
                } else if (keyCode == KEY_NUM4) {
                    result = 4;
                } else if (keyCode == KEY_NUM5) {
                    result = 10;
                } else if (keyCode == KEY_NUM6) {
                    result = 5;
                } else if (keyCode == KEY_NUM7) {
                    result = 8;
                } else if (keyCode == KEY_NUM8) {
                    result = 3;
                } else if (keyCode == KEY_NUM9) {
                    result = 9;
                } else if (action == UP) {
                    result = 2;
                } else if (action == LEFT) {
                    result = 4;
                } else if (action == FIRE) {
                    result = 10;
                } else if (action == RIGHT) {
                    result = 5;
                } else if (action == DOWN) {
                    result = 3;
                }
                return result;
            } else {
                return 13;
            }
        } else {
            return 12;
        }
    }

    /**
     * Stores the raw key for processInput and advances the two secret sequences. Each sequence
     * advances only on its expected key in gameState 3, and any other key resets it. Completing a
     * sequence sets its flag and replaces the key with the no-key value, so the last press is not
     * also used as input.
     */
    protected void keyPressed(int keyCode) {
        currentKey = keyCode;
        // The first sequence counts only while midlet.canvas.toggleOn is off.
        if (cheatCodeA[cheatIndexA] == currentKey && gameState == 3 && !midlet.canvas.toggleOn) {
            ++cheatIndexA;
            if (cheatIndexA == cheatCodeA.length) {
                cheatIndexA = 0;
                cheatAUnlocked = true;
                currentKey = noKeyCode();
            }
        } else {
            cheatIndexA = 0;
        }

        if (cheatCodeB[cheatIndexB] == currentKey && gameState == 3 && lastKey == 8) {
            ++cheatIndexB;
            if (cheatIndexB == cheatCodeB.length) {
                cheatIndexB = 0;
                cheatBUnlocked = true;
                currentKey = noKeyCode();
            }
        } else {
            cheatIndexB = 0;
        }
    }

    protected void keyReleased(int keyCode) {
        // While holdKey is set, currentKey stays set after the key is released.
        if (!holdKey) {
            currentKey = noKeyCode();
        }

    }

    /**
     * Returns the pending multi-tap letter, or "" when no key is pending or letterIndex is below
     * 0. letterIndex wraps around the group: '2' pressed five times gives index 4, and 4 mod 4
     * picks 'A' from "ABC2". Non-digit keys map to group 0 and give "".
     */
    private static String nextLetterChar() {
        String result = "";
        int group = 0;
        if (lastDigitKey != 0) {
            switch (lastDigitKey) {
                case 48:
                    group = 10;
                    break;
                case 49:
                    group = 1;
                    break;
                case 50:
                    group = 2;
                    break;
                case 51:
                    group = 3;
                    break;
                case 52:
                    group = 4;
                    break;
                case 53:
                    group = 5;
                    break;
                case 54:
                    group = 6;
                    break;
                case 55:
                    group = 7;
                    break;
                case 56:
                    group = 8;
                    break;
                case 57:
                    group = 9;
            }
        }

        if (group > 0 && group < 11 && letterIndex >= 0) {
            result = result + keyLetters[group].charAt(letterIndex % keyLetters[group].length());
        }

        return result;
    }

    /**
     * Runs one frame of name entry. The right soft key deletes: it commits the pending letter and
     * then cuts the last character. So "AB" with 'C' pending ends as "AB", and "AB" with nothing
     * pending ends as "A".
     */
    protected final void processInput() {
        int key = mapKeyCode(currentKey);

        if (key == 13) {
            currentKey = noKeyCode();
            playerName += nextLetterChar();
            letterIndex = -1;
            lastDigitKey = 0;
            cursorTicks = cursorTicksMax;
            if (playerName.length() > 0) {
                playerName = playerName.substring(0, playerName.length() - 1);
            }

            return;
        }

        // The left soft key confirms. An empty name falls back to the default before onNameEntered
        // runs.
        if (key == 12) {
            System.out.println("3333333333333333333333333");
            currentKey = noKeyCode();
            if (playerName.length() == 0) {
                playerName = "TURGENEV";
            }
            onNameEntered(true);
            return;
        }

        // When the timer has run out, the pending letter is committed and the multi-tap state
        // cleared.
        if (cursorTicks < 1) {
            playerName = playerName + nextLetterChar();
            letterIndex = -1;
            lastDigitKey = 0;
            cursorTicks = cursorTicksMax;
        }

        if (currentKey != noKeyCode() && cursorTicks > 0) {
            // Pressing the same key again cycles the letter and restarts the timer. A different
            // key first commits the old letter, then starts a new one at index 0.
            if (lastDigitKey == currentKey) {
                ++letterIndex;
                cursorTicks = cursorTicksMax;
            } else {
                playerName += nextLetterChar();
                letterIndex = 0;
                lastDigitKey = currentKey;
                cursorTicks = cursorTicksMax;
            }
        }

        // Limits the name to maxNameLength characters. A pending letter counts only once it is
        // committed.
        if (playerName.length() > maxNameLength) {
            playerName = playerName.substring(0, maxNameLength);
        }

        // The counter drops every frame, so a letter commits after about cursorTicksMax calls
        // without a new press. currentKey is cleared so that each press is handled once.
        --cursorTicks;
        currentKey = noKeyCode();
    }

    public abstract void drawRightSoftKey(Graphics g, int label);

    public abstract void drawLeftSoftKey(Graphics g, int label);

    public abstract String localize(String key);

    protected abstract void onNameEntered(boolean confirmed);

    public abstract void drawBackground(Graphics g);

    public abstract void pauseFor(long millis);

    /**
     * Draws the name box centred a quarter of the way down the screen, sized for maxNameLength
     * wide 'W' glyphs. The prompt uses anchor 33 (HCENTER|BOTTOM), so it sits just above the box.
     * The name and its pending letter use anchor 20 (TOP|LEFT), at an x centred by their measured
     * width.
     */
    protected final void drawNameEntry(Graphics g) {
        int boxW = maxNameLength * largeFont.getTextWidth("W");
        int nameW = largeFont.getTextWidth(playerName + nextLetterChar());
        int boxH = largeFont.getLineHeight();
        int boxY = screenHeight >> 2;

        drawBackground(g);
        g.setColor(7355146);
        g.drawRect((screenWidth - boxW) >> 1, boxY, boxW, boxH);
        largeFont.drawText(g, localize("ENTER_NAME"), screenWidth >> 1, boxY, 33);
        largeFont.drawText(g, playerName + nextLetterChar(), (screenWidth - nameW) >> 1, boxY, 20);
        drawLeftSoftKey(g, 2);
        drawRightSoftKey(g, 3);
    }

    protected static int noKeyCode() {
        return 999999;
    }

    /**
     * Loads /name.png and returns null on any failure, so callers must check the result.
     */
    public static Image loadImage(String name) {
        Image img = null;
        try {
            img = Image.createImage("/" + name + ".png");
        } catch (Exception e) {
        }

        return img;
    }

    /**
     * Keeps only the images the current screen needs. When loaded is set, every frame set and the
     * back image are made present. Otherwise battle drops frame set 1 and the back image, and
     * other screens drop sets 0, 3, 4 and 5. The collector then runs, with a 50 ms pause, before
     * the remaining sets load, so old and new sets need not sit in memory together.
     */
    public final void manageImages(boolean inBattle) {
        if (loaded) {
            if (BattleScene.baseFrames[1].image == null) {
                BattleScene.loadFrames(1);
            }

            if (BattleScene.baseFrames[0].image == null) {
                BattleScene.loadFrames(0);
            }

            if (BattleScene.baseFrames[3].image == null) {
                BattleScene.loadFrames(3);
            }

            if (BattleScene.baseFrames[4].image == null) {
                BattleScene.loadFrames(4);
            }

            if (BattleScene.baseFrames[5].image == null) {
                BattleScene.loadFrames(5);
            }

            if (backImage == null) {
                backImage = loadImage("mback");
            }
        } else if (inBattle) {
            backImage = null;
            BattleScene.baseFrames[1].image = null;
            System.gc();
            pauseFor(50);
            if (BattleScene.baseFrames[0].image == null) {
                BattleScene.loadFrames(0);
            }

            if (BattleScene.baseFrames[3].image == null) {
                BattleScene.loadFrames(3);
            }

            if (BattleScene.baseFrames[4].image == null) {
                BattleScene.loadFrames(4);
            }

            if (BattleScene.baseFrames[5].image == null) {
                BattleScene.loadFrames(5);
            }
        } else {
            BattleScene.baseFrames[0].image = null;
            BattleScene.baseFrames[3].image = null;
            BattleScene.baseFrames[4].image = null;
            BattleScene.baseFrames[5].image = null;
            System.gc();
            pauseFor(50);
            if (BattleScene.baseFrames[1].image == null) {
                BattleScene.loadFrames(1);
            }

            if (backImage == null) {
                backImage = loadImage("mback");
            }
        }

    }

    /**
     * A touch above the battle's top line acts as the left soft key.
     */
    static int topKey() {
        return leftKeyCode;
    }

    final void setPlaying(boolean playing) {
        gameState = playing ? 3 : 0;
    }

    public static int getLeftKeyCode() {
        return leftKeyCode;
    }

    public static int getRightKeyCode() {
        return rightKeyCode;
    }
}
