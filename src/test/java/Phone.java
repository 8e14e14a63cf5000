/*
 * Runs the game for the tests. start tees System.out into console, boots MicroEmulator headless on
 * MainMid, copies each finished frame into shown and waits for the main menu. Keys go in through
 * the emulator's event queue, and drain waits for them to be handled. waitFor, waitScreen and
 * frames poll GameScreen's static screen, transitioning and frameCount, and every wait fails after
 * 20 seconds with the screen named in the message. Reflection helpers read and replace private
 * fields of GameState and Board, so tests can set up a board by hand. All state is static, and
 * each test class calls start once from @BeforeClass.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts MainMid in MicroEmulator, headless in this JVM, as the phone starts it, and drives the
 * game canvas with keys. Each test class runs in a JVM of its own, so each gets a fresh MIDlet.
 */
final class Phone {

    /** Everything the MIDlet printed. */
    static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    /**
     * Both are set by start and used by the key and drain helpers.
     */
    static GameState game;
    static MainMid midlet;
    /** A copy of the phone's screen, taken each time a paint ends. */
    private static volatile BufferedImage shown;

    private Phone() {
    }

    static GameState start() {
        // The real stdout is kept, so the printout still shows while console collects a copy.
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                out.write(b);
                // MIDlet threads write here while a test thread reads in console(), so both lock
                // the same buffer.
                synchronized (console) {
                    console.write(b);
                }
            }
        }, true));
        // "--rms memory" keeps record stores in memory, so every JVM starts with none.
        // "--appclassloader system" loads MainMid with the tests' own class loader, so the
        // GameScreen statics read here are the game's own.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--device", "org/microemu/device/large/device.xml", "MainMid"});
        // The canvas paints straight into the screen's image, so a read during a paint could see
        // half a frame.
        EmulatorContext context =
                (EmulatorContext) field(DeviceFactory.getDevice().getDeviceDisplay(), "context");
        context.getDisplayComponent().addDisplayRepaintListener(image -> {
            BufferedImage painted = (BufferedImage) ((J2SEMutableImage) image).getImage();
            // A fresh RGB copy, so later paints into the screen image cannot change what pixel
            // reads.
            BufferedImage copy = new BufferedImage(painted.getWidth(), painted.getHeight(),
                    BufferedImage.TYPE_INT_RGB);
            copy.getGraphics().drawImage(painted, 0, 0, null);
            shown = copy;
        });
        // Waits until the MIDlet exists and its GameState canvas is the current displayable.
        waitFor(() -> MainMid.instance != null
                && Display.getDisplay(MainMid.instance).getCurrent() instanceof GameState);
        midlet = MainMid.instance;
        game = (GameState) Display.getDisplay(midlet).getCurrent();
        // start returns only once the main menu, screen 2, is up and painted.
        waitScreen(2);
        return game;
    }

    static String console() {
        synchronized (console) {
            return console.toString();
        }
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls every 10 ms for at most 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on screen " + GameScreen.screen);
            }
            GameScreen.sleep(10);
        }
    }

    /** Waits until screen id is shown, its transition has ended and it has been painted. */
    static void waitScreen(int id) {
        waitFor(() -> GameScreen.screen == id && !GameScreen.transitioning);
        // Two frames, so at least one whole paint of the new screen has finished after the
        // transition.
        frames(2);
    }

    /** Waits for n more frames of the MIDlet's own loop. */
    static void frames(int n) {
        // The target is fixed before waiting, counted from the frame now running.
        int target = GameScreen.frameCount + n;
        waitFor(() -> GameScreen.frameCount >= target);
    }

    /** Sends a key to the canvas as the phone does, through its event queue, and waits for it. */
    static void keyDown(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        drain();
    }

    static void keyUp(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
        drain();
    }

    /** Waits until the phone's event queue has handled everything sent so far. */
    static void drain() {
        boolean[] done = new boolean[1];
        // callSerially runs after the key events already queued, so the flag marks them all
        // handled; the one-element array lets the lambda set it.
        Display.getDisplay(midlet).callSerially(() -> done[0] = true);
        waitFor(() -> done[0]);
    }

    /** Presses keys one after another, with a frame between them as a person would. */
    static void keys(int... keys) {
        for (int key : keys) {
            keyDown(key);
            // Pressed and then released, so the game sees a tap and not a held key.
            keyUp(key);
            frames(1);
        }
    }

    /** Presses the device key of a MIDP game action, as the arrow keys do. */
    static void action(int gameAction) {
        // getKeyCode gives the device's key code for the action, the code the arrow keys send.
        keys(game.getKeyCode(gameAction));
    }

    /** Presses '8' (down) until the menu's cursor is on entry index. */
    static void select(int index) {
        // Six presses make a full lap of the six-entry main menu; an entry that is never reached
        // fails with the screen named.
        for (int i = 0; i < 6 && GameState.menuIndex != index; i++) {
            keys('8');
        }
        if (GameState.menuIndex != index) {
            throw new AssertionError("entry " + index + " not reached on screen " + GameScreen.screen);
        }
    }

    /** Start on the main menu, then entry mode (0 classic, 1 battle) of the mode select. */
    static Board play(int mode) {
        select(0);
        keys('5');
        // Screen 8 is the mode select and screen 20 is play.
        waitScreen(8);
        select(mode);
        keys('5');
        waitScreen(20);
        return game.board;
    }

    /** A pixel of the last frame that the phone painted whole. */
    static int pixel(int x, int y) {
        // Alpha is masked off, so screen pixels compare with image pixels by colour alone.
        return shown.getRGB(x, y) & 0xFFFFFF;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static String record(String store, int id) throws Exception {
        // false means the store must already exist; record ids start at 1.
        RecordStore records = RecordStore.openRecordStore(store, false);
        try {
            return new String(records.getRecord(id));
        } finally {
            records.closeRecordStore();
        }
    }

    static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the object's own class, so a field declared in a
            // superclass is not found and fails as an AssertionError.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void setField(Object owner, String name, Object value) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static byte[][] grid(Board board) {
        return (byte[][]) field(board, "grid");
    }

    static Piece active(Board board) {
        return (Piece) field(board, "activePiece");
    }

    /** Fills row with filler blocks, all but column gap (1 to 12). */
    static void fillRow(Board board, int row, int gap) {
        for (int col = 1; col < 13; col++) {
            // Columns 1 to 12 are the playing field; 8 is the filler block and 0 an empty cell.
            grid(board)[row][col] = (byte) (col == gap ? 0 : 8);
        }
    }

    /** Makes the falling piece an upright I at the top, over column 5. */
    static Piece uprightI(Board board) {
        Piece piece = new Piece((byte) 0, (byte) 1);
        // An x of 3 cells puts the box's first column on grid column 4, so the upright I, in the
        // box's second column, falls in column 5.
        piece.setX(3 * board.cellSize);
        setField(board, "activePiece", piece);
        return piece;
    }

    /** Holds '8' (fast drop) until the falling piece has locked. */
    static void dropHeld(Board board) {
        Piece piece = active(board);
        keyDown('8');
        // A new activePiece object means the old piece locked and the next one spawned.
        waitFor(() -> active(board) != piece);
        keyUp('8');
    }
}
