/*
 * Base full-screen canvas that runs its own repaint loop, switches between numbered screens with
 * optional threaded transitions, reduces key events to one input value per frame and plays looping
 * MIDI background music. The constructor starts the loop thread, and each frame flush forces
 * paint. paint either reads input with consumeKey and calls renderScreen, or, during a transition,
 * calls render only for overlayed transitions. Subclasses supply the screen hooks, the two render
 * methods and onKey. Screen, key and music state are static, so every instance shares them. The
 * music switch is kept as one record, "Y" or "N", in the RecordStore "MusicType".
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public abstract class GameScreen extends FullCanvas implements Runnable {

    /**
     * Translated key codes; 0 means no key.
     */
    public static int pressedKey;
    public static int releasedKey;
    /**
     * While true, further presses are ignored until the same key is released, so only one key is
     * tracked at a time.
     */
    public static boolean keyHeld = false;
    public static Random random = new Random();
    boolean running = true;
    long frameStart;
    long lastSecond;
    /**
     * Counts frames since lastSecond and goes back to 0 once a second has passed.
     */
    int framesThisSecond;

    /**
     * serviceRepaints makes paint finish before returning, so the run loop paces real drawing, not
     * queued requests.
     */
    public final void flush() {
        repaint();
        serviceRepaints();
    }

    /**
     * If the back buffer cannot be created it stays null. The frame thread starts before screen 0
     * is set without a transition.
     */
    public GameScreen() {
        try {
            backBuffer = Image.createImage(240, 320);
        } catch (Exception e) {
        }
        new Thread(this).start();
        setScreen((byte) 0, INSTANT);
    }
    public abstract void onScreenShow(byte screenId);

    public abstract void onScreenHide(byte screenId);

    /**
     * Current player. musicStarted is true from a successful start until stopMusic, and
     * musicRetried limits the error retry to one.
     */
    private static Player mMusic = null; //背景音乐
    public static boolean musicOn = true; //音乐开关
    static boolean musicStarted;
    private static boolean musicRetried;

    public abstract void render(Graphics g);

    /**
     * When true, screen 20 always plays /6.mid whatever the stage.
     */
    static boolean finalStage = false;

    public abstract void renderScreen(Graphics g, byte screenId);

    public static byte screen; //屏幕
    private static byte nextScreen; //下一屏
    public static Image backBuffer;
    /**
     * Bitwise OR of FADE_OUT, FADE_IN and OVERLAYED; INSTANT, 0, means no transition.
     */
    public static byte pendingFlags;
    public static final byte INSTANT = 0;
    public static final byte FADE_OUT = 1;
    public static final byte FADE_IN = 2;
    public static final byte OVERLAYED = 4;
    /**
     * True while the transition thread runs. paint then skips renderScreen and input, so keys stay
     * pending until it ends.
     */
    public static boolean transitioning = false;
    public static int frameCount;

    /**
     * With INSTANT the screen changes at once and no hooks run. Other flags hand nextScreen to the
     * transition thread, and screen then changes only if FADE_IN is set.
     */
    public final void setScreen(byte screenId, int transitionFlags) {
        pendingFlags = (byte) transitionFlags;
        nextScreen = screenId;
        if (pendingFlags == INSTANT) {
            screen = screenId;
            return;
        }

        transitioning = true;
        startTransition();
    }

    private void startTransition() {
        new Thread() {
            // Calls onScreenHide for the old screen if FADE_OUT is set. With FADE_IN it calls
            // onScreenShow, switches screen and, if music is on, rereads the stored setting before
            // playMusic. A stored "N" therefore turns music off here. The switch must come before
            // playMusic because the track is chosen from screen.
            public final void run() {
                if ((pendingFlags & FADE_OUT) == FADE_OUT) {
                    GameScreen.this.onScreenHide(screen);
                }
                if ((pendingFlags & FADE_IN) == FADE_IN) {
                    GameScreen.this.onScreenShow(getNextScreen());
                    screen = getNextScreen();
                    if (musicOn) {//开启音乐
                        loadMusicSetting();
                        playMusic();
                        saveMusicSetting();
                    }
                }
                collectGarbage();
                // Holds the transition state for 500 ms after the hooks before normal painting
                // resumes.
                GameScreen.sleep(500L);
                transitioning = false;
            }
        }.start();
    }

    /**
     * After each flush it waits, yielding, until 55 ms have passed since the frame began, so
     * frames run at about 18 per second at most. A frame that already took longer gets no extra
     * wait.
     */
    public final void run() {
        while (running) {
            frameStart = System.currentTimeMillis();
            ++frameCount;
            flush();
            while (System.currentTimeMillis() - frameStart < 55) {
                Thread.yield();
            }
            // lastSecond starts at 0, so the first frame resets the counter.
            if (System.currentTimeMillis() - lastSecond >= 1000) {
                framesThisSecond = 0;
                lastSecond = System.currentTimeMillis();
            } else {
                ++framesThisSecond;
            }
        }

    }

    public final void paint(Graphics graphics) {
        if (transitioning) {
            if ((pendingFlags & OVERLAYED) == OVERLAYED) {
                this.render(graphics);
            }
        } else {
            // Input is consumed once per painted frame, and subclasses read it through
            // getLastInput.
            lastInput = consumeKey();
            this.renderScreen(graphics, screen);
        }
    }

    public abstract void onKey(int screenId, int action, int keyCode);

    /**
     * Action 0 reports a press to onKey. keyLatched marks a press no frame has seen yet, so
     * consumeKey can still deliver a quick tap.
     */
    public final void keyPressed(int keyCode) {
        if (!keyHeld) {
            pressedKey = this.translateKey(keyCode);
            this.onKey(screen, 0, pressedKey);
            keyHeld = true;
            releasedKey = 0;
            keyLatched = true;
        }
    }
    private static boolean keyLatched = false;

    /**
     * Action 1 reports every release to onKey. Only releasing the held key frees keyHeld; any
     * other release is forgotten.
     */
    public final void keyReleased(int keyCode) {
        releasedKey = this.translateKey(keyCode);
        this.onKey(screen, 1, releasedKey);
        if (releasedKey == pressedKey) {
            keyHeld = false;
        } else {
            releasedKey = 0;
        }

    }
    private static int lastInput;

    public static final int getLastInput() {
        return lastInput;
    }

    /**
     * While no release is pending it returns pressedKey every frame, so a held key repeats. A
     * press and release of the same key before any frame returns that key once. The next call
     * finds the latch cleared, zeroes both fields and returns 0.
     */
    public static final int consumeKey() {
        if (releasedKey == 0) {
            keyLatched = false;
            return pressedKey;
        }

        if (pressedKey == releasedKey && keyLatched) {
            keyLatched = false;
            return pressedKey;
        }
        pressedKey = 0;
        releasedKey = 0;
        return 0;
    }

    /**
     * Codes -7 and -6, the digits, '#' and '*' pass through unchanged. Every other code becomes
     * getGameAction's value, so callers get either a raw code or a game action.
     */
    private int translateKey(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            case '#':
            case '*':
                return keyCode;
            default:
                return this.getGameAction(keyCode);
        }
    }

    /**
     * Leaves the graphics color set to color.
     */
    public static final void clearScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    public static final void collectGarbage() {
        System.gc();
        Thread.yield();
    }

    public static final void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }

    }

    /**
     * Returns a value from start to end − 1: nextInt() % n lies between −(n − 1) and n − 1, and
     * abs maps that to 0…n − 1. randomRange(0, 7) gives 0–6. Equal bounds divide by zero and throw
     * ArithmeticException.
     */
    public static final int randomRange(int start, int end) {
        return Math.abs(random.nextInt() % (end - start)) + start;
    }

    /**
     * Draws the text four times in outlineColor, one pixel left, right, up and down, then once in
     * color on top, leaving color set.
     */
    public static final void drawOutlinedString(Graphics g, String s, int x, int y, int anchor, int color, int outlineColor) {
        g.setColor(outlineColor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Anchor bit 8 moves x left by the full width and bit 2 by half. Bit 32 moves y up by the full
     * height and bit 1 by half. The clip then limits drawing to the destination rectangle, and the
     * image is shifted by srcX and srcY so only that source region shows. Example: srcX = 2·size
     * shows the third cell of a strip.
     */
    public static final void drawSprite(Graphics graphics, Image img, int x, int y, int anchor, int srcX, int srcY, int width, int height) {
        if ((anchor & 8) != 0) {
            x -= width;
        } else if ((anchor & 2) != 0) {
            x -= width >> 1;
        }

        if ((anchor & 32) != 0) {
            y -= height;
        } else if ((anchor & 1) != 0) {
            y -= height >> 1;
        }

        graphics.setClip(x, y, width, height);
        graphics.drawImage(img, x - srcX, y - srcY, 0);
    }

    protected final void hideNotify() {
        super.hideNotify();
    }

    /**
     * Only on screen 20: the music stops and screen 10 is shown directly through onScreenShow,
     * with no transition thread. Other screens need nothing on returning to the foreground.
     */
    protected final void showNotify() {
        if (screen == 20) {
            stopMusic();
            onScreenShow((byte) 10);
            screen = 10;
        }
    }

    /**
     * An empty store gets a "Y" record and music on; otherwise record 1 decides. Any RecordStore
     * error is ignored and leaves musicOn unchanged.
     */
    public static final void loadMusicSetting() {
        try {
            RecordStore store = RecordStore.openRecordStore("MusicType", true);
            if (store.getNumRecords() == 0) {
                byte[] bytes = "Y".getBytes();
                store.addRecord(bytes, 0, bytes.length);
                musicOn = true;
            } else {
                byte[] record = store.getRecord(1);
                if (new String(record).equals("Y")) {
                    musicOn = true;
                } else {
                    musicOn = false;
                }
            }

            store.closeRecordStore();
            System.gc();
        } catch (Exception e) {
        }

    }

    /**
     * setRecord needs record 1 to exist. loadMusicSetting creates it, and startTransition calls
     * load before save.
     */
    public static final void saveMusicSetting() {
        try {
            RecordStore store = RecordStore.openRecordStore("MusicType", true);
            String value;
            if (musicOn) {
                value = "Y";
            } else {
                value = "N";
            }

            byte[] bytes = value.getBytes();
            store.setRecord(1, bytes, 0, bytes.length);
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("update music error: " + e.toString());
        }

    }

    public static final void playMusic() {
        InputStream in = null;
        Object resourceOwner = new Object();
        try {
            // Does nothing while a player is running, so a new screen gets its own track only
            // after stopMusic.
            if (musicOn && !musicStarted) {
                // Screens 2 and 8 use /0.mid, 12 uses /7.mid and 20 chooses by stage; any other
                // screen returns without playing.
                if (screen != 2 && screen != 8) {
                    if (screen == 12) {
                        in = resourceOwner.getClass().getResourceAsStream("/7.mid");
                    } else {
                        if (screen != 20) {
                            return;
                        }
                        if (!finalStage) {
                            // Level.stage 0 to 5 maps to /1.mid to /6.mid.
                            if (Level.stage == 0) {
                                in = resourceOwner.getClass().getResourceAsStream("/1.mid");
                            } else if (Level.stage == 1) {
                                in = resourceOwner.getClass().getResourceAsStream("/2.mid");
                            } else if (Level.stage == 2) {
                                in = resourceOwner.getClass().getResourceAsStream("/3.mid");
                            } else if (Level.stage == 3) {
                                in = resourceOwner.getClass().getResourceAsStream("/4.mid");
                            } else if (Level.stage == 4) {
                                in = resourceOwner.getClass().getResourceAsStream("/5.mid");
                            } else if (Level.stage == 5) {
                                System.out.println("wwwwwwwwwwwwwwww");
                                in = resourceOwner.getClass().getResourceAsStream("/6.mid");
                            }
                        } else {
                            System.out.println("wwwwwwwwwwwwwwww");
                            in = resourceOwner.getClass().getResourceAsStream("/6.mid");
                        }


                    }
                } else {
                    in = resourceOwner.getClass().getResourceAsStream("/0.mid");
                }
                // The player loops without end (-1) and is prefetched before its volume is set to
                // 30 on the 0–100 scale.
                mMusic = Manager.createPlayer(in, "audio/midi");
                mMusic.setLoopCount(-1);
                mMusic.prefetch();

                ((VolumeControl) mMusic.getControl("VolumeControl")).setLevel(30);
                mMusic.start();
                musicStarted = true;

            }
        } catch (Exception e) {
            System.out.println("Open mid Err " + e);
            try {
                // stopMusic closes only a started player, so a player that failed before it
                // started, and the track's stream, are closed here.
                if (mMusic != null) {
                    mMusic.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception closeError) {
            }
            // Only this exact exception text triggers a stop and one fresh attempt. Any other
            // failure, or a second one, leaves the music off.
            if (!musicRetried && e.toString().equals("javax.microedition.media.MediaException: -18")) {
                musicRetried = true;
                stopMusic();
                playMusic();
                musicRetried = false;
            }
        }
    }

    /**
     * Acts only after a successful start. Clearing musicStarted lets playMusic start a new track.
     */
    public static final void stopMusic() {
        try {
            if (musicStarted) {
                mMusic.realize();
                mMusic.close();
                musicStarted = false;
            }
        } catch (Exception e) {
            System.out.println("Close Mid Err " + e);
        }

    }

    /**
     * Target screen of the last setScreen call.
     */
    static final byte getNextScreen() {
        return nextScreen;
    }
}
