import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, with the MIDlet's frame loop stopped so that nothing else moves. */
public class RulesTest {

    static GameState game;
    Board board;
    byte[][] grid;

    @BeforeClass
    public static void start() {
        game = Phone.start();
        // With running false the frame loop ends; the sleep gives a frame already under way time
        // to finish before tests touch the board.
        game.running = false;
        GameScreen.sleep(200);
    }

    @Before
    public void newBoard() {
        board = new Board(72, 12, game.blockImage);
        grid = Phone.grid(board);
        // Score and bonus are static and outlive each Board, so they are reset here.
        GameState.score = 0;
        Board.bonus = 0;
    }

    Piece fall(int type, int rotation, int x, int y) {
        // x and y are pixels; an x of 42 is three cells, which puts the box on grid column 4.
        Piece piece = new Piece((byte) type, (byte) rotation);
        piece.setX(x);
        piece.setY(y);
        Phone.setField(board, "activePiece", piece);
        return piece;
    }

    @Test
    public void movesAndRotationStopAtWallsAndBlocks() {
        Piece piece = fall(0, 0, 42, 0);
        // From x 42, three left moves reach the wall at x 0, and the fourth fails.
        assertTrue(board.moveLeft());
        assertTrue(board.moveLeft());
        assertTrue(board.moveLeft());
        assertFalse(board.moveLeft());
        assertEquals(0, piece.getX());
        grid[2][5] = 8;
        assertFalse(board.moveRight());
        assertEquals(0, piece.getX());
        grid[2][5] = 0;
        assertTrue(board.moveRight());

        // Turned upright, the I takes column 3 of rows 1-4.
        grid[4][3] = 8;
        // A blocked turn fails and leaves the mask as it was.
        assertFalse(board.rotate());
        assertEquals(0xF00, piece.getMask());
        grid[4][3] = 0;
        assertTrue(board.rotate());
        assertEquals(0x4444, piece.getMask());

        // A Z turned once or three times stands upright, still a Z.
        Piece z = fall(4, 0, 42, 0);
        assertTrue(board.rotate());
        assertEquals(0x2640, z.getMask());
        assertTrue(board.rotate());
        assertTrue(board.rotate());
        assertEquals(0x2640, z.getMask());
    }

    @Test
    public void dropGoesByPixelsAndLocksSnappedToTheCellItRunsInto() {
        Piece next = board.getNextPiece();
        Piece piece = fall(0, 0, 42, 0);
        // A normal step moves one pixel and does not lock.
        assertFalse(board.stepDown());
        assertEquals(1, piece.getY());
        board.fastDrop = true;
        // A fast step goes to the next cell boundary, from 1 to 14, not a whole 14 pixels further.
        assertFalse(board.stepDown());
        assertEquals(14, piece.getY());

        // From 270 the next boundary is 280, 20 cells down, where the piece locks with the mask's
        // second row in row 21.
        piece.setY(270);
        assertTrue(board.stepDown());
        assertEquals(280, piece.getY());
        for (int col = 1; col < 13; col++) {
            assertEquals(col >= 4 && col <= 7 ? 1 : 0, grid[21][col]);
        }
        // The spawned next piece starts at x 42, fast drop is cleared, and no score comes without
        // a full row.
        assertSame(next, Phone.active(board));
        assertEquals(42, next.getX());
        assertFalse(board.fastDrop);
        assertEquals(0, GameState.score);
        // The lowest row of the mask is returned: 0xE20 reaches box row 2.
        assertEquals(19, board.lockPiece(fall(1, 0, 0, 14 * 17)));
    }

    @Test
    public void rowsClearedTogetherScoreAndTallyOnlyTheirOwnBonusBlocks() {
        Phone.fillRow(board, 21, 5);
        Phone.fillRow(board, 20, 5);
        Phone.fillRow(board, 17, 5);
        grid[21][1] = 9;
        grid[21][2] = 12;
        grid[20][3] = 10;
        grid[17][4] = 11;
        grid[16][1] = 8;
        board.topRow = 16;
        Piece piece = fall(0, 1, 42, 14 * 18 - 2);
        board.fastDrop = true;
        assertTrue(board.stepDown());
        assertEquals(14 * 18, piece.getY());
        // Rows 20 and 21 are full and leave; row 19 is not, and the rows above come down by two.
        assertEquals(20, GameState.score);
        assertEquals(3 - 3 + 2, Board.bonus);
        // The filler from row 16 and the bonus block from row 17 come down two rows; the 1 in row
        // 21 is the I's cell from row 19.
        assertEquals(8, grid[18][1]);
        assertEquals(11, grid[19][4]);
        assertEquals(1, grid[21][5]);
        // Row 19 had nothing in column 1, so that cell is now empty.
        assertEquals(0, grid[21][1]);
        assertTrue(Board.dirty);
    }

    @Test
    public void aClearUnderRowZeroAndRowsRisingPastTheTopStayInTheGrid() {
        // An upright I locked in rows 0-3 of column 12 completes row 3.
        Phone.fillRow(board, 3, 12);
        // An x of 10 cells puts the I's column on grid column 12, and at y 0 placePiece fills rows
        // 0 to 3.
        fall(0, 1, 10 * board.cellSize, 0);
        board.placePiece();
        assertEquals(10, GameState.score);
        assertEquals(0, grid[0][12]);
        assertEquals(1, grid[3][12]);
        // Three rows rise with the stack at the top, then a blue row leaves from row 0.
        board.addRandomRow();
        board.addRandomRow();
        board.addRandomRow();
        board.addEmptyRow();
        assertEquals(0, grid[0][12]);
    }

