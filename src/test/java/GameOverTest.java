/*
 * Ends whole games in the running MIDlet through Phone, then checks the game-over dialog, the name
 * entry and the ranking store. The tests run in name order against one MIDlet, so the 250 that the
 * first test saves is still record 1 when the later tests look.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The end of a game, by a spawn that does not fit or by the score cap. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameOverTest {

    static GameState game;

    @BeforeClass
    public static void start() {
        game = Phone.start();
    }

    static int dialogPixel(String image) throws Exception {
        return Phone.pixel(javax.microedition.lcdui.Image.createImage(image), 120, 100);
    }

    @Test
    public void job11GameOverTakesANameIntoTheRanking() throws Exception {
        Board board = Phone.play(0);
        // Set before the stack tops out, so the score beats the seeded zeros and the game asks for
        // a name.
        GameState.score = 250;
        // Rows 2-21 stacked with no full row: the falling piece locks at once, the next one
        // cannot be placed.
        for (int row = 2; row < 22; row++) {
            Phone.fillRow(board, row, 12);
        }
        Phone.waitScreen(12);
        assertTrue(board.gameOver);
        assertTrue(GameState.isNewRecord);
        assertTrue(GameScreen.musicStarted);
        assertEquals(dialogPixel("/16.png"), Phone.pixel(120, 160));
        // Each key edits the name, and -7 confirms it, so the saved name reads ":BA".
        Phone.keys('2', '6', '8');
        Phone.keys(-7);
        Phone.waitScreen(4);
        // The new score takes record 1 and pushes the seeded entry down to record 2.
        assertEquals(":BA000250", Phone.record("aaaaaa", 1));
        assertEquals("1ST000000", Phone.record("aaaaaa", 2));
        assertEquals(":BA000250", ((String[]) Phone.field(game, "scores"))[0]);
        // Scrolled in, the name starts with the letter ':', a default label with the digit 1.
        Phone.frames(50);
        Image letters = (Image) Phone.field(game, "letterFont");
        // Glyphs are 8 pixels wide, so glyph 31 of letterFont starts at x 248 and glyph 1 of
        // numberFont at x 8; each check samples 3 pixels in.
        assertEquals(Phone.pixel(letters, 31 * 8 + 3, 3), Phone.pixel(52 + 3, 121 + 3));
        assertEquals(Phone.pixel(GameState.numberFont, 8 + 3, 3), Phone.pixel(52 + 3, 134 + 3));
        Phone.keys(-7);
        Phone.waitScreen(2);
    }

    @Test
    public void job11GameOverWithAScoreThatDoesNotRankGoesBackToTheMenu() throws Exception {
        Board board = Phone.play(0);
        for (int row = 2; row < 22; row++) {
            Phone.fillRow(board, row, 12);
        }
        // No score here beats a ranked entry, so isNewRecord stays false and -7 goes straight back
        // to the main menu.
        Phone.waitScreen(12);
        assertFalse(GameState.isNewRecord);
        Phone.keys(-7);
        Phone.waitScreen(2);
        assertEquals(":BA000250", Phone.record("aaaaaa", 1));
    }

    @Test
    public void job12ScorePastTheCapEndsOnTheCapDialog() throws Exception {
        Board board = Phone.play(0);
        // One cleared row adds 10, taking 999995 to 1000005, past the cap.
        GameState.score = 999995;
        Phone.fillRow(board, 21, 5);
        Phone.uprightI(board);
        Phone.dropHeld(board);
        Phone.waitScreen(12);
        assertTrue(board.scoreCapped);
        assertTrue(GameState.isNewRecord);
        assertEquals(dialogPixel("/15.png"), Phone.pixel(120, 160));
        Phone.keys(-7);
        Phone.waitScreen(4);
        // The stored score keeps all seven digits of 1000005.
        assertTrue(Phone.record("aaaaaa", 1).endsWith("1000005"));
        assertEquals(":BA000250", Phone.record("aaaaaa", 2));
    }
}
