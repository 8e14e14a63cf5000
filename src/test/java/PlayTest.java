/*
 * Plays both modes in the running MIDlet: the mode select is screen 8, play is screen 20 and the
 * in-game menu is screen 10. Tests swap in a falling piece by reflection, then check the grid, the
 * score, the stage and HUD pixels against the images the game draws from. All tests share one
 * MIDlet, run in name order and leave through the in-game menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Mode select, both kinds of play and the in-game menu; each test starts and ends on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    static GameState game;

    @BeforeClass
    public static void start() {
        game = Phone.start();
    }

    /** Back to the main menu through the in-game menu's last entry. */
    static void leave() {
        // -6 opens the in-game menu; its third entry, two '8' presses down, goes back to the main
        // menu.
        Phone.keys(-6);
        Phone.waitScreen(10);
        Phone.keys('8', '8', '5');
        Phone.waitScreen(2);
    }

    static int filled(Board board, int row) {
        int count = 0;
        for (int col = 1; col < 13; col++) {
            // Counts the filled cells of field columns 1 to 12; a row that rose in battle mode has
            // 11.
            count += Phone.grid(board)[row][col] > 0 ? 1 : 0;
        }
        return count;
    }

    @Test
    public void job03ModeSelectWrapsAndStartsPlay() {
        // The cursor is still on entry 0 after the fresh start, so '5' opens the mode select.
        Phone.keys('5');
        Phone.waitScreen(8);
        // The mode select has two entries, so '2' from 0 wraps to 1 and '8' from 1 wraps to 0.
        Phone.keys('2');
        assertEquals(1, GameState.menuIndex);
        Phone.keys('8');
        assertEquals(0, GameState.menuIndex);
        Phone.keys('5');
        Phone.waitScreen(20);
        assertFalse(GameState.battleMode);
        leave();
    }

    @Test
    public void job04ClassicPlayMovesLocksClearsAndFollowsTheStage() throws Exception {
        Board board = Phone.play(0);
        Piece piece = new Piece((byte) 0, (byte) 0);
        piece.setX(42);
        Phone.setField(board, "activePiece", piece);
        // Two frames let the piece start to fall before any keys are tried.
        Phone.frames(2);
        assertTrue(piece.getY() > 0);
        Phone.keys('2');
        assertEquals(0x4444, piece.getMask());
        Phone.keys('4');
        assertEquals(28, piece.getX());
        Phone.action(Canvas.RIGHT);
        assertEquals(42, piece.getX());

        Phone.fillRow(board, 21, 5);
        Piece next = board.getNextPiece();
        Phone.dropHeld(board);
        assertEquals(10, GameState.score);
        // The next piece becomes the falling one, and a new next piece is drawn.
        assertSame(next, Phone.active(board));
        assertNotSame(next, board.getNextPiece());
        assertEquals(3, Phone.grid(board)[21][5] + Phone.grid(board)[20][5] + Phone.grid(board)[19][5]);

        // drawHud sets the stage from the score, here stage 2 for 11000.
        GameState.score = 11000;
        Phone.frames(3);
        assertEquals(2, Level.stage);
        // Once the stage is 2, the screen matches 11.png at this point.
        assertEquals(Phone.pixel(Image.createImage("/11.png"), 230, 20), Phone.pixel(230, 20));
        // The HUD: classic labels from 24.png, the score and score / 10 from number.png.
        assertEquals(Phone.pixel(GameState.iconImage, 70, 2), Phone.pixel(28, 17));
        // number.png glyphs are 8 pixels wide starting from 0, so 8 + 3 samples the 1 and 3
        // samples the 0; these check digits of 11000 and of 1100.
        assertEquals(Phone.pixel(GameState.numberFont, 8 + 3, 3), Phone.pixel(18 + 3, 158));
        assertEquals(Phone.pixel(GameState.numberFont, 3, 3), Phone.pixel(10 + 3, 158));
        assertEquals(Phone.pixel(GameState.numberFont, 8 + 3, 3), Phone.pixel(26 + 3, 99));
        assertEquals(Phone.pixel(GameState.numberFont, 3, 3), Phone.pixel(18 + 3, 99));
        leave();
    }

    @Test
    public void job05BattleRowsRiseBonusRowsComeAndGoAndRankShortensThePeriod() {
        Board board = Phone.play(1);
        assertTrue(GameState.battleMode);
        assertEquals(5, Level.stage);
        GameState.rowFrameCount = 995;
        // A rising row fills row 21 with one gap, 11 of its 12 cells.
        Phone.waitFor(() -> filled(board, 21) == 11);
        // A positive bonus raises that many rows and is counted back to 0, so row 19 is filled
        // too.
        Board.bonus = 2;
        Phone.waitFor(() -> Board.bonus == 0);
        assertEquals(11, filled(board, 19));
        // A negative bonus takes rows off the top of the stack and is also counted back to 0.
        Board.bonus = -3;
        Phone.waitFor(() -> Board.bonus == 0);
        assertEquals(0, filled(board, 19));
        assertEquals(11, filled(board, 20));

        // Battle mode starts with a tickPeriod of 1000; a score of 1500 lowers it to 900 while the
        // stage stays at 5.
        assertEquals(1000, GameState.tickPeriod);
        GameState.score = 1500;
        Phone.frames(2);
        assertEquals(900, GameState.tickPeriod);
        assertEquals(5, Level.stage);
        // The battle label is taken from a different part of iconImage than the classic label.
        assertEquals(Phone.pixel(GameState.iconImage, 2, 2), Phone.pixel(27, 17));
        leave();
    }

    @Test
    public void job06InGameMenuResumesSwitchesMusicAndLeaves() {
        Board board = Phone.play(0);
        assertTrue(GameScreen.musicStarted);
        // The in-game menu stops the music; its entries are resume, music and back to the main
        // menu.
        Phone.keys(-6);
        Phone.waitScreen(10);
        assertFalse(GameScreen.musicStarted);
        Phone.keys('8', '5');
        assertFalse(GameScreen.musicOn);
        Phone.keys('5');
        assertTrue(GameScreen.musicOn);
        Phone.keys('2', '5');
        // Resuming keeps the same Board and starts the music again.
        Phone.waitScreen(20);
        assertSame(board, game.board);
        assertTrue(GameScreen.musicStarted);
        leave();
        // Going back to the main menu drops the board, so the next game gets a new one.
        assertNotSame(board, game.board);
    }

    @Test
    public void job14ShowingTheCanvasAgainDuringPlayOpensTheMenu() throws Exception {
        Phone.play(0);
        Phone.keys(-6);
        Phone.waitScreen(10);
        Phone.keys('5');
        Phone.waitScreen(20);
        Display display = Display.getDisplay(Phone.midlet);
        display.setCurrent(new Form("call"));
        Phone.drain();
        // Showing the canvas again during play goes to the in-game menu with the music stopped.
        display.setCurrent(game);
        Phone.drain();
        Phone.frames(2);
        assertEquals(10, GameScreen.screen);
        assertFalse(GameScreen.musicStarted);
        // The menu's cursor is drawn.
        assertEquals(Phone.pixel(Image.createImage("/23.png"), 2, 2), Phone.pixel(62 + 2, 101 + 2));
        Phone.keys('8', '8', '5');
        Phone.waitScreen(2);
    }

    @Test
    public void heldLeftRepeatsAndATapMovesOnce() {
        Board board = Phone.play(0);
        Piece piece = new Piece((byte) 0, (byte) 0);
        piece.setX(42);
        Phone.setField(board, "activePiece", piece);
        int left = game.getKeyCode(Canvas.LEFT);
        // A key press moves the piece once right away, from 42 to 28.
        Phone.keyDown(left);
        assertEquals(28, piece.getX());
        // Held for ten frames, the move repeats until the wall stops it at x 0.
        Phone.frames(10);
        Phone.keyUp(left);
        assertEquals(0, piece.getX());
        // A tap moves one cell and, once released, does not repeat over the next ten frames.
        Phone.action(Canvas.RIGHT);
        Phone.frames(10);
        assertEquals(14, piece.getX());
        leave();
    }
}
