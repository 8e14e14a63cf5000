/*
 * Runs every screen of a falling-block game on a 240x320 MIDP canvas. Screens are identified by
 * byte ids: 0 logo, 22 loading, 2 main menu, 8 mode select, 20 play, 10 in-game menu, 12 end of
 * game, 4 ranking, 3 help and 7 about. onScreenShow loads the images a screen needs and
 * onScreenHide drops them, renderScreen draws the current screen each frame, and onKey handles
 * presses and releases for each screen. paintGame also advances the Board every frame. Static
 * fields (menuIndex, battleMode, score, isNewRecord) and Board and Level statics carry state
 * between screens. A ten-entry high-score table is kept in a record store.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Screen controller layered on GameScreen, which provides setScreen, clearScreen, music control,
 * getLastInput and the key constants used throughout. Exactly one Board instance is held at a
 * time; it is built on entry to the main menu and dropped when the end-of-game screen is left or
 * when the player quits from the in-game menu.
 */
public final class GameState extends GameScreen{

  /**
   * Pixel offsets for the selected main-menu label tiles in paintMainMenu, not for the play field.
   * With 30 and 13, the first tile sits at 12+30=42, 132+13=145.
   */
  static int boardX = 30;
  static int boardY = 13;
  /**
   * Cell size of the help-text grid: each character takes charWidth+1 pixels across and lineHeight
   * pixels down.
   */
  int charWidth = 20;
  int lineHeight = 23;
  /**
   * Selection index shared by every menu, so it is reset when a menu is left or entered. The main
   * menu uses 0-5, mode select uses 0-1 and the in-game menu uses 0-2; paintOptions and
   * paintModeSelect place their cursor from it.
   */
  static byte menuIndex = 0;
  /**
   * Set on each main-menu move. While it is set, renderScreen advances blinkCounter once per
   * frame.
   */
  boolean moving = false; //移动状态
  /**
   * Frame counter for battle-mode timed rows. paintGame increments it each frame and wraps it to 0
   * at 1000.
   */
  static int rowFrameCount=0;  
  /**
   * Frames between timed rows in battle mode; must be read together with the wrap of rowFrameCount
   * at 1000.
   */
  static int frameLimit = 1000;
  /**
   * Divisor for the timed-row check. A timed row is added whenever rowFrameCount % tickPeriod is
   * 0.
   */
  static int tickPeriod = frameLimit;
  Image blockImage;//方块图片
  
  Image menuBackground,gameBackground;//菜单背景、游戏背景
  private Image stageBg0;
  private Image stageBg1;
  private Image stageBg2;
  private Image stageBg3;
  private Image stageBg4;
  private Image blockTile;
  private Image menuIcons,tickerSprite,sidePanel,cursorImage;
  private Image scoreCapDialog;
  private Image gameOverDialog;
  private Image menuBar;
  public static Image iconImage;
  boolean showingLogo=true;//true显示logo
  public int logoTimer;//logo的时间
  private Image logoImage;
  private Image logoFrame;
  private Image logoLarge;
  public static Image effectImage;
  /**
   * Created in onScreenShow(2) only when null; set to null by onScreenHide(12) and by the in-game
   * menu's quit entry.
   */
  Board board;
  /**
   * Current game score, read by checkNewRecord and saveRecord. Reset to 0 on entering the main
   * menu, after a save, and after leaving the end-of-game screen.
   */
  public static int score=0;//得分
  /**
   * Drawn one character per grid cell by paintHelpText, so the text wraps every charsPerLine
   * characters regardless of word boundaries.
   */
  String helpText = "游戏方法: 在游戏中分为传统俄罗斯方块和斗魂俄罗斯方块2种模式，在传统模式中，玩家需要靠消行进行游戏，消得行越多分数越高，在斗魂模式中玩家除了要消行之外，还会出现红色攻击块和蓝色防御块，红色的会加行，蓝色的会减行。会根据分数进行等级，分数越高，职称越高。游戏按键：2变形,4左移6,右移,8加速下落";//游戏方法
  /**
   * With charsPerLine 11 and rowsPerPage 12, the help clip is 21*11=231 pixels wide and 23*12=276
   * pixels high.
   */
  private int charsPerLine = 11;
  public byte rowsPerPage = 12;
  /**
   * Y of the first help row. onKey only switches it between 26 and -250, and -250 is exactly 276
   * pixels (one page of 12 rows) above 26.
   */
  int textTop = 26;
  /**
   * Selects battle mode. It chooses which stage backgrounds are loaded and freed, forces
   * Level.stage to 5, and enables the bonus and timed rows in paintGame.
   */
  static boolean battleMode = false;//传统模式为false，斗魂模式为true
  /**
   * Auto-repeat countdown for held LEFT/RIGHT. A press sets it to 10, a release sets it to 0, and
   * paintGame counts it down.
   */
  int repeatTimer;
  /**
   * Shifts of the menu, ranking, about and name-entry layouts from their base coordinates.
   */
  private byte offsetX = 32;
  private byte offsetY = 56;        
  /**
   * Drives the main-menu ticker animation. It counts frames while moving is set and wraps to 0
   * after passing 8.
   */
  static int blinkCounter = 0;
  /**
   * Ranking strings from loadRanking, in record order. Each holds a three-character label followed
   * by at least six score digits.
   */
  private String[] scores = new String[10];
  /**
   * The ranking list starts 200 pixels lower than its rest position and slides up; onScreenHide(4)
   * restores this start value.
   */
  private int scrollHome = 200;
  private int scrollOffset = scrollHome; 
  /**
   * Glyph strip: glyph k is the 8x9 cell starting at x = k*8. Glyph indexes come from letterLabels
   * (for letterFont) and digitLabels (for numberFont).
   */
  private Image letterFont;
  static Image numberFont;