    @Test
    public void battleRowsRiseWithOneGapAndBlueRowsLeaveFromTheTop() {
        grid[21][1] = 8;
        board.addRandomRow();
        // The rising row pushes every row up one, so the block from row 21 is now in row 20.
        assertEquals(8, grid[20][1]);
        int gaps = 0;
        for (int col = 1; col < 13; col++) {
            gaps += grid[21][col] == 0 ? 1 : 0;
        }
        assertEquals(1, gaps);
        assertEquals(19, board.topRow);
        grid[19][2] = 8;
        board.addEmptyRow();
        // addEmptyRow takes out the row at topRow, 19, and topRow moves down to 20.
        assertEquals(0, grid[19][2]);
        assertEquals(20, board.topRow);
    }

    @Test
    public void randomRowsUseEveryGapColumnAndEveryBonusBlock() {
        Set<Integer> gaps = new HashSet<>();
        Set<Integer> blocks = new HashSet<>();
        // Over 3000 rows, every gap column from 1 to 12 and every bonus block from 9 to 14 turns
        // up; the other cells are 8.
        for (int i = 0; i < 3000; i++) {
            board.addRandomRow();
            for (int col = 1; col < 13; col++) {
                if (grid[21][col] == 0) {
                    gaps.add(col);
                } else if (grid[21][col] != 8) {
                    blocks.add((int) grid[21][col]);
                }
            }
        }
        assertEquals(Set.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12), gaps);
        assertEquals(Set.of(9, 10, 11, 12, 13, 14), blocks);
    }

    @Test
    public void aSpawnThatDoesNotFitEndsTheGameAndEmptiesTheBoard() {
        // These cells lie where the new piece appears, so the spawn does not fit.
        grid[2][5] = 8;
        grid[3][6] = 8;
        board.spawnPiece();
        assertTrue(board.gameOver);
        // The grid is read again, so the checks hold even if the game over gave the board a new
        // array.
        grid = Phone.grid(board);
        assertEquals(0, grid[2][5]);
        assertEquals(0, grid[3][6]);
        assertEquals(1, grid[22][5]);
    }

    @Test
    public void keyLatchCountsATapOnceAndAHeldKeyEveryFrame() {
        // A tap released before the frame reads it still counts once.
        game.keyPressed('0');
        game.keyReleased('0');
        assertEquals('0', GameScreen.consumeKey());
        assertEquals(0, GameScreen.consumeKey());

        game.keyPressed('0');
        // While '0' is held, pressing '1' does not replace it, and each read returns '0' again.
        game.keyPressed('1');
        assertEquals('0', GameScreen.consumeKey());
        assertEquals('0', GameScreen.consumeKey());
        // Releasing the other key leaves '0' latched; releasing '0' itself clears it.
        game.keyReleased('1');
        assertEquals('0', GameScreen.consumeKey());
        game.keyReleased('0');
        assertEquals(0, GameScreen.consumeKey());
    }

    @Test
    public void rankingIsSeededThenTakesAScoreAtItsRankOnly() throws Exception {
        // The first check seeds ten entries, and a score of 0 does not beat them.
        GameState.checkNewRecord();
        assertFalse(GameState.isNewRecord);
        RecordStore store = RecordStore.openRecordStore("aaaaaa", false);
        assertEquals(10, store.getNumRecords());
        store.closeRecordStore();
        assertEquals("1ST000000", Phone.record("aaaaaa", 1));
        assertEquals("9TH000000", Phone.record("aaaaaa", 10));

        int[] scores = {500, 100, 300};
        String[] names = {"AAA", "CCC", "BBB"};
        for (int i = 0; i < 3; i++) {
            GameState.score = scores[i];
            game.saveRecord(names[i]);
        }
        GameState.score = 200;
        GameState.checkNewRecord();
        assertTrue(GameState.isNewRecord);
        // 200 ranks third, so the entries below it move down and the last seeded one drops off;
        // record 10 now holds "6TH000000".
        game.saveRecord("DDD");
        assertEquals("AAA000500", Phone.record("aaaaaa", 1));
        assertEquals("BBB000300", Phone.record("aaaaaa", 2));
        assertEquals("DDD000200", Phone.record("aaaaaa", 3));
        assertEquals("CCC000100", Phone.record("aaaaaa", 4));
        assertEquals("1ST000000", Phone.record("aaaaaa", 5));
        assertEquals("6TH000000", Phone.record("aaaaaa", 10));

        GameState.score = 0;
        // A score of 0 only ties the seeded zeros, so the ranking stays as it was.
        game.saveRecord("EEE");
        assertEquals("6TH000000", Phone.record("aaaaaa", 10));
        assertEquals("CCC000100", Phone.record("aaaaaa", 4));
    }

    @Test
    public void musicSettingIsStoredAndReadBack() throws Exception {
        RecordStore.deleteRecordStore("MusicType");
        GameScreen.musicOn = false;
        // With no store, loading turns the music on and writes "Y".
        GameScreen.loadMusicSetting();
        assertTrue(GameScreen.musicOn);
        assertEquals("Y", Phone.record("MusicType", 1));
        GameScreen.musicOn = false;
        // Off is saved as "N" and read back over a musicOn of true.
        GameScreen.saveMusicSetting();
        GameScreen.musicOn = true;
        GameScreen.loadMusicSetting();
        assertFalse(GameScreen.musicOn);
    }
}
