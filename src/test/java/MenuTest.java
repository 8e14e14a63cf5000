/*
 * Starts the MIDlet once and walks the main menu, whose six entries open the mode select, switch
 * music, help, about, the ranking and exit. Screen ids seen here are 2 main menu, 3 help, 4
 * ranking and 7 about. The tests share one MIDlet and run in name order, so each returns to screen
 * 2, and job13 runs last because it ends the MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The main menu and the screens it opens; each test starts and ends on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    static GameState game;

    @BeforeClass
    public static void start() {
        game = Phone.start();
    }

    @Test
    public void job01StartPlaysLogoAndLoadingThenShowsMainMenu() {
        assertFalse(game.showingLogo);
        // The logo stayed up for at least 80 ticks of logoTimer before loading.
        assertTrue(game.logoTimer >= 80);
        assertEquals(2, GameScreen.screen);
        assertEquals(14, game.board.cellSize);
        String console = Phone.console();
        // The MIDlet printed no error text while starting.
        assertFalse(console, console.contains("wrong"));
        assertFalse(console, console.contains("showLogo error"));
    }

    @Test
    public void job02MainMenuWrapsBothWaysWithTickerAndOpensEntry() {
        Phone.select(0);
        // '2' moves up, so from entry 0 it wraps to the last entry, 5.
        Phone.keys('2');
        assertEquals(5, GameState.menuIndex);
        assertTrue(game.moving);
        // The next key is sent only after the cursor move and the blink have ended.
        Phone.waitFor(() -> !game.moving && GameState.blinkCounter == 0);
        Phone.action(Canvas.DOWN);
        assertEquals(0, GameState.menuIndex);
        // LEFT steps back as '2' does, while RIGHT and '6' step forward as '8' does: 5, then 0, 1,
        // 2.
        Phone.action(Canvas.LEFT);
        assertEquals(5, GameState.menuIndex);
        Phone.action(Canvas.RIGHT);
        Phone.keys('6', '6');
        assertEquals(2, GameState.menuIndex);
        // FIRE opens entry 2, help, on screen 3.
        Phone.action(Canvas.FIRE);
        Phone.waitScreen(3);
        Phone.keys(-7);
        Phone.waitScreen(2);
    }

    @Test
    public void job07MusicSwitchesAndIsReadBackFromTheStore() throws Exception {
        assertTrue(GameScreen.musicStarted);
        Phone.select(1);
        // On entry 1, each '5' flips the music and writes "Y" or "N" to record 1 of MusicType.
        Phone.keys('5');
        assertFalse(GameScreen.musicOn);
        assertFalse(GameScreen.musicStarted);
        assertEquals("N", Phone.record("MusicType", 1));
        Phone.keys('5');
        assertTrue(GameScreen.musicStarted);
        assertEquals("Y", Phone.record("MusicType", 1));

        // A stored "N" turns the music off at the next screen change, as at the next start.
        RecordStore store = RecordStore.openRecordStore("MusicType", false);
        store.setRecord(1, "N".getBytes(), 0, 1);
        store.closeRecordStore();
        // The music is stopped by hand, so only the stored "N" decides whether it comes back.
        GameScreen.stopMusic();
        Phone.select(2);
        Phone.keys('5');
        // Opening help is the screen change that reads the store.
        Phone.waitScreen(3);
        assertFalse(GameScreen.musicOn);
        assertFalse(GameScreen.musicStarted);
        Phone.keys(-7);
        Phone.waitScreen(2);
        Phone.select(1);
        Phone.keys('5');
        assertTrue(GameScreen.musicStarted);
        // The music resource opened without the game's error text.
        assertFalse(Phone.console(), Phone.console().contains("Open mid Err"));
    }

    @Test
    public void job08HelpHasTwoPages() {
        Phone.select(2);
        Phone.keys('5');
        Phone.waitScreen(3);
        assertEquals(26, game.textTop);
        Phone.keys('8');
        // '8' moves the text up to its second page at -250, and '2' brings back the first page at
        // 26.
        assertEquals(-250, game.textTop);
        Phone.keys('2');
        assertEquals(26, game.textTop);
        Phone.keys(-7);
        Phone.waitScreen(2);
    }

    @Test
    public void job09AboutOpensAndGoesBack() {
        Phone.select(3);
        Phone.keys('5');
        assertEquals(7, GameScreen.screen);
        Phone.keys(-7);
        Phone.waitScreen(2);
    }

    @Test
    public void job10RankingShowsTheSeededStoreScrollingIn() throws Exception {
        Phone.select(4);
        Phone.keys('5');
        Phone.waitScreen(4);
        // Each JVM starts with in-memory stores, so only the ten seeded entries are present.
        assertEquals("1ST000000", Phone.record("aaaaaa", 1));
        assertEquals("1ST000000", ((String[]) Phone.field(game, "scores"))[0]);
        // The list scrolls in until scrollOffset settles at 65.
        Phone.waitFor(() -> (Integer) Phone.field(game, "scrollOffset") == 65);
        Phone.keys(-7);
        Phone.waitScreen(2);
        // Leaving resets the offset to 200, where the next opening starts its scroll.
        assertEquals(200, Phone.field(game, "scrollOffset"));
    }

    @Test
    public void job13ExitEndsTheMidlet() {
        Phone.select(5);
        // Sent without waiting on the event queue, which ends with the MIDlet.
        MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess().keyPressed('5');
        // quit clears instance just after notifyDestroyed has ended the MIDlet.
        Phone.waitFor(() -> MainMid.instance == null);
        // Once destroyed, the MIDlet has no context left in MicroEmulator.
        assertNull(MIDletBridge.getMIDletContext(Phone.midlet));
    }
}