  /**
   * Position k in this array is glyph k of letterFont. With 32 entries, name letters run from 0 to
   * 31, which is where the nameChars wrap points come from.
   */
  public String[] letterLabels = new String[] { 
    "A","B", "C", "D", "E", "F", "G", "H", "I", "J",
    "K", "L", "M", "N", "O","P","Q","R","S","T", "U",
    "V", "W", "X", "Y", "Z", "!", "\"", ",", "?", ".", ":" };
  public String[] digitLabels = new String[] { 
    "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
  /**
   * One letterLabels index per name letter, edited on the end-of-game screen and kept between
   * games.
   */
  private byte[] nameChars = new byte[3];
  /**
   * Which of the three name letters is being edited, kept in 0..2.
   */
  private byte nameCursor;
  /**
   * When set, the end-of-game screen shows name entry, and the -7 key saves the score and opens
   * the ranking.
   */
  public static boolean isNewRecord;

  /**
   * Loads what screen screenId needs; images already present are kept. A failed load is printed and
   * leaves that field as it was.
   */
  public final void onScreenShow(byte screenId){
    try {
        // Screen ids without a case load nothing.
        switch(screenId){
            // Main menu: each return here starts a fresh classic-mode game state. battleMode and
            // score are cleared, and a board is built if the previous one was dropped.
            case 2:
                battleMode = false;
                if (board == null) {
                    // blockImage has to be loaded beforehand (by the loading screen 22). Otherwise
                    // the Board receives whatever the field currently holds.
                    board = new Board(72, 12, blockImage);
                }
                score = 0;
                break;
            // Ranking is reloaded on every entry, so a score just saved is shown.
            case 4:
                scores = loadRanking();
                break;	
            // In-game menu icons; onScreenHide(10) frees them again.
            case 10:
                if(menuIcons==null){
                    menuIcons = Image.createImage("/21.png") ;
                }
                if(cursorImage==null){
                    cursorImage = Image.createImage("/23.png") ;
                }
                break;
            // Whether the score qualifies is decided before drawing, so renderScreen can show name
            // entry on the first frame.
            case 12:
                checkNewRecord();
                if (letterFont == null) {
                    letterFont = Image.createImage("/letter.png");
                }
                if (numberFont == null) {
                    numberFont = Image.createImage("/number.png");
                }
                // Both dialogs are reloaded on every entry because onScreenHide(12) sets them to
                // null.
                scoreCapDialog = Image.createImage("/15.png");
                gameOverDialog = Image.createImage("/16.png");
                break;
            // Battle mode always plays on stage 5, whose background is the only one loaded for it.
            case 20:
                if(battleMode){
                    Level.stage = 5;
                }
                break;
            // Loading screen: fills every image that is null, so re-entering after a partial free
            // reloads only what was dropped.
            case 22:
                // A failure here aborts the rest of this block, so later images stay null until
                // the next time this screen is shown.
                try
                {
                    if (gameBackground == null)
                    {
                        gameBackground = Image.createImage("/9.png");
                    }
                    
                    if (blockTile == null)
                    {
                        blockTile = Image.createImage("/8.png");
                    }

                    if (sidePanel == null)
                    {
                        sidePanel = Image.createImage("/18.png");
                    }
                    
                    if (menuBar == null)
                    {
                        menuBar = Image.createImage("/22.png");
                    }

                    if (letterFont == null)
                    {
                        letterFont = Image.createImage("/letter.png");
                    }

                    if (numberFont == null)
                    {
                        numberFont = Image.createImage("/number.png");
                    }

                    // Loads are split into batches separated by short sleep(50) calls.
                    sleep(50);

                    if (menuBackground == null)
                    {
                        menuBackground = Image.createImage("/17.png");
                    }
                    
                    if (menuIcons == null)
                    {
                        menuIcons = Image.createImage("/21.png");
                    }

                    if (tickerSprite == null)
                    {
                        tickerSprite = Image.createImage("/19.png");
                    }

                    if (cursorImage == null)
                    {
                        cursorImage = Image.createImage("/23.png");
                    }

                    if (blockImage == null)
                    {
                        blockImage = Image.createImage("/1.png");
                    }

                    if (iconImage == null)
                    {
                        iconImage = Image.createImage("/24.png");
                    }
                    sleep(50);

                    // Classic mode reloads all five backgrounds if any one is missing, because
                    // paintGame picks among them by Level.stage; battle mode needs only stageBg4.
                    if (!battleMode)
                    {
                        if (stageBg0 == null || stageBg1 == null || stageBg2 == null || stageBg3 == null || stageBg4 == null)
                        {
                            stageBg0 = Image.createImage("/10.png");
                            stageBg1 = Image.createImage("/11.png");
                            stageBg2 = Image.createImage("/12.png");
                            stageBg3 = Image.createImage("/13.png");
                            stageBg4 = Image.createImage("/14.png");
                        }
                    }
                    else if (stageBg4 == null)
                    {
                        stageBg4 = Image.createImage("/14.png");
                    }

                    sleep(50);

                    if (effectImage == null)
                    {
                        effectImage = Image.createImage("/4.png");
                    }

                    // Repeats the earlier blockTile check; it only loads if the first attempt left
                    // the field null.
                    if (blockTile == null)
                    {
                        blockTile = Image.createImage("/8.png");
                    }                        
                }
                catch (Exception e)
                {
                    System.out.println("wrong====" + e.toString());
                }                
                break;
        }
    }catch(Exception e){
        System.out.println("image wrong "+e.toString());
    }
  }
  //释放资源
  public final void onScreenHide(byte screen){
    switch(screen){
        case 2:
            break;
        // Help starts on its first page the next time it opens.
        case 3://帮助
            textTop=26;
            break;
        // Ranking slides in again from scrollHome the next time it opens.
        case 4:
            scrollOffset=scrollHome;
            break;
        // Leaving mode select drops the main-menu art and the ticker state; the loading screen
        // reloads them later.
        case 8:
            stopMusic();
            menuBackground = null;
            sidePanel = null;
            tickerSprite = null;
            blinkCounter = 0;
            menuIndex = 0;
            System.gc();
            break;
        case 10:
            menuIcons=null;				
            cursorImage=null;
            break;
        // Leaving the end-of-game screen clears the board flags that triggered it, then drops
        // nearly every image and the board itself. This is why the loading screen and
        // onScreenShow(2) have to run before another game.
        case 12:            
            this.board.scoreCapped = false;
            this.board.gameOver = false;
            Board.dirty = false;
            scoreCapDialog = null;
            gameOverDialog = null;
            blockTile = null;
            sidePanel = null;
            menuBar = null;
            letterFont = null;
            numberFont = null;
            menuBackground = null;
            menuIcons = null;
            tickerSprite = null;
            cursorImage = null;
            gameBackground = null;
            blockImage = null;
            iconImage = null;

            // Frees only the backgrounds onScreenShow(22) loaded for the current mode.
            if (!battleMode)
            {
                stageBg0 = null;
                stageBg1 = null;
                stageBg2 = null;
                stageBg3 = null;
                stageBg4 = null;
            }
            else
            {
                stageBg4 = null;
            }

            sleep(50);

            effectImage = null;
            blockTile = null;
            // Dropping the board here makes onScreenShow(2) build a new one.
            this.board = null;
            System.gc();
            stopMusic();
            break;
        // Leaving play resets Level.stage to 0 so the next classic game starts from the first
        // background.
        case 20:
            menuIndex = 0;
            Level.stage = 0;
            stopMusic();
            break;
        case 22:
            break;
    }

  }

  /**
   * Loading screen: draws the label once and immediately requests the main menu, so it lasts only
   * as long as the images take to load.
   */
  public final void render(Graphics g){
    clearScreen(g,0);
    drawOutlinedString(g,"LOADING",20,180,0,255,0xFFFFFF);
    setScreen((byte)2,3);
  }

  /**
   * Per-frame dispatch on the current screen id. Ids without a case draw nothing.
   */
  public final void renderScreen(Graphics g,byte screen){
    switch(screen){
        case 3:
            paintHelpText(g);
            break;

        case 4:
            paintRanking(g);
            break;	

        case 7:
            paintAbout(g);
            break;
        case 8:
            paintModeSelect(g); 
            break;
        case 10:
            paintOptions(g);
            break;

        case 12:

            // End-of-game screen: the game-over or score-cap dialog is drawn depending on which
            // Board flag ended play, with name entry on top when the score qualifies.
            clearScreen(g, 0xFFFFFF);
            g.setColor(0,0,0);
            if (this.board.gameOver)
            {
                g.setClip(0,0,240,320);
                // Centres the dialog vertically; for a 200-pixel-high image, y = (320-200)>>1 =
                // 60.
                g.drawImage(gameOverDialog, 0, ((320 - gameOverDialog.getHeight()) >> 1), 0);
                g.drawString("确定",190,287,0);
            }

            if (this.board.scoreCapped)
            {
                g.drawImage(scoreCapDialog, 0, ((320 - scoreCapDialog.getHeight()) >> 1), 0);
                g.drawString("确定",190,287,0);
            }

            if (isNewRecord)
            {
                paintNameEntry(g);
            }

            break;  

        // After paintLogo sets showingLogo to false at frame 80, the next frame moves on to the
        // loading screen.
        case 0:
            paintLogo(g); 
            if(!showingLogo)setScreen((byte)22,FADE_IN);
            break;

        case 20:
            paintGame(g);
            break;

        case 22:
            render(g);
            break;
        // blinkCounter is read by paintMainMenu before it is advanced here. A move therefore
        // animates for nine frames (1 through 9) before moving and the counter are cleared.
        case 2:
            paintMainMenu(g);
            if(moving){
                blinkCounter++;
            }
            if(blinkCounter>8){
                blinkCounter=0;
                moving=false;
            }
            break;

    }
  }
    
  //画设置菜单
  public final void paintOptions(Graphics g){
      clearScreen(g,0xFFFFFF);
      g.setColor(0,0,0);
      g.drawString("退出",190,287,0);
      // Cursor rows are 40 pixels apart. menuIndex 1 puts it at y = 45+40+56 = 141, beside the
      // icon row at 90+56 = 146.
      g.drawImage(cursorImage,30+offsetX,45+menuIndex*40+offsetY,0);//绘制选择图标

      // Clip to the on-screen tile, then draw the sheet shifted left by the tile's source x. Here
      // source x 210 lands at 50+offsetX.
      g.setClip(50+offsetX,50+offsetY, 15, 15);
      g.drawImage(menuIcons,50+offsetX-210,50+offsetY,0);
        
      g.setClip(68+offsetX,50+offsetY, 15, 15);
      g.drawImage(menuIcons,68+offsetX-225, 50+offsetY,0); 
      
      g.setClip(86+offsetX,50+offsetY, 15, 15);
      g.drawImage(menuIcons,86+offsetX-30,50+offsetY,0);
        
      g.setClip(104+offsetX,50+offsetY, 15, 15);
      g.drawImage(menuIcons,104+offsetX-45, 50+offsetY,0);

      g.setClip(50+offsetX,90+offsetY, 15, 15);
      g.drawImage(menuIcons,50+offsetX-60,90+offsetY,0);
        
      g.setClip(68+offsetX,90+offsetY, 15, 15);
      g.drawImage(menuIcons,68+offsetX-75, 90+offsetY,0); 

      // The music row's last tile reflects the current setting: sheet x 90 when on, 105 when off.
      if(musicOn){   
          g.setClip(104+offsetX,90+offsetY, 15, 15);
          g.drawImage(menuIcons,104+offsetX-90,90+offsetY,0);//绘制音乐的图标  
      }
      else{
          g.setClip(104+offsetX,90+offsetY, 15, 15);
          g.drawImage(menuIcons,104+offsetX-105, 90+offsetY,0); 
      }
      g.setClip(50+offsetX,130+offsetY, 15, 15);
      g.drawImage(menuIcons,50+offsetX-180,130+offsetY,0);
        
      g.setClip(68+offsetX,130+offsetY, 15, 15);
      g.drawImage(menuIcons,68+offsetX-195, 130+offsetY,0); 

      g.setClip(86+offsetX,130+offsetY, 15, 15);
      g.drawImage(menuIcons,86+offsetX-30,130+offsetY,0);
        
      g.setClip(104+offsetX,130+offsetY, 15, 15);
      g.drawImage(menuIcons,104+offsetX-45, 130+offsetY,0);
  }

    /**
     * One frame of play: draws background, next piece, board, current piece and HUD; runs the
     * clear effect and battle rows; steps the board; checks for the end of the game; and performs
     * key auto-repeat. Drawing comes before stepDown, so a frame shows the state from before that
     * step.
     */
    public final void paintGame(Graphics g){
        clearScreen(g, 0);
        g.setClip(0,0,240, 320);
             // Classic mode picks a background by Level.stage: 1 or less uses stageBg0 and 2-5 use
             // stageBg1-4. A stage above 5 draws none, leaving only gameBackground over the
             // cleared screen.
             if(!battleMode){
                  if(Level.stage <= 1){
                     g.drawImage(stageBg0, 0, 0, 0);
                  }else if(Level.stage == 2){
                     g.drawImage(stageBg1, 0, 0, 0); 
                  }else if(Level.stage == 3){
                     g.drawImage(stageBg2, 0, 0, 0); 
                  }else if(Level.stage == 4){
                     g.drawImage(stageBg3, 0, 0, 0); 
                  }else if(Level.stage == 5){
                     g.drawImage(stageBg4, 0, 0, 0); 
                  }
              }else{
                  g.drawImage(stageBg4, 0, 0, 0); 
              }            
            // gameBackground is drawn over the stage image, so the stage art shows only where the
            // overlay leaves it visible.
            g.drawImage(gameBackground,0,0,0);//绘制选关之后的背景
            // The next-piece preview is drawn at a fixed screen position (10, 200) using the
            // board's cell size.
            Piece.drawPiece(g,blockImage,board.getNextPiece(),board.cellSize,10,200);//下一个块的绘制
            board.drawBoard(g,blockImage);
            
            board.drawPiece(g,blockImage);
            
            try
            {
                board.drawHud(g);
            }
            catch (Exception e)
            {
                System.out.println("wrong===" + e.toString());
            }

            // Once the score is capped, the bottom bar and clear effect are no longer drawn.
            if (!board.scoreCapped)
            {
                board.drawBottomBar(g,blockTile);
                if (Board.dirty)
                {
                    Board.animFrame++;
                    Board.effectFrame++;
                    board.drawClearEffect(g,effectImage);
                }

                // The effect runs for six frames after Board.dirty is set: animFrame counts 1 to 6
                // and is then cleared together with dirty. Board.effectFrame is not reset here.
                if (Board.animFrame >= 6)
                {
                    Board.animFrame = 0;
                    Board.dirty = false;
                }
            }

            rowFrameCount++;
            if (rowFrameCount >= 1000)
            {
                rowFrameCount = 0;
            }

            if (battleMode)
            {
                // Pending bonus rows are applied in full on one frame. A bonus of 3 adds three
                // random rows; that frame skips the timed-row check.
                if (Board.bonus > 0)
                {
                    for (int b = 0; b < Board.bonus; b++)
                    {
                        board.addRandomRow();
                    }
                    Board.bonus = 0;
                }
                else if (Board.bonus < 0)
                {
                    // The loop counts b down to the bonus, so a bonus of -2 runs for b = 0 and -1
                    // and adds two empty rows.
                    for (int b = 0; b > Board.bonus; b--)
                    {
                        board.addEmptyRow();
                    }
                    Board.bonus = 0;
                }
                else if (Board.bonus == 0)
                {
                    // rowFrameCount wraps to 0 at 1000 above. With tickPeriod equal to 1000,
                    // a timed row is therefore added once every 1000 frames. A tickPeriod that
                    // does not divide 1000 would give an uneven gap at each wrap.
                    if ((rowFrameCount % tickPeriod) == 0)
                    {
                        board.addRandomRow();
                    }
                }
            }

            // The board advances once per rendered frame, so game speed follows the frame rate.
            board.stepDown();
            // Game over and score cap both lead to screen 12. The cap path recomputes isNewRecord
            // first.
            if (board.gameOver)
            {
                clearScreen(g, 0xFFFFFF);
                setScreen((byte)12,3);
            }
            if (board.scoreCapped)
            {
                clearScreen(g, 0xFFFFFF);
                checkNewRecord();
                setScreen((byte)12,3);
            }
            // Auto-repeat: the press sets 10, so the first repeat fires on the sixth frame (timer
            // 4). Each repeat sets it back to 4, so the next frame decrements to 3 and moves
            // again, giving one move per frame while the key is held.
            if (repeatTimer > 0)
            {
                repeatTimer--;
                if (repeatTimer < 5)
                {
                    // Only LEFT and RIGHT from getLastInput repeat here.
                    switch (getLastInput()) 
                    {
                        case LEFT:
                            this.board.moveLeft();
                            repeatTimer = 4;
                            break;
                        case RIGHT:
                            this.board.moveRight();
                            repeatTimer = 4;
                            break;
                    }
                }
            }
        }

    //菜单按键事件，event为0表示按下，1表示松开
    public final void onKey(int state,int event,int key){
        // Play: -6 opens the in-game menu and stops music. UP/2 rotates, LEFT/RIGHT move once and
        // arm auto-repeat, and DOWN/8 sets fastDrop until the key is released.
        if(state == 20){//游戏中
            if(event == 0){
        		switch(key){
                            case -6:
                                setScreen((byte)10,3);
                                stopMusic();
                                break;
                            case UP:
                            case KEY_NUM2:
                                board.rotate();
                                break;
                            case LEFT:
                            case KEY_NUM4:
                                this.repeatTimer = 10;
                                this.board.moveLeft();

                                break;
                            case RIGHT:
                            case KEY_NUM6:
                                this.repeatTimer = 10;
                                this.board.moveRight();
                                break;

                            case DOWN:
                            case KEY_NUM8:
                                this.board.fastDrop = true;
                                break;    
                    }
            }
            else if(event == 1){
                switch(key){
                    case LEFT:
                    case KEY_NUM4:
                        this.repeatTimer = 0;

                        break;
                    case RIGHT:
                    case KEY_NUM6:
                        this.repeatTimer = 0;
                        break;

                    case DOWN:
                    case KEY_NUM8:
                        this.board.fastDrop = false;
                        break;
                    }
            }
        }
        else if(state==2){//主菜单
            if(event==0){
                switch(key){
                    case UP:
                    case KEY_NUM2:
                         if(menuIndex == 0){
                              menuIndex = 5;
                         }else{
                              menuIndex--;
                         }
                         moving=true;
                    break;    
                     
                    case LEFT:  
                    case KEY_NUM4:
                        if(menuIndex == 0){
                              menuIndex = 5;
                         }else{
                              menuIndex--;
                         }
                        moving=true;
                    break;
                      
                    case RIGHT:  
                    case KEY_NUM6:
                        if(menuIndex == 5){
                              menuIndex = 0;
                         }else{
                              menuIndex++;
                         }
                        moving=true;
                    break;
                    
                    case DOWN:
                    case KEY_NUM8:
                        if(menuIndex == 5){
                              menuIndex = 0;
                         }else{
                              menuIndex++;
                         }
                        moving=true;
                    break;
                    
                    // Entries: 0 mode select, 1 music toggle, 2 help, 3 about, 4 ranking, 5 quit.
                    case FIRE:
                    case KEY_NUM5:
                    switch (menuIndex){
                        case 0:
                            setScreen((byte)8,3);
                            menuIndex=0;
                        break;

                        case 1:
                            // Turning music on saves the flag, reads it back through
                            // loadMusicSetting, starts playback and saves again. Turning it off
                            // stops playback and saves.
                            if(musicOn==false){
                                    musicOn = true;
                                    saveMusicSetting();
                                    loadMusicSetting();
                                    playMusic();
                                    saveMusicSetting();
                            }else{
                                    musicOn = false;
                                    stopMusic();
                                    saveMusicSetting();
                            }
                        break;

                        case 2:
                            setScreen((byte)3,3);
                        break;
                
                        case 3:
                            // About is entered by assigning screen directly instead of through
                            // setScreen, so whatever setScreen does on a change does not run for
                            // it.
                            screen=7;				
                        break;

                        case 4:
                            setScreen((byte)4,3);
                        break;

                        case 5:
                            menuIndex=0;
                            MainMid.quit();
                        break;
                    }
                    break;
                    
                }
            }
            else if(event==1){
                switch(key){
                    case UP:
                    case KEY_NUM2:
                         if(blinkCounter>8){
                            moving=false;
                            blinkCounter=0;
                        }
                    break;    
                     
                    case DOWN:  
                    case KEY_NUM8:
                        if(blinkCounter>8){
                            moving=false;
                            blinkCounter=0;
                        }
                      
                    case LEFT:  
                    case KEY_NUM4:
                        if(blinkCounter>8){
                            moving=false;
                            blinkCounter=0;
                        }
                    break;
                    
                    case RIGHT:
                    case KEY_NUM6:
                    if(blinkCounter>8){
                        moving=false;
                        blinkCounter=0;
                    } 
                    break;
                }
            }
        }
        else if(state==8){//模式选择
            if(event==0){
                switch(key){
                    case UP:
                    case KEY_NUM2:
                         if(menuIndex == 0){
                              menuIndex = 1;
                         }else{
                              menuIndex--;
                         }
                    break;    
                    
                    case DOWN:
                    case KEY_NUM8:
                        if(menuIndex == 1){
                              menuIndex = 0;
                         }else{
                              menuIndex++;
                         }
                    break;
                    case FIRE:
                    case KEY_NUM5:
                    switch(menuIndex){
                        case 0:
                            setScreen((byte)20,3);  
                            menuIndex=0;
                        break;

                        case 1:
                            battleMode = true;
                            Level.stage = 5;
                            menuIndex=0;
                            setScreen((byte)20,3);
                        break;
                    }
                    break;
                }
            }
        }
        else if(state==10){//游戏菜单
            if(event==0){
                switch(key){
                    case -7:
                         setScreen((byte)20,3); 
                    break;
                    case UP:
                    case KEY_NUM2:
                         if(menuIndex == 0){
                              menuIndex = 2;
                         }else{
                              menuIndex--;
                         }
                    break;    
                    
                    case DOWN:
                    case KEY_NUM8:
                        if(menuIndex == 2){
                              menuIndex = 0;
                         }else{
                              menuIndex++;
                         }
                    break;

                    case FIRE:
                    case KEY_NUM5:
                    switch (menuIndex){
                        case 0:
                            setScreen((byte)20,3);  
                        break;

                        case 1:
                            if(musicOn==false){
                                    musicOn = true;
                                    saveMusicSetting();
                            }else{
                                    musicOn = false;
                                    stopMusic();
                                    saveMusicSetting();
                            }
                        break;
                
                        // Quitting drops the board so onScreenShow(2) builds a new one when the
                        // main menu opens.
                        case 2:
                            setScreen((byte)22,3);
                            menuIndex=0;
                            board=null;
                        break;
                    }
                    break;
                }
            }
        }
        else if(state== 7){//关于
            if(event==0){
                switch(key){
                    case -7:
                        setScreen((byte)2,3);
                    break;
                }
            }
            else if(event==1){
                switch(key){
                    case -7:
                    repeatTimer=0;
                    break;
                }
            }
        }
        else if (state == 4)//排行榜
        {            
            if (event == 0)
            {
                switch (key)
                {                    
                    case -7:
                        setScreen((byte)22,3);                        
                        break;
                }
            }
        }
        else if (state == 12)//游戏结束
        {
            if (event == 0)
            {
                switch (key)
                {
                    case -7:
                        // The board is reset before the screen changes. With a qualifying score
                        // the name is saved and the ranking reloaded so the new entry appears;
                        // otherwise play returns through the loading screen.
                        this.board.reset();

                        if (isNewRecord)
                        {
                            submitName();
                            scores = loadRanking();
                            setScreen((byte)4, 3);
                        }
                        else
                        {
                            setScreen((byte)22, 3);
                        }
                        isNewRecord = false;
                        score=0;
                        break;

                    // UP steps the letter backwards through letterLabels, wrapping 0 to 31; DOWN
                    // steps it forwards, wrapping 31 to 0.
                    case UP:
                    case KEY_NUM2:
                        isNewRecord = true;
                        if (nameChars[nameCursor] > 0)
                        {
                            nameChars[nameCursor]--;
                        }
                        else
                        {
                            nameChars[nameCursor] = 31;
                        }
                        break;

                    // The cursor wraps over the three letters: LEFT from 0 goes to 2, RIGHT from 2
                    // goes to 0.
                    case LEFT:
                    case KEY_NUM4:
                        isNewRecord = true;
                        if (nameCursor > 0)
                        {
                            nameCursor--;
                        }
                        else
                        {
                            nameCursor = 2;
                        }
                        break;

                    case RIGHT:
                    case KEY_NUM6:
                        isNewRecord = true;
                        if (nameCursor < 2)
                        {
                            nameCursor++;
                        }
                        else
                        {
                            nameCursor = 0;
                        }
                        break;

                    case DOWN:
                    case KEY_NUM8:
                        isNewRecord = true;
                        if (nameChars[nameCursor] < (byte)31)
                        {
                            nameChars[nameCursor]++;
                        }
                        else
                        {
                            nameChars[nameCursor] = 0;
                        }
                        break;
                }
            }
            else if (event == 1)
            {
                switch (key)
                {
                    case -7:  
                        repeatTimer = 0;
                        break;
                }
            }
        }
        else if(state== 3){//帮助
            // Help has two pages: DOWN moves from the first (textTop 26) to the second (-250), and
            // UP moves back. Repeated presses on the same page do nothing.
            if(event==0){
                switch(key){
                    case -7:
                        setScreen((byte)2,3);
                    break;
                    case UP:
                    case KEY_NUM2:
                        if(textTop==-250){
                          textTop=26;
                        }
                    break;
                    case DOWN:
                    case KEY_NUM8:
                      if(textTop==26){
                          textTop=-250; 
                      }
                    break;
                }
            }
        }
        else if(event==1){
            switch(key){
                case -7:
                    repeatTimer=0;
                break;
            }
        }
    }

    /**
     * Logo sequence driven by logoTimer, one step per call. Frames 1-39 reveal a small logo,
     * frames 40-49 reveal a large logo in strips, and from frame 50 it is shown whole. At frame 80
     * the images are released and showingLogo is cleared.
     */
    public final void paintLogo(Graphics g){
        try{
                // Only logoImage is tested, so the three images are loaded together on the first
                // call.
                if(logoImage==null){
                    logoImage =Image.createImage("/logo1.png") ;
                    logoFrame = Image.createImage("/bbox.png") ;
                    logoLarge = Image.createImage("/Logo_176.png") ;
                }
                fillWhite(g);

                logoTimer++;
                // Draws the top 60 rows of logoImage, then a 17-pixel band from row 60 whose width
                // grows 4 pixels per frame; at frame 20 it is 80 pixels wide.
                if(logoTimer<40){
                    drawClipped(g, logoImage, 62,95,0, 0,116,60);
                    drawClipped(g, logoImage, 62,165,0,60,logoTimer*4,17);
                }else{
                    fillWhite(g);

                    // Ten horizontal strips, each logoTimer-40 pixels high and ending on a
                    // 10-pixel boundary. At frame 45 each strip is 5 pixels tall; by frame 49 each
                    // is 9 pixels tall, leaving 1-pixel gaps until the full image is drawn from
                    // frame 50.
                    if(logoTimer<50){   
                        for (int i=1; i<11 ; i++){
                            g.setClip((240-logoLarge.getWidth())/2,((320-logoLarge.getHeight())/2+i*10)-(logoTimer-40),240, logoTimer-40);
                            g.drawImage(logoLarge,(240-logoLarge.getWidth())/2,(320-logoLarge.getHeight())/2,0);
                        } 
                    }else{
                        g.setClip(0,0,240, 320);
                        g.drawImage(logoLarge,(240-logoLarge.getWidth())/2,(320-logoLarge.getHeight())/2,0);
                    }
                    g.setClip(0,0, 240, 320);	                
                    // Anchored by its centre at (60, 80) over the large logo.
                    g.drawImage(logoFrame, 60, 80, Graphics.HCENTER | Graphics.VCENTER);
                }

                // From here renderScreen switches to the loading screen, so these images are not
                // needed again.
                if(logoTimer>=80){

                    logoImage = null;
                    logoFrame = null;
                    logoLarge = null;
                    showingLogo=false;
                    System.gc();
                }
        }catch(Exception e){
                System.out.println("showLogo error");
            }
    }

    private void fillWhite(Graphics g){
        g.setColor(0xFFFFFF);
        g.fillRect(0,0,240, 320);
    }

    /**
     * Draws the cw x ch region of img that starts at (cx, cy), placed at (x, y), by clipping to
     * the target area and offsetting the image. The clip is then reset to the whole screen.
     */
    public final void drawClipped(Graphics g,Image img,int x,int y,int cx,int cy,int cw,int ch){
        g.setClip(x,y,cw,ch);//固定画图的范围
        g.drawImage(img, x-cx,y-cy,0);
        resetClip(g);
    }

    /**
     * Full-screen clip for the 240x320 canvas.
     */
    public final static void resetClip(Graphics g){
        g.setClip(0,0, 240,320);
    }

    /**
     * Mode select: a bar image centred vertically, a cursor, and two labels of four tiles each.
     * Each tile is 18 pixels right of and 2 pixels above the previous one, which gives a slanted
     * row.
     */
    public final void paintModeSelect(Graphics g){
        clearScreen(g, 0xFFFFFF);
        g.drawImage(menuBar,  0, (320 - menuBar.getHeight()) >> 1, 0);
        // Cursor rows are 45 pixels apart, matching the label rows at 70 and 115 (plus offsetY).
        g.drawImage(cursorImage,30+offsetX,70+menuIndex*45+offsetY,0);
        
        // Tile positions combine the slant with the sheet offset. The fourth tile of the first
        // label sits at 60+offsetX+54, offsetY+64 and shows sheet x 285.
        g.setClip(60+offsetX+0,   70+offsetY-0, 15, 15);
        g.drawImage(menuIcons,60+offsetX+0-240,70+offsetY-0,0); 
                    
        g.setClip(60+offsetX+18,	70+offsetY-2, 15, 15);
        g.drawImage(menuIcons,60+offsetX+18-255, 70+offsetY-2,0); 
                    
        g.setClip(60+offsetX+36,	70+offsetY-4, 15, 15);
        g.drawImage(menuIcons,60+offsetX+36-270, 70+offsetY-4,0); 
                    
        g.setClip(60+offsetX+54,	70+offsetY-6, 15, 15);
        g.drawImage(menuIcons,60+offsetX+54-285, 70+offsetY-6,0);

        g.setClip(60+offsetX+0,	    115+offsetY-0, 15, 15);
        g.drawImage(menuIcons,60+offsetX+0-300,  115+offsetY-0,0); 
                    
        g.setClip(60+offsetX+18,115+offsetY-2, 15, 15);
        g.drawImage(menuIcons,60+offsetX+18-315, 115+offsetY-2,0); 
                    
        g.setClip(60+offsetX+36,115+offsetY-4, 15, 15);
        g.drawImage(menuIcons,60+offsetX+36-270, 115+offsetY-4,0); 
                    
        g.setClip(60+offsetX+54,115+offsetY-6, 15, 15);
        g.drawImage(menuIcons,60+offsetX+54-285, 115+offsetY-6,0);
        
    }

    /**
     * Main menu: background, side panel, the ticker sprite, and the label of the selected entry
     * only, built from menuIcons tiles. Labels use the same 18-pixel step and 2-pixel rise as mode
     * select.
     */
    public final void paintMainMenu(Graphics g){
                      g.drawImage(menuBackground,0,0,0);
            
                      g.drawImage(sidePanel,150,244,0);
                      g.setColor(0,0,0);
                      // The ticker is clipped to a 120x81 window. For blinkCounter%8 of 0-3 its
                      // left part shows; for 4-7 it is shifted left by half its width, so its
                      // right half shows.
                      g.setClip(104, 239, 120, 81);
                      switch(blinkCounter%8){     
                        case 0:
                          g.drawImage(tickerSprite, 104,239,0);
                        break;
                        case 1:
                          g.drawImage(tickerSprite, 104,239,0);
                        break;
                        case 2:
                          g.drawImage(tickerSprite, 104,239,0);
                        break;
                        case 3:
                          g.drawImage(tickerSprite, 104,239,0);
                        break;
                        case 4:
                          g.drawImage(tickerSprite, 104-tickerSprite.getWidth()/2,239,0);
                        break;
                        case 5:
                          g.drawImage(tickerSprite, 104-tickerSprite.getWidth()/2,239,0);
                        break;
                        case 6:
                          g.drawImage(tickerSprite, 104-tickerSprite.getWidth()/2,239,0);
                        break;
                        case 7:
                          g.drawImage(tickerSprite, 104-tickerSprite.getWidth()/2,239,0);
                        break;
                      }

                      // Each case below sets its own tile clip before drawing.
                      g.setClip(0,0,176,208);
                      
                        // menuIndex chooses the label. The music entry's third tile depends on
                        // musicOn, and about draws only the middle two tiles.
                        switch(menuIndex){
                            case 0: 
                                g.setClip(12+boardX+0,	132+boardY-0, 15, 15);
                                g.drawImage(menuIcons,12+boardX+0-0, 132+boardY-0,0); 
                                
                                g.setClip(12+boardX+18,	132+boardY-2, 15, 15);
                                g.drawImage(menuIcons,12+boardX+18-15, 132+boardY-2,0); 
                                
                                g.setClip(12+boardX+36,	132+boardY-4, 15, 15);
                                g.drawImage(menuIcons,12+boardX+36-30, 132+boardY-4,0); 
                                
                                g.setClip(12+boardX+54,	132+boardY-6, 15, 15);
                                g.drawImage(menuIcons,12+boardX+54-45, 132+boardY-6,0);
                            break;

                            case 1:
                                //画音乐开关的图标
                                g.setClip(12+boardX+0,	132+boardY-0, 15, 15);
                                g.drawImage(menuIcons,12+boardX+0-60,  132+boardY-0,0); 
                                
                                g.setClip(12+boardX+18,	132+boardY-2, 15, 15);
                                g.drawImage(menuIcons,12+boardX+18-75, 132+boardY-2,0);
                                
                                g.setClip(12+boardX+54,	132+boardY-6, 15, 15);
                                if(musicOn){                             
                                    g.drawImage(menuIcons,12+boardX+54-90,132+boardY-6,0);//绘制音乐的图标
                                  }else{
                                    g.drawImage(menuIcons,12+boardX+54-105, 132+boardY-6,0); 
                                }
                            break;

                            case 2:
                                //画帮助图标
                                g.setClip(12+boardX+0,	132+boardY-0, 15, 15);
                                g.drawImage(menuIcons,12+boardX+0-30,  132+boardY-0,0); 
                                
                                g.setClip(12+boardX+18,	132+boardY-2, 15, 15);
                                g.drawImage(menuIcons,12+boardX+18-45, 132+boardY-2,0); 
                                
                                g.setClip(12+boardX+36,	132+boardY-4, 15, 15);
                                g.drawImage(menuIcons,12+boardX+36-120, 132+boardY-4,0); 
                                
                                g.setClip(12+boardX+54,	132+boardY-6, 15, 15);
                                g.drawImage(menuIcons,12+boardX+54-135, 132+boardY-6,0);
                            break;
                            
                            case 3:
                                //about图标
                                g.setClip(12+boardX+18,	132+boardY-2, 15, 15);
                                g.drawImage(menuIcons,12+boardX+18-150, 132+boardY-2,0); 
                                
                                g.setClip(12+boardX+36,	132+boardY-4, 15, 15);
                                g.drawImage(menuIcons,12+boardX+36-165, 132+boardY-4,0);
                            break;
                            
                            // The ranking label starts 4 pixels further right (16 instead of 12)
                            // than the others.
                            case 4:
                                //排行图标
                                g.setClip(16+boardX+0,	132+boardY-0, 15, 15);
                                g.drawImage(menuIcons,16+boardX+0-330, 132+boardY-0,0); 
                                
                                g.setClip(16+boardX+18,	132+boardY-2, 15, 15);
                                g.drawImage(menuIcons,16+boardX+18-345, 132+boardY-2,0); 
                                
                                g.setClip(16+boardX+36,	132+boardY-4, 15, 15);
                                g.drawImage(menuIcons,16+boardX+36-360, 132+boardY-4,0);
                            break;
                            
                            case 5:
                                //退出图标
                                g.setClip(12+boardX+0,	132+boardY-0, 15, 15);
                                g.drawImage(menuIcons,12+boardX+0-180, 132+boardY-0,0); 
                                
                                g.setClip(12+boardX+18,	132+boardY-2, 15, 15);
                                g.drawImage(menuIcons,12+boardX+18-195, 132+boardY-2,0); 
                                
                                g.setClip(12+boardX+36,	132+boardY-4, 15, 15);
                                g.drawImage(menuIcons,12+boardX+36-30, 132+boardY-4,0); 
                                
                                g.setClip(12+boardX+54,	132+boardY-6, 15, 15);
                                g.drawImage(menuIcons,12+boardX+54-45, 132+boardY-6,0);
                                
                            break;
                        }
    }
    /**
     * Anchor 20 is Graphics.TOP|LEFT, so each string's top-left corner sits at the given point.
     */
    public final void paintAbout(Graphics g){
        g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL));
        clearScreen(g,0xFFFFFF);
        g.setColor(0,0,0);
        g.drawString("游戏开发商：蓝鲸",10+offsetX,30,20);
        g.drawString("互动娱乐工作室",40+offsetX,50,20);
        g.drawString("客服电话：",10+offsetX,70,20);
        g.drawString("000-12345678",40+offsetX,90,20);
        g.drawString("客服邮箱：",10+offsetX,110,20);
        g.drawString("support@studio.example",40+offsetX,130,20);

