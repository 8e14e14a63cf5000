/**
 * The current stage: 0 before play starts, 1 to 5 in classic play as Board.drawHud sets it from
 * the score, 5 throughout battle mode.
 */
public final class Level {

    /**
     * Static, so one stage value is shared across the whole MIDlet and outlives each Board.
     */
    static int stage = 0;
}
