/*
 * Holds one piece's type, rotation and pixel position, and draws it from a horizontal sprite
 * strip. SHAPES is indexed [rotation][type]. Each entry is a 16-bit mask read from bit 15 down as
 * a 4×4 grid, row by row, the same walk Board uses.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Piece {

    private byte type;
    private byte rotation;
    private int x;
    private int y;
    /**
     * Example: 0x0f00 sets bits 11–8, the whole second row; 0x4444 sets bit 14 of each nibble, a
     * vertical line in column 1.
     */
    static int[][] SHAPES = new int[][]{
        {0xf00, 0xe20, 0x740, 0x6c0, 0xc60, 0x6600, 0xe400},
        {0x4444, 0x644, 0x4460, 0x4620, 0x2640, 0x6600, 0x8C80},
        {0xF00, 0x470, 0x2e0, 0x6c0, 0xc60, 0x6600, 0x4E0},
        {0x4444, 0x2260, 0x622, 0x4620, 0x2640, 0x6600, 0x2620}
    };

    public Piece(byte pieceType, byte rotation) {
        this.type = pieceType;
        this.rotation = rotation;
    }

    public final void setY(int y) {
        this.y = y;
    }

    public final void setX(int x) {
        this.x = x;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final byte getType() {
        return this.type;
    }

    public final int getMask() {
        return SHAPES[this.rotation][this.type];
    }

    /**
     * Lets Board test a rotation before applying it; rotation 3 wraps to 0.
     */
    public final int getNextMask() {
        return SHAPES[(this.rotation + 1) % 4][this.type];
    }

    public final void rotate() {
        ++this.rotation;
        this.rotation = (byte) (this.rotation % 4);
    }

    /**
     * type picks the strip cell starting at pixel type · size.
     */
    public static final void drawBlock(Graphics graphics, Image spriteSheet, int type, int x, int y, int size) {
        GameScreen.drawSprite(graphics, spriteSheet,
                x, y, 0, type * size, 0, size, size);
    }

    public static final void drawPiece(Graphics graphics, Image spriteSheet, Piece piece, int size, int x, int y) {
        int bit = 15;

        for (int row = 0; row < 4; ++row) {
            for (int col = 0; col < 4; ++col) {
                if ((piece.getMask() >> bit & 1) == 1) {
                    drawBlock(graphics, spriteSheet,
                            piece.getType(), x + col * size, y + row * size, size);
                }

                --bit;
            }
        }

    }
}
