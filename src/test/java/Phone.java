import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: the MIDlet runs in MicroEmulator in-process (headless), as the phone runs it. A
 * Phone is a GameCanvas of the test's own on that MIDlet: no timer paints it, so the test steps
 * it frame by frame with the keys a player presses.
 */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public final GameCanvas canvas;
    private final Image screen;

    public Phone() {
        canvas = new GameCanvas(midlet());
        screen = Image.createImage(176, 220);
    }

    /** The running MIDlet; starts the emulator, or the MIDlet again after a test made it exit. */
    public static synchronized GameAppBase midlet() {
        if (MIDletBridge.getMicroEmulator() == null) {
            Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameAppBase"}));
            host.setDaemon(true);
            host.start();
            waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameAppBase, "the MIDlet to start");
        } else if (!(MIDletBridge.getCurrentMIDlet() instanceof GameAppBase)) {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
            waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameAppBase, "the MIDlet to start again");
        }
        GameAppBase app = (GameAppBase) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> Display.getDisplay(app).getCurrent() instanceof GameCanvas, "the MIDlet to show its canvas");
        return app;
    }

    /** The canvas that the MIDlet itself shows and its timer paints. */
    public static GameCanvas shown() {
        Displayable current = Display.getDisplay(midlet()).getCurrent();
        return (GameCanvas) current;
    }

    /** A key pressed and released on the emulator's keypad, for the shown canvas. */
    public static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        if (MIDletBridge.getMIDletAccess().getDisplayAccess() != null) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        }
    }

    /** Removes the saved campaign. */
    public static void deleteSave() {
        try {
            RecordStore.deleteRecordStore("shuihu");
        } catch (Exception e) {
            // no save yet
        }
    }

    public static boolean exited(GameAppBase app) {
        return MIDletBridge.getCurrentMIDlet() != app;
    }

    public static void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public Phone frames(int count) {
        for (int i = 0; i < count; i++) {
            canvas.paint(screen.getGraphics());
        }
        return this;
    }

    /** Steps frames until the condition holds; fails after the limit. */
    public Phone until(BooleanSupplier condition, int limit, String what) {
        for (int i = 0; i < limit; i++) {
            if (condition.getAsBoolean()) {
                return this;
            }
            frames(1);
        }
        throw new AssertionError("never reached: " + what);
    }

    /** Presses a key, draws one frame while it is held, and releases it. */
    public Phone key(int... keys) {
        for (int key : keys) {
            canvas.keyPressed(key);
            frames(1);
            canvas.keyReleased(key);
        }
        return this;
    }

    /** The pixels of the last frame drawn. */
    public int[] pixels() {
        int[] rgb = new int[176 * 220];
        screen.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        return rgb;
    }

    public Phone seed(long seed) {
        canvas.random.setSeed(seed);
        return this;
    }

    public Scene scene() {
        return canvas.currentScene;
    }

    public CityScreen city() {
        return canvas.cityScreen;
    }

    public BattleScreen battle() {
        return canvas.battleScreen;
    }

    /** Through the splash and the loading bar to the title. */
    public static Phone atTitle() {
        Phone phone = new Phone();
        return phone.until(() -> phone.scene() == phone.canvas.gameScene && phone.scene().state == 0, 200, "the title");
    }

    /** From the title to the main menu. */
    public Phone toMenu() {
        key('5');
        return until(() -> scene() instanceof MainMenu, 10, "the main menu");
    }

    /** A new game of the race in row `race`, at its first city's phase menu. */
    public static Phone newGame(int race, long seed) {
        Phone phone = atTitle().toMenu().seed(seed);
        phone.key(SELECT).until(() -> phone.scene() instanceof CityScreen && phone.scene().state == 8 && phone.scene().frameCounter > 28, 40, "the race choice");
        int row = 1;
        while (row != race) {
            phone.key(race > row ? DOWN : UP);
            row += race > row ? 1 : -1;
        }
        phone.key(SELECT);
        return phone.frames(1);
    }

    /** Ends the current city's turn and steps on to the next player city's phase menu. */
    public Phone endTurn() {
        key('5');
        frames(1);
        return until(() -> city().state <= 2 && city().turnsLeft > 0 || city().state == 37 && !city().confirmed, 400, "the next player city");
    }

    /** Plays on, ending each player city's turn at once, until the condition holds. */
    public Phone playUntil(BooleanSupplier condition, String what) {
        for (int i = 0; i < 5000 && !condition.getAsBoolean(); i++) {
            if (city().state <= 2 && city().turnsLeft > 0) {
                key('5');
            }
            frames(1);
        }
        return until(condition, 1, what);
    }

    /** Moves the battle cursor, in the map state, onto the tile at pixel (x, y). */
    public Phone cursorTo(int x, int y) {
        BattleScreen battle = battle();
        for (int i = 0; i < 60 && (battle.cursorX != x || battle.cursorY != y); i++) {
            key(battle.cursorY > y ? UP : battle.cursorY < y ? DOWN : battle.cursorX > x ? LEFT : RIGHT);
        }
        return this;
    }

    /**
     * Plays the player's phases of the battle until it ends: a unit next to an enemy attacks it
     * with the given formation, otherwise the phase is ended from the battle menu.
     */
    public Phone fight(int formation) {
        BattleScreen battle = battle();
        for (int round = 0; round < 400 && scene() == battle; round++) {
            until(() -> scene() != battle || battle.state == 1 && battle.playerPhase, 3000, "the player's phase");
            if (scene() != battle) {
                break;
            }
            int[] attack = adjacentPair(battle);
            if (attack != null && battle.movesLeft >= 5) {
                cursorTo(battle.playerUnits[attack[0]][0], battle.playerUnits[attack[0]][1]);
                key(SELECT);
                int[] enemy = battle.enemyUnits[attack[1]];
                int[] unit = battle.playerUnits[attack[0]];
                key(enemy[1] < unit[1] ? UP : enemy[1] > unit[1] ? DOWN : enemy[0] < unit[0] ? LEFT : RIGHT);
                for (int i = 0; i < formation; i++) {
                    key(RIGHT);
                }
                key(SELECT);
            } else {
                int[] free = freeTile(battle);
                cursorTo(free[0], free[1]).key(SELECT, DOWN, SELECT);
            }
        }
        return until(() -> scene() instanceof CityScreen, 100, "the campaign after the battle");
    }

    private static int[] adjacentPair(BattleScreen battle) {
        for (int p = 0; p < battle.playerUnits.length; p++) {
            for (int e = 0; e < battle.enemyUnits.length; e++) {
                int[] a = battle.playerUnits[p], b = battle.enemyUnits[e];
                if (a[4] == 0 && b[4] == 0 && Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]) == 24) {
                    return new int[] {p, e};
                }
            }
        }
        return null;
    }

    private static int[] freeTile(BattleScreen battle) {
        for (int y = battle.cursorY; y >= 0; y -= 24) {
            if (!battle.isOccupied(battle.cursorX, y)) {
                return new int[] {battle.cursorX, y};
            }
        }
        return new int[] {battle.cursorX, battle.cursorY + 24};
    }
}
