/*
 * Keeps a falling-block playfield as a byte grid, moves the active piece in pixel steps, locks it,
 * clears full rows and draws the board and the HUD. The grid has 23 rows and 14 columns. Columns 0
 * and 13 and row 22 hold 1 as walls and floor, so rows 0–21 and columns 1–12 form the play area.
 * In that area 0 is empty, 1–7 are piece blocks (type + 1), 8 is garbage and 9–14 are bonus
 * blocks. Pieces keep pixel coordinates relative to originX/originY, and dividing by cellSize
 * turns them into cells. stepDown drives the fall through moveDown and, on landing, placePiece,
 * which calls lockPiece, then clearFullRows, then spawnPiece.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Board {

    /**
     * Set when a freshly spawned piece cannot be placed; the grid is reset at that same moment.
     */
    boolean gameOver = false;
    /**
     * Set once the score passes 999999, the largest value the six-digit HUD counter can show.
     */
    boolean scoreCapped = false;
    /**
     * Indexed [row][column]. A grid column is the piece's cell column plus one, because column 0
     * is the left wall.
     */
    private byte[][] grid;
    public int originX;
    public int originY;
    private int boardWidth;
    private int boardHeight;
    /**
     * Pixel side of one cell, taken from the block image's height. Every conversion between pixels
     * and cells divides or multiplies by it.
     */
    public int cellSize;
    private Piece nextPiece = new Piece((byte) GameScreen.randomRange(0, 7), (byte) 0);
    private Piece activePiece;
    /**
     * Pixels the piece falls per stepDown when fastDrop is off.
     */
    private int moveStep = 1;
    /**
     * Static frame counters shared with the drawing code: animFrame parity picks the bottom-bar
     * frame and effectFrame % 3 picks the clear-effect frame.
     */
    static byte animFrame = 0;
    /**
     * Set to true whenever a row is cleared; nothing in this class sets it back.
     */
    static boolean dirty = false;
    static byte effectFrame = 0;
    /**
     * Index of the most recently cleared row, which drawClearEffect uses to place its animation.
     */
    byte clearedRow;
    /**
     * Smallest row index assumed to hold blocks. clearFullRows shifts rows only from the cleared
     * row up to here, so rows above it are treated as empty.
     */
    int topRow = 1;
    public boolean fastDrop = false;
    /**
     * Running bonus tally from cleared bonus blocks. It is static, so reset() does not clear it.
     */
    static int bonus=0;


    public Board() {
    }

    /**
     * The cell size is the image height, and the board is 12 by 22 cells; a 14-pixel image gives
     * 168 by 308 pixels. reset must run before spawnPiece because canPlace reads the grid. The
     * first preview piece came from the field initializer.
     */
    public Board(int originX, int originY, Image img) {
        this.originX = originX;
        this.originY = originY;
        int height = img.getHeight();
        this.boardWidth = height * 12;
        this.boardHeight = height * 22;
        this.cellSize = height;
        this.reset();
        this.spawnPiece();
    }

    public final void spawnPiece() {
        // The previewed piece becomes active and getNextPiece returns the new preview. The active
        // piece starts at column 3 with y 0.
        this.activePiece = this.nextPiece;
        this.activePiece.setX(this.cellSize * 3);
        this.nextPiece = new Piece((byte) GameScreen.randomRange(0, 7), (byte) 0);
        this.nextPiece.setX(0);
        // If the new piece already overlaps blocks, the game is flagged over and the grid is
        // wiped, so the piece stays active on an empty grid.
        if (!this.canPlace(this.activePiece.getX(), this.activePiece.getY(),
                this.activePiece.getMask())) {
            this.gameOver = true;
            this.reset();
        }

        this.fastDrop = false;
    }

    /**
     * Moves by whole cells, so x stays a multiple of cellSize. On a blocked target it returns
     * false and leaves the piece unchanged.
     */
    public final boolean moveLeft() {
        if (this.canPlace(this.activePiece.getX() - this.cellSize, this.activePiece.getY(),
                this.activePiece.getMask())) {
            this.activePiece.setX(this.activePiece.getX() - this.cellSize);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same as moveLeft, but toward the right wall in grid column 13.
     */
    public final boolean moveRight() {
        if (this.canPlace(this.activePiece.getX() + this.cellSize, this.activePiece.getY(),
                this.activePiece.getMask())) {
            this.activePiece.setX(this.activePiece.getX() + this.cellSize);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tests the next rotation's mask at the current position and rotates only if it fits. No
     * sideways adjustment is tried.
     */
    public final boolean rotate() {
        if (this.canPlace(this.activePiece.getX(), this.activePiece.getY(),
                this.activePiece.getNextMask())) {
            this.activePiece.rotate();
            return true;
        } else {
            return false;
        }
    }

    /**
     * The return value is the opposite of the move methods: true means the piece landed, false
     * means it moved. On landing, y is rounded down to a row boundary. With cellSize 14, y 30 and
     * step 5, y becomes 35 / 14 * 14 = 28, so lockPiece writes from row 2.
     */
    public final boolean moveDown(int step) {
        if (this.canPlace(this.activePiece.getX(), this.activePiece.getY()
                + step, this.activePiece.getMask())) {
            this.activePiece.setY(this.activePiece.getY() + step);
            return false;
        } else {
            // snap to the top of the cell the piece ran into
            int snappedY = ((this.activePiece.getY() + step)
                    / this.cellSize) * this.cellSize;
            this.activePiece.setY(snappedY);

            return true;
        }
    }

    /**
     * Reads the 16 mask bits from bit 15 (top-left), four per row. The tested row is one below y /
     * cellSize, so a piece between two rows is checked against the lower row it overlaps. Example:
     * mask 0x0f00 sets bits 11–8 (dy 1, dx 0–3); at x = 3 cells and y = 0 it checks grid row 2,
     * columns 4–7. The mask bit is tested before the grid, so empty mask cells never index the
     * array.
     */
    public final boolean canPlace(int x, int y, int mask) {
        int col = x / this.cellSize;
        int row = y / this.cellSize;
        ++row;
        int bit = 15;

        for (int dy = 0; dy < 4; ++dy) {
            for (int dx = 0; dx < 4; ++dx) {
                if ((mask >> bit & 1) == 1 && this.grid[row + dy][col
                        + dx + 1] > 0) {
                    return false;
                }

                --bit;
            }
        }

        return true;
    }

    /**
     * Uses y / cellSize without canPlace's extra row, because moveDown has already snapped y. It
     * writes type + 1 into each covered cell. It returns the row of the last block written, which
     * is the lowest row the piece fills because rows are walked top-down. It returns 0 if the
     * piece sits wholly in row 0.
     */
    public final int lockPiece(Piece piece) {
        int bit = 15;
        int lastRow = 0;
        int col = piece.getX() / this.cellSize;
        int row = piece.getY() / this.cellSize;

        for (int dy = 0; dy < 4; ++dy) {
            for (int dx = 0; dx < 4; ++dx) {
                if ((piece.getMask() >> bit & 1) == 1) {
                    this.grid[row + dy][col + dx
                            + 1] = (byte) (piece.getType() + 1);
                    lastRow = row + dy;
                }

                --bit;
            }
        }

        return lastRow;
    }

    /**
     * Drawn at the unsnapped pixel position, so the fall looks smooth between rows.
     */
    public final void drawPiece(Graphics g, Image img) {
        Piece.drawPiece(g, img, this.activePiece, this.cellSize,
                this.originX + this.activePiece.getX(),
                this.originY + this.activePiece.getY());
    }

    /**
     * Walls and floor are skipped. Grid column j is drawn at originX + (j − 1) · cellSize, and a
     * cell value v uses sprite v − 1, so garbage 8 uses sprite 7.
     */
    public final void drawBoard(Graphics g, Image img) {
        for (int i = 0; i < 22; ++i) {
            for (int j = 1; j < 13; ++j) {
                if (grid[i][j] > 0) {
                    Piece.drawBlock(g, img, grid[i][j]- 1,
                            originX + j * cellSize - cellSize, originY
                            + i * cellSize, cellSize);
                }
            }
        }

    }

    /**
     * Even animFrame shows the left 63 pixels of img in the fixed clip. Odd animFrame shifts the
     * image 63 pixels left to show the next 63.
     */
    public final void drawBottomBar(Graphics g, Image img) {
        g.setClip(0, 258, 63, 62);
        g.drawImage(img, 0 - animFrame % 2 * 63, 258, 0);
    }

    public final void drawClearEffect(Graphics g, Image img) {
        // Draws ten 30-pixel-wide clips, 15 pixels apart, starting at x 72.
        for (int i = 0; i < 10; ++i) {
            g.setClip(72 + i * 15, (clearedRow + 1) * 14, 30, 15);
            // effectFrame % 3 picks one of three 15-pixel frames, drawn at y (clearedRow + 1) * 14.
            g.drawImage(img, 72 + i * 15 - effectFrame % 3 * 15,
                    (clearedRow + 1) * 14, 0);
        }

    }

    /**
     * Empties columns 1–12 of row topRow without shifting other rows, then moves topRow one row
     * down, capped at 21.
     */
    public final void addEmptyRow() {
        for (int col = 1; col < 13; ++col) {
            this.grid[this.topRow][col] = 0;
        }

        this.topRow++;
        if (this.topRow >= 21) {
            this.topRow = 21;
        }

    }

    /**
     * Raises the whole stack by one row: rows 1–21 are copied into rows 0–20, so the old contents
     * of row 0 are lost. Row 21 is then refilled.
     */
    public final void addRandomRow() {
        for (int i = 1; i < 22; ++i) {
            for (int j = 1; j < 13; ++j) {
                this.grid[i - 1][j] = this.grid[i][j];
            }
        }
        this.topRow--;
        // The stack top stays at row 0 when row 0 is dropped.
        if (this.topRow < 0) {
            this.topRow = 0;
        }

        // The gap column bonusCol is any column from 1 to 12.
        int bonusCol = GameScreen.randomRange(1, 13);
        // randomRange(9, 15) yields a bonus block from 9 to 14.
        int bonusBlock = GameScreen.randomRange(9, 15);
        // count runs from 0 to 9, so count % 3 == 0 holds for 0, 3, 6 and 9, four chances in ten
        // of placing a bonus block.
        int count = GameScreen.randomRange(0, 10);
        // If special equals bonusCol, the gap wins and no bonus block is placed. Example: bonusCol
        // 4, count 6, special 9 and bonusBlock 11 give row 21 a 0 in column 4, 11 in column 9 and
        // 8 elsewhere.
        int special = GameScreen.randomRange(1, 13);
        
        for (int i = 1; i < 13; ++i) {
            if (i == bonusCol) {
                this.grid[21][i] = 0;
            } else {
                if (count % 3 == 0) {
                    if (i == special) {
                        this.grid[21][special] = (byte) bonusBlock;
                    } else {
                        this.grid[21][i] = 8;
                    }
                } else {
                    this.grid[21][i] = 8;
                }

            }
        }
    }

    /**
     * Builds a zeroed grid, then puts value 1 in columns 0 and 13 of all 23 rows. The same loop
     * index also fills floor row 22 across columns 0–13, since row < 14 covers every column.
     * topRow restarts at 20. Score and bonus are left alone.
     */
    public final void reset() {
        this.grid = new byte[23][14];
        this.topRow = 20;

        for (int row = 0; row < 23; ++row) {
            this.grid[row][0] = 1;
            this.grid[row][13] = 1;
            if (row < 14) {
                this.grid[22][row] = 1;
            }
        }

        this.fastDrop = false;
        System.gc();
    }

    /**
     * Returns true when the piece landed and a new one was spawned. Fast drop moves cellSize − 1
     * pixels, less than one cell, so y / cellSize grows by at most one per step and canPlace sees
     * every row. With cellSize 14, y goes 0, 13, 26, 39.
     */
    public final boolean stepDown() {
        int move = this.moveStep;
        if (this.fastDrop) {
            move = this.cellSize - 1;
        }

        if (this.moveDown(move)) {
            this.placePiece();
            return true;
        } else {
            return false;
        }
    }

    public final Piece getNextPiece() {
        return this.nextPiece;
    }

    public final void placePiece() {
        // top is the row of the piece's y. It can lie one row above the first block when the
        // mask's top row is empty, which only widens the span checked for clearing.
        int top = this.activePiece.getY() / this.cellSize;
        if (top < this.topRow) {
            this.topRow = top;
        }

        // Clearing is skipped when bottom is 0. spawnPiece runs last, so the new piece is tested
        // against the grid after clearing.
        int bottom = this.lockPiece(this.activePiece);
        if (bottom > 0) {
            this.clearFullRows(top, bottom);
        }

        this.spawnPiece();
    }

    /**
     * Scans upward from bottom for bottom − top + 1 checks. A full row is removed by copying rows
     * down from topRow, and row is not decremented, so the row that dropped into place is checked
     * next. Example: rows 18 and 19 full, top 18, bottom 19. The first check clears 19 and old row
     * 18 moves into it. The second check clears 19 again, and the loop ends with score up 20.
     */
    public final void clearFullRows(int top, int bottom) {
        int row = bottom;
        int checked = 0;

        while (checked <= bottom - top) {
            boolean full = true;

            for (int col = 1; col < 13; ++col) {
                if (this.grid[row][col] == 0) {
                    full = false;
                    break;
                }
            }
            if (full) {
                this.clearedRow = (byte) row;

                // tally the bonus blocks of the cleared row
                for (int i = 0; i < 12; i++) {
                    if(grid[row][i+1]==9){
                        bonus+=3;
                    }
                    if(grid[row][i+1]==10){
                        bonus+=2;
                    }
                    if(grid[row][i+1]==11){
                        bonus+=1;
                    }
                    if(grid[row][i+1]==12){
                        bonus-=3;
                    }
                    if(grid[row][i+1]==13){
                        bonus-=2;
                    }
                    if(grid[row][i+1]==14){
                        bonus-=1;
                    }
                }

                int shiftRow = row;
                // shift everything above down by one; row 0, the top of the grid, takes an empty row
                while (shiftRow >= this.topRow) {
                    for (int i = 0; i < 12; i++) {
                        this.grid[shiftRow][i+1] = shiftRow > 0 ? this.grid[shiftRow - 1][i+1] : 0;
                    }
                    --shiftRow;
                }

                // Each cleared row adds 10 and lowers the stack top by one row.
                GameState.score +=10;
                dirty = true;
                this.topRow++;

                if (GameState.score > 999999) {
                    scoreCapped = true;
                }

            } else {
                --row;
            }

            ++checked;
        }

    }

    public final void drawHud(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(0, 0, 0);
        // drawImage only paints inside the last clip, so each icon gets an 11×10 clip and the
        // image offset picks which slice of iconImage shows. The full-screen clip is restored
        // afterwards for the text and digits.
        g.setClip(0, 0, 240, 320);

        // Battle mode and the other mode show different slices at y 15; the slices at y 75 and y
        // 135 are the same in both modes.
        if (GameState.battleMode ) {
            g.setClip(25, 15, 11, 10);
            g.drawImage(GameState.iconImage, 25, 15, 0);
            g.setClip(41, 15, 11, 10);
            g.drawImage(GameState.iconImage, 30, 15, 0);
        } else {
            g.setClip(25, 15, 11, 10);
            g.drawImage(GameState.iconImage, -41, 15, 0);
            g.setClip(41, 15, 11, 10);
            g.drawImage(GameState.iconImage, -36, 15, 0);
        }
        g.setClip(25, 75, 11, 10);
        g.drawImage(GameState.iconImage, 3, 75, 0);
        g.setClip(41, 75, 11, 10);
        g.drawImage(GameState.iconImage, 8, 75, 0);
        g.setClip(25, 135, 11, 10);
        g.drawImage(GameState.iconImage, -19, 135, 0);
        g.setClip(41, 135, 11, 10);
        g.drawImage(GameState.iconImage, -14, 135, 0);
        g.setClip(0, 0, 240, 320);


        String s = String.valueOf(GameState.score);
        int len = s.length();
        // Zero-pads to six digits, so 1234 becomes "001234". Each digit picks an 8-pixel cell from
        // numberFont.
        for (int i = 0; i < 6 - len; i++) {
            s = "0" + s;
        }
        // With more than six digits the padding loop adds nothing and only the first six digits
        // are drawn.
        for (int i = 0; i < 6; i++) {
            g.setClip(5 + i * 8 + 5, 155, 8, 9);
            g.drawImage(GameState.numberFont, 5 + i * 8 + 5
                    - Integer.parseInt(s.substring(i, i + 1)) * 8, 155, 0);
        }


        // The second counter shows score / 10 at y 96, zero-padded the same way; a score of 1230
        // shows as 000123.
        s = String.valueOf(GameState.score  / 10);
        len = s.length();
        for (int i = 0; i < 6 - len; i++) {
            s = "0" + s;
        }
        for (int i = 0; i < 6; i++) {
            g.setClip(10 + i * 8, 96, 8, 9);
            g.drawImage(GameState.numberFont, 5 + i * 8 + 5
                    - Integer.parseInt(s.substring(i, i + 1)) * 8, 96, 0);
        }



        if( GameState.battleMode){
            g.setClip(0, 0, 240, 320);
            g.setColor(0, 0, 0);
            // Drawing the HUD also sets tickPeriod by score band. Bands without an assignment keep
            // the last delay, so the delay changes only when the HUD is drawn.
            if (GameState.score >= 0 && GameState.score < 1500) {
             g.drawString("学徒",21, 38, 0);
            }  else if (GameState.score >= 1500 && GameState.score < 3000) {
                GameState.tickPeriod = 900;
              g.drawString("雇佣工",15, 38, 0);
            } else if (GameState.score >= 3000 && GameState.score < 7000) {
                GameState.tickPeriod = 800;
              g.drawString("泥土工", 15, 38, 0);

            } else if (GameState.score >= 7000 && GameState.score < 11000) {
             g.drawString("砌墙工", 15, 38, 0);
            } else if (GameState.score >= 11000 && GameState.score < 14000) {
                GameState.tickPeriod = 700;
                g.drawString("队长", 21, 38, 0);

            } else if (GameState.score >= 14000 && GameState.score < 17000) {
             g.drawString("师傅",21, 38, 0);

            } else if (GameState.score >= 17000 && GameState.score < 21000) {
                GameState.tickPeriod = 600;
             g.drawString("工头",21, 38, 0);
            } else if (GameState.score >= 21000 && GameState.score < 25000) {
             g.drawString("制图师", 15, 38, 0);
            } else if (GameState.score >= 25000 && GameState.score < 31000) {
                GameState.tickPeriod = 500;
             g.drawString("见习师",15, 38, 0);
            } else if (GameState.score >= 31000 && GameState.score < 35000) {
                g.drawString("助理师", 15, 38, 0);
            } else if (GameState.score >= 35000 && GameState.score < 41000) {
                GameState.tickPeriod = 400;
             g.drawString("工程师", 15, 38, 0);
            } else if (GameState.score >= 41000 && GameState.score < 55000) {
                GameState.tickPeriod = 300;
             g.drawString("艺术家",15, 38, 0);
            } else if (GameState.score >= 55000 && GameState.score < 62000) {
             g.drawString("设计师", 15, 38, 0);
            } else if (GameState.score >= 62000 && GameState.score < 72000) {
                GameState.tickPeriod = 200;
             g.drawString("高级师", 15, 38, 0);
            } else if (GameState.score >= 72000 && GameState.score < 82000) {
             g.drawString("名誉师", 15, 38, 0);
            } else if (GameState.score >= 82000 && GameState.score < 92000) {
                GameState.tickPeriod = 100;
             g.drawString("总监", 21, 38, 0);
            } else if (GameState.score >= 92000 && GameState.score < 100000) {
             g.drawString("神匠", 21, 38, 0);
            } else if (GameState.score >= 100000 && GameState.score < 150000) {
             g.drawString("天工", 21, 38, 0);
            } else if (GameState.score>= 150000) {
                GameState.tickPeriod = 50;
                g.drawString("神工", 21, 38, 0);
            }
        } else{
            g.setClip(0, 0, 240, 320);
            g.setColor(0, 0, 0);
            // Outside battle mode the score band sets Level.stage to 1–5, which playMusic reads to
            // pick the screen-20 track. A negative score matches no band, draws no label and
            // leaves the stage as it was.
            if (GameState.score >= 0 && GameState.score < 11000) {
             Level.stage=1;
                g.drawString("第1关", 15, 38, 0);
            } else if (GameState.score >= 11000 && GameState.score < 25000) {
             Level.stage=2;
                g.drawString("第2关", 15, 38, 0);
            } else if (GameState.score >= 25000 && GameState.score < 55000) {
             Level.stage=3;
                g.drawString("第3关", 15, 38, 0);
            } else if (GameState.score >= 55000 && GameState.score < 92000) {
             Level.stage=4;
                g.drawString("第4关", 15, 38, 0);
            }else if (GameState.score>=92000) {
             Level.stage=5;
			g.drawString("第5关", 15, 38, 0);

		    }
        }
    }
}