        g.setColor(0,0,0);
        g.drawString("退出",194,297,0);
    }

    /**
     * Help screen: white text on black, laid out one character per cell in an 11-column grid
     * clipped to 231x276 pixels starting at (4, 25). Scrolling is done only by moving textTop.
     */
    public final void paintHelpText(Graphics g){  
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(f);
        g.setColor(0,0,0);
        g.fillRect(0, 0, 240, 320);

        g.setColor(255,255,255);
        g.drawString("退出",194,302,0);

        g.setColor(255,255,255);
        g.drawString("游戏帮助",(240-f.stringWidth("游戏帮助"))>>1,2, 0);
        // The clip hides rows outside the current page; the title and exit label are drawn before
        // it is set.
        g.setClip(4, 25, (charWidth + 1) * charsPerLine, (lineHeight * rowsPerPage));

        for (int i = 0; i < helpText.length(); i++){
            // Character i goes to column i%11 and row i/11. For i=25 that is column 3 and row 2,
            // so x = 5+3*21 = 68 and y = textTop+46.
            g.drawString(helpText.substring(i, i + 1), 5 + (i % charsPerLine) * (charWidth + 1), textTop + (i / charsPerLine * lineHeight), 0);

        }
    }

    //绘制排行榜
    private void paintRanking(Graphics g){
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(f);

        // Both fonts are reloaded together if either one is missing.
        if (letterFont == null || numberFont == null)
        {
            try
            {
                letterFont = Image.createImage("/letter.png");
                numberFont = Image.createImage("/number.png");
            }
            catch (IOException ex1)
            {
                ex1.printStackTrace();
            }
        }
        clearScreen(g,0xFFFFFF);

        // The list rises from 200 to its rest position of 65 in 45 frames ((200-65)/3).
        scrollOffset -= 3;
        if (scrollOffset <= 65)
        {
            scrollOffset = 65;
        }

        //滚动排行榜得分数据
        g.setColor(0,0,0);
        g.drawString("排  行  榜", (240 - f.stringWidth("排  行  榜")) >> 1, 18, 0);  
        g.setColor(0,0,0);
        g.drawString("退出",194,297,0); 
        // Draws nine of the ten entries, and each needs at least nine characters. Glyph 0 is
        // looked up as a digit when it is one (the default rank labels), else as a letter like
        // glyphs 1-2; glyphs 3-8 are score digits.
        for (int i = 0; i < 9; i++)
        {
            for (int j = 0; j < 9; j++)
            {
                if (j >= 1 || !Character.isDigit(scores[i].charAt(j)))
                {
                    if (j < 3)
                    {
                        int from = 0;
                        // A linear search for the glyph index; a character with no match falls
                        // back to glyph 0.
                        for (int k = 0; k < letterLabels.length; k++)
                        {
                            if (scores[i].substring(j, j + 1).equals(letterLabels[k]))
                            {                                
                                from = k;
                                break;
                            }
                        }
                       
                        // Label glyphs sit 13 pixels apart starting at x 20 (plus offsetX); row i
                        // is at y i*13+scrollOffset+56.
                        g.setClip(20 + j * 13 +offsetX, i * 13 + scrollOffset + 56,8,9);
                        g.drawImage(letterFont, 20 + j * 13 - (from * 8)+offsetX, i * 13 + scrollOffset + 56, 0);
                       
                    }
                    else
                    {
                        int from = 0;
                        for (int k = 0; k < digitLabels.length; k++)
                        {
                            if (scores[i].substring(j, j + 1).equals(digitLabels[k]))
                            {                                
                                from = k;
                                break;
                            }
                        }
                       
                        // Score digits are shifted 20 pixels further right than the label. For j=3
                        // the digit is at x 40+39 = 79 plus offsetX.
                        g.setClip(40 + (j * 13)+offsetX, 56+(i * 13 + scrollOffset ),8,9);
                        g.drawImage(numberFont, 40 + (j * 13) - (from * 8)+offsetX, 56+(i * 13 + scrollOffset ), 0);                       
                    }
                }
                else
                {
                    try
                    {
                       int from = 0;
                       for (int k = 0; k < digitLabels.length; k++)
                       {
                            if (scores[i].substring(j, j + 1).equals(digitLabels[k]))
                            {                                
                                from = k;
                                break;
                            }
                       }
                       
                       g.setClip(20 + j * 13 +offsetX, i * 13 + scrollOffset + 56,8,9);
                       g.drawImage(numberFont, 20 + j * 13 - (from * 8)+offsetX, i * 13 + scrollOffset + 56, 0);
                    }
                    catch (Exception e)
                    {
                        System.out.println("  === " + e.toString());
                    }                    
                }
            }
        }

    }

    //输入名字
    public final void paintNameEntry(Graphics g)
    {
        g.setColor(0xFFFFFF);
        g.fillRect(62+offsetX, 275, 49, 21);
        g.setColor(0xFFC7A0);
        g.fillRect(63+offsetX, 276, 47, 19);
        g.setColor(0xEC650A);
        g.fillRect(66+offsetX, 279, 41, 13);
        g.setColor(0xBD360D);
        g.drawRect(65+offsetX, 277, 43, 15);

        // Letter i is glyph nameChars[i], clipped to its 8x9 cell at x 70+i*13.
        for (int i = 0; i < 3; i++)
        {
            g.setClip(70 + i * 13+offsetX, 282,8,9);
            //绘制三个英文字母
            g.drawImage(letterFont,70 + i * 13 - (nameChars[i] * 8)+offsetX, 282,0);
        }  
        g.setClip(0, 0, 240, 320);          
        g.setColor(0xFFFF00);
        // The underline follows nameCursor in the same 13-pixel steps as the letters.
        g.fillRect(70 + (nameCursor * 13)+offsetX, 290, 7, 1);  
    }

    /**
     * Sets isNewRecord by comparing score with the stored table, first seeding an empty store with
     * ten zero-score entries. Called when the end-of-game screen opens and when the score cap is
     * reached.
     */
    public final static void checkNewRecord()
    {
        RecordStore recordStore = null;
        try
        {
             // All three record methods share this store name; the true argument creates the store
             // if it does not exist.
             recordStore = RecordStore.openRecordStore("aaaaaa", true);
             // Seed entries are a rank label followed by six zeros, giving for example
             // "1ST000000". They are written in order, so the first record holds the top entry.
             if (recordStore.getNumRecords() == 0)
             {
                 for (int i = 0; i < 10; i++)
                 {
                     String str = "";
	
                     switch (i)
                     {
                         case 0:
                             str = "1ST";
                             break;
	
                         case 1:
                             str = "2ND";
                             break;
	
                         case 2:
                             str = "3RD";
                             break;
	
                         case 3:
                             str = "4TH";
                             break;
	
                         case 4:
                             str = "5TH";
                             break;
	
                         case 5:
                             str = "6TH";
                             break;
	
                         case 6:
                             str = "7TH";
                             break;
	
                         case 7:
                             str = "8TH";
                             break;
	
                         case 8:
                             str = "9TH";
                             break;
	
                         case 9:
                             str = "9TH";
                             break;
                     }

                     // Left-pads the score with zeros to six digits: "0" becomes "000000" and
                     // "150" becomes "000150". Longer numbers are left as they are.
                     String sc = String.valueOf(0);
                     int length = sc.length();
                     for (int j = 0; j < 6 - length; j++)
                     {
                         sc = "0" + sc;
                     }

                     str += sc;
                     byte[] bytes = str.getBytes();
                     recordStore.addRecord(bytes, 0, bytes.length);
                 }
            }
            // Cleared first so a stale true from an earlier game does not survive. The scan stops
            // at the first stored score below score.
            isNewRecord = false;
            for (int k = 1; k <= recordStore.getNumRecords() - 1; k++)
            {
                String entry = new String(recordStore.getRecord(k)).trim();
                // Everything after the three-character name is the score, so "1ST000150" parses to
                // 150.
                int record = Integer.parseInt(entry.substring(3, entry.length()));
                if (record < score)
                {
                    isNewRecord = true;
                    break;
                }
            }
            recordStore.closeRecordStore();
        }
        catch (Exception e)
        {
            System.out.println("isCompetition:" + e.toString());
        }        
    }

    /**
     * Inserts cmpName with the current score into the ten-entry table, ahead of the first lower
     * score, and drops the last entry. The store is deleted and rewritten in full so that record
     * order stays rank order.
     */
    public final void saveRecord(String cmpName)
    {
        try
        {            
            int replacePlace = 0;
            RecordStore recordStore = RecordStore.openRecordStore("aaaaaa", true);
            
            // i is a record id and is 1-based; replacePlace holds the id of the first lower score,
            // or 0 if none is lower.
            for (int i = 1; i <= recordStore.getNumRecords(); i++)
            {
                String entry = new String(recordStore.getRecord(i)).trim();
                int record = Integer.parseInt(entry.substring(3, entry.length()));
                if (record < score)
                {
                    replacePlace = i;
                    break;
                }
            }
            // Turns the 1-based id into a 0-based slot. No lower score gives -1, and the table is
            // left untouched.
            replacePlace--;

            // 分数未进入排行榜时不改动记录
            if (replacePlace < 0)
            {
                recordStore.closeRecordStore();
                return;
            }

            // Holds the ten existing entries by rank before the store is deleted.
            String[] saves = new String[10];
            
            for (int i = 1; i <= recordStore.getNumRecords(); i++)
            {
                saves[i - 1] = (new String(recordStore.getRecord(i))).trim();
            }

            // The same six-digit zero padding used for the seed entries.
            String sc = String.valueOf(score);
            int length = sc.length();
            for (int j = 0; j < 6 - length; j++)
            {
                sc = "0" + sc;
            }

            String save = cmpName + sc;
            recordStore.closeRecordStore();
            // Deleting and recreating the store restarts record ids at 1, so the rewritten records
            // keep ids 1-10 in rank order.
            RecordStore.deleteRecordStore("aaaaaa");
            recordStore = RecordStore.openRecordStore("aaaaaa", true);

            // Entries above the slot keep their places, the new entry takes the slot, and the rest
            // move down one place, so saves[9] is dropped. Scores 900, 700, 400 with a new 500
            // give slot 2 and the order 900, 700, 500, 400.
            for (int m = 0; m < 10; m++)
            {
                if (m == replacePlace)
                {
                    // Passes the String length as the byte count, which matches only while names
                    // and digits are single-byte characters.
                    recordStore.addRecord(save.getBytes(), 0, save.length());
                }
                else if (m < replacePlace)
                {
                    recordStore.addRecord(saves[m].getBytes(), 0, saves[m].length());
                }
                else if (m > replacePlace)
                {
                    recordStore.addRecord(saves[m - 1].getBytes(), 0, saves[m - 1].length());
                }
            }
            recordStore.closeRecordStore();
            // Clearing score here stops a second call from inserting the same result again.
            score = 0;

            System.gc();
        }
        catch (RecordStoreException e)
        {
            System.out.println("setRecord:" + e.toString());
        }        
    }

    /**
     * Returns the stored ranking strings in record order as a ten-element array, seeding the store
     * first if it is empty. Slots not filled, or all slots after a failure, are null.
     */
    private String[] loadRanking()
    {
        String[] rankPlayers = new String[10];
        try
        {            
            RecordStore recordStore = RecordStore.openRecordStore("aaaaaa", true);
            // Same seeding as checkNewRecord, so either method can be the first to touch the
            // store.
            if (recordStore.getNumRecords() == 0)
            {
                for (int i = 0; i < 10; i++)
                {
                    String str = "";
                    switch (i)
                    {
                        case 0:
                            str = "1ST";
                            break;

                        case 1:
                            str = "2ND";
                            break;

                        case 2:
                            str = "3RD";
                            break;

                        case 3:
                            str = "4TH";
                            break;

                        case 4:
                            str = "5TH";
                            break;

                        case 5:
                            str = "6TH";
                            break;

                        case 6:
                            str = "7TH";
                            break;

                        case 7:
                            str = "8TH";
                            break;

                        case 8:
                            str = "9TH";
                            break;

                        case 9:
                            str = "9TH";
                            break;

                    }

                    String sc = String.valueOf(0);
                    int length = sc.length();
                    for (int j = 0; j < 6 - length; j++)
                    {
                        sc = "0" + sc;
                    }

                    str = str + sc;
                    byte[] bytes = str.getBytes();
                    recordStore.addRecord(bytes, 0, bytes.length);
                }
            }

            // Strings are not trimmed here; paintRanking reads only their first nine characters.
            for (int i = 1; i <= recordStore.getNumRecords(); i++)
            {
                rankPlayers[i - 1] = new String(recordStore.getRecord(i));
            }

            recordStore.closeRecordStore();
        }
        catch (Exception e)
        {
            System.out.println("getcom:" + e.toString());
        }       
        // The array is returned even after an exception, so callers may receive nulls.
        return rankPlayers;
    }

    /**
     * Builds the entered three-letter name and saves it with the current score. Failures are
     * printed and the table keeps its last written state.
     */
    private void submitName()
    {
        try
        {           
            // Each nameChars value is an index of 0-31 into letterLabels, kept in that range by
            // the onKey wrap rules.
            String compName = letterLabels[nameChars[0]] + letterLabels[nameChars[1]] + letterLabels[nameChars[2]];
            saveRecord(compName);
            // Only the cursor is reset; the letters stay as the starting name for the next entry.
            nameCursor = 0;
        }
        catch (Exception e)
        {
            System.out.println("setcom:" + e.toString());
        } 
    }
}
