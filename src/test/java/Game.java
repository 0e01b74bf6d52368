import org.microemu.app.Headless;

/**
 * Starts the MIDlet MM once under MicroEmulator, as the README does, and lets the tests drive its
 * canvas frame by frame instead of its own thread.
 */
final class Game {

    static GameCanvas canvas;

    static GameCanvas start() throws Exception {
        if (canvas == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", "MM.jad", "MM"});
            while (BaseCanvas.midlet == null || BaseCanvas.midlet.canvas == null) {
                Thread.sleep(10);
            }
            canvas = BaseCanvas.midlet.canvas;
            canvas.running = false;
            Thread.sleep(300);
        }
        BaseCanvas.gameState = GameCanvas.MENU;
        BaseCanvas.currentKey = 999999;
        BattleScene.locked = false;
        return canvas;
    }

    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.step(System.currentTimeMillis());
    }

    /** Chooses a main menu entry and confirms its brief, which starts the battle. */
    static BattleScene play(int item) {
        canvas.menuIndex = item;
        press(-6);
        press(-6);
        return canvas.scene;
    }

    /** Runs frames until the screen leaves gameState from, at most max frames. */
    static void runWhile(int from, int max) {
        for (int i = 0; i < max && BaseCanvas.gameState == from; i++) {
            canvas.step(System.currentTimeMillis());
        }
    }

    /** Breaks morale and runs on to the screen that follows; returns its showMenu id. */
    static int breakMorale(BattleScene scene) {
        scene.setMorale(0);
        runWhile(3, 10);
        return canvas.menuId;
    }

    /** Breaks morale, declines the continue offer and runs on to the result; returns the offer's id. */
    static int declineContinue(BattleScene scene) {
        int offer = breakMorale(scene);
        press(-7);
        runWhile(3, 100);
        return offer;
    }

    static String text() {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < canvas.lines.size(); i++) {
            all.append(canvas.lines.elementAt(i)).append(' ');
        }
        return all.toString();
    }
}
