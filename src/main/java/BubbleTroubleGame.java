/*
 * Runs a tile-matching game on a Nokia full-screen canvas. The player marks an orthogonally
 * connected group of three or more same-coloured cells on a 10 by 6 board, then confirms to pop it
 * for points, and the columns fall. When no group remains, the empty cells are refilled and the
 * level rises, or the game ends if none were empty. The constructor's thread loads resources, then
 * starts a second thread that only notifies every pause ms, and itself runs the game loop, which
 * draws into an off-screen image that paint copies. Key callbacks set flags the loop reads, and a
 * record store keeps the top five scores and the settings.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class BubbleTroubleGame extends FullCanvas implements Runnable {
    /**
     * Back buffer of w by h pixels; every drawing method paints here and paint only copies it to
     * the screen.
     */
    private Image offimg;
    private Graphics offg;
    private int w, h;
    RecordStore recordStore = null;
    Font font;
    Random rand = new Random(System.currentTimeMillis());
    // volatile: the UI thread clears it while the game loop spins on it.
    volatile boolean isMenuDisplayed = false;
    /**
     * Set once loadResources has finished, even after a failed load; destroy saves scores only
     * when it is set.
     */
    boolean loadedRes = false;
    /**
     * Index of the next loading stage in loadResources; it also drives the percentage shown, 10
     * per stage.
     */
    int loadedImage = 0;
    Image imgTitle, imgGameOver, imgCursor, imgTopLine, imgNormal, imgTimed;
    /**
     * Tiles are cut from one vertical strip of 9 by 9 images: rows 0-4 are the full-size colours,
     * 5-9 the shrunken blink frames and 10-15 the pop frames, with index 5 of the blank set used
     * for empty cells.
     */
    Image imgSymbolsBig[] = new Image[5];
    Image imgSymbolsSmall[] = new Image[5];
    Image imgSymbolsBlank[] = new Image[6];
    Image imgNums[] = new Image[10];
    Thread initThread, loopThread;
    /**
     * 1 while playGame runs; destroy sets 2 to end both playGame and MainLoop.
     */
    int mode;
    /**
     * Milliseconds between ticker notifications, equal to speed times REFRESH_PAUSE.
     */
    int pause = 100;
    /**
     * Set by keyPressed on the UI thread and read or cleared by the game loop.
     */
    boolean kLeft = false, kRight = false, kUp = false, kDown = false, kFire = false;
    /**
     * 1 is the title screen, 2 playing, 3 the game over sequence.
     */
    int gameStatus;
    /**
     * 2 enables the level timer; the title screen switches this with left and right.
     */
    byte gameType = 1;
    
    int tileWidth = 9;
    int tileHeight = 9;
    int X_BOARDSIZE = 10;
    int Y_BOARDSIZE = 6;
    /**
     * Cell values: 0 is empty, 1 to 5 a colour, plus 32 while the cell is in the marked group, so
     * marked cells read 33 to 37. Index y grows downward on screen, so row 0 is the top.
     */
    int[][] board = new int[X_BOARDSIZE][Y_BOARDSIZE];
    /**
     * Scratch grid of new colours used only by UpdatePlayfield.
     */
    int[][] board2 = new int[X_BOARDSIZE][Y_BOARDSIZE];
    int selected_x, selected_y, combo, level, selected, anim_counter, anim, score, gameover, selectedValue;
    /**
     * repeat becomes 1 once fire is handled and stays so until fire is released, so a held key
     * acts once.
     */
    int repeat, exitgame;

    int scores[] = new int[5];
    
    String topName[] = new String[5];
    int topScore[] = new int[5];
    String playerName = "ss";
    /**
     * 69 bytes: five 13-byte score slots followed by the speed, sound, vibra and backlight bytes
     * at 65 to 68.
     */
    byte[] saveTopBuffer;
    boolean loadedTopData = false;
    
    byte speed = 3, sound = 1, vibra = 1, backlight = 1;
 
    private static final int REFRESH_PAUSE = 40;

    /**
     * Start time of the current timed level, in milliseconds.
     */
    long timer;
    int secsPerLevel, currentSecs;

    BubbleTrouble mainClass;

    Sound soundMatch, soundMiss, soundPop;
    
    /**
     * Fixes the screen at 96 by 65, applies the default speed and backlight, and starts the thread
     * that loads resources and then runs the game.
     */
    public BubbleTroubleGame(BubbleTrouble mainClass) {
        this.mainClass = mainClass;
        // Nokia Sound tones built from a frequency and a duration, used for a match, a miss and a
        // pop.
        soundMatch = new Sound(1568, 10);
        soundMiss = new Sound(2217, 10);
        soundPop = new Sound(2093, 10);
        
        saveTopBuffer = new byte[69];
        w = 96; h = 65;
        setSpeed(speed);
        setLight(backlight);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        
        offimg = Image.createImage(w, h);
        offg = offimg.getGraphics();
        offg.setClip(0, 0, w, h);
        
        initThread = new Thread(this);
        initThread.start();
    }

    private void loadResources() {
        if (! loadedRes) {
            try {
                // Each pass does the one stage chosen by loadedImage, bumps it and redraws the
                // gauge. Pass 0 loads nothing, so the gauge shows 10% first and 100% after the
                // title image, whose arrival ends the loop.
                while (imgTitle == null) {
                    if (loadedImage == 1) {
                        // The strip has its tiles stacked downward; drawing it at a negative y
                        // into a 9 by 9 image keeps only tile i, e.g. i = 2 is drawn at y -18.
                        Image imgTmp = Image.createImage("/pics/symbols.png");
                        for (int i = 0; i < 5; i++) {
                            imgSymbolsBig[i] = Image.createImage(tileWidth, tileHeight);
                            imgSymbolsBig[i].getGraphics().drawImage(imgTmp, 0, -i * tileHeight, Graphics.TOP | Graphics.LEFT);
                        }
                        for (int i = 0; i < 5; i++) {
                            imgSymbolsSmall[i] = Image.createImage(tileWidth, tileHeight);
                            imgSymbolsSmall[i].getGraphics().drawImage(imgTmp, 0, -(i + 5) * tileHeight, Graphics.TOP | Graphics.LEFT);
                        }
                        for (int i = 0; i < 6; i++) {
                            imgSymbolsBlank[i] = Image.createImage(tileWidth, tileHeight);
                            imgSymbolsBlank[i].getGraphics().drawImage(imgTmp, 0, -(i + 10) * tileHeight, Graphics.TOP | Graphics.LEFT);
                        }           
                        imgTmp = null;
                    }
                    if (loadedImage == 2) {
                        loadRMSData();
                    }
                    if (loadedImage == 3) {
                        imgCursor = Image.createImage("/pics/cursor.png");
                    }
                    if (loadedImage == 4) {
                        imgTopLine = Image.createImage("/pics/topline.png");
                    }
                    if (loadedImage == 5) {
                        imgGameOver = Image.createImage("/pics/gameover.png");
                    }
                    if (loadedImage == 6) {
                        Image imgTmp = Image.createImage("/pics/digits.png");
                        for (int i = 0; i < 10; i++) {
                            imgNums[i] = Image.createImage(7, 7);
                            imgNums[i].getGraphics().drawImage(imgTmp, 0, -i * 7, Graphics.TOP | Graphics.LEFT);
                        }
                        imgTmp = null;
                    }
                    if (loadedImage == 7) {
                        imgNormal = Image.createImage("/pics/normal.png");
                    }
                    if (loadedImage == 8) {
                        imgTimed = Image.createImage("/pics/timed.png");
                    }
                    if (loadedImage == 9) {
                        imgTitle = Image.createImage("/pics/title.png");
                    }
                    loadedImage++;
                    drawLoadingGauge(loadedImage * 100 / 10);
                    repaint();
                    serviceRepaints();
                    try {
                        // Thread.sleep is static, so this pauses the current thread even while
                        // loopThread is still null during loading.
                        loopThread.sleep(16);
                    } catch (Exception ie) {}
                }
                
            } catch (IOException error) { 
                System.out.println("Failed open resource files."); 
            } catch (Exception e) {
                System.out.println(e);
                e.printStackTrace();
            }
            
            // Set after an exception as well, so a failed stage is not retried.
            loadedRes = true;
        }
    }
    
    void drawStringCenter(String s, int y) {
        offg.drawString(s, w / 2, y, Graphics.TOP | Graphics.HCENTER);
    }
    
    private void drawLoadingGauge(int progr) {
        offg.setColor(0xFFFFFF);
        offg.fillRect(0, 0, w, h);
        offg.setColor(0x000000);
        drawStringCenter("Loading... " + progr + "%", (h - 9) / 2 - font.getHeight() - 6); 
        drawStringCenter("Please wait!", (h - 9) / 2 + font.getHeight() + 6);
    }

    private void drawNumber(int num, int posx, int posy){
        String str = String.valueOf(num);
        for (int i = 0; i < str.length(); i++) {
            // Digits are 7 px wide but placed 6 px apart, the first at posx + 2; each character
            // indexes imgNums by its digit value, e.g. 42 draws imgNums[4] at posx + 2 and
            // imgNums[2] at posx + 8.
            offg.drawImage(imgNums[str.charAt(i) - '0'], posx + (i + 1) * 6 - 4, posy, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Blocks the game thread until the ticker thread's next notify, about one pause; it returns at
     * once when loopThread is null.
     */
    private void sleep() {
        try {
            synchronized (this) {
                if (loopThread != null) wait();
            }
        } catch (Exception e) {}
    }

    /**
     * Waits m ticks, e.g. 5 ticks at speed 3 is about 600 ms.
     */
    private void sleep(int m) {
        for (int i = 0; i < m; i++) {
            sleep();
        }
    }
    
    /**
     * Restarts playGame, whose loop ends only when mode leaves 1, until destroy sets mode to 2.
     */
    private void MainLoop() {
        do {
            playGame();
        } while (mode != 2);
    }

    private void playGame() {
        offg.setColor(0xFFFFFF);
        offg.fillRect(0, 0, w, h);
        
        mode = 1; 
        gameStatus = 1;

        // One frame per pass: update from the key flags, draw into offg, show it, then wait one
        // tick.
        while (mode == 1) {
            if (gameStatus == 1) {
                // On the title screen left and right are consumed here, as keyReleased clears
                // flags only while playing.
                if (kLeft) {
                    gameType = 1;
                    kLeft = false;
                }
                if (kRight) {
                    gameType = 2;
                    kRight = false;
                }
                if (kFire) {
                    InitBoard();
                    selected_x = 0;
                    selected_y = 0;
                    selected = 0;
                    anim = 0;
                    score = 0;
                    // Resets level to 0 after InitBoard set it to 1, so the first level is shown
                    // as 1.
                    level = 0;
                    repeat = 0; 
                    gameover = 0;
                    // The timed game starts with 100 seconds for the first level.
                    if (gameType == 2) {
                        timer = Calendar.getInstance().getTime().getTime();
                        secsPerLevel = 100;
                    }
                    resetKeys();
                    gameStatus = 2;
                }
                offg.drawImage(imgTitle, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (gameType == 1) offg.drawImage(imgTimed, 49, 50, Graphics.TOP | Graphics.LEFT);
                else offg.drawImage(imgNormal, 4, 50, Graphics.TOP | Graphics.LEFT);
            } else
            if (gameStatus == 2) {
                int horiz = 0, vert = 0;
                // Flags stay set while keys are held, so the cursor moves one cell per frame and
                // stops at the edges.
                if (kLeft && selected_x > 0) {
                    selected_x--;
                    horiz = 1;
                }
                if (kRight && selected_x < X_BOARDSIZE - 1) {
                    selected_x++;
                    horiz = 1;
                }
                if (kUp && selected_y > 0) {
                    selected_y--;
                    vert = 1;
                }
                if (kDown && selected_y < Y_BOARDSIZE - 1) { 
                    selected_y++;
                    vert = 1;
                } 

                selectedValue = board[selected_x][selected_y];

                if (kFire && repeat == 0) {
                    Selected();
                } else {
                    if (!kFire) {
                        repeat = 0;
                    }
                }
                DrawBoard();

                // While a group is marked, its cells blink on top of the board just drawn.
                if (anim == 1) {
                    AnimateDestroy();
                }
                
                if (gameType == 2) {
                    // Counts whole seconds since the level started. The bar shrinks from 90
                    // pixels, e.g. 50 of 100 seconds left gives 45. From level 50 a level has no
                    // seconds at all, so the game ends.
                    currentSecs = (int) ((Calendar.getInstance().getTime().getTime() - timer) / 1000);
                    if (secsPerLevel - currentSecs < 0 || secsPerLevel == 0) {
                        gameStatus = 3;
                    } else {
                        offg.setColor(0xFF0000);
                        offg.fillRect(3, 9, (secsPerLevel - currentSecs) * 90 / secsPerLevel, 2);
                    } 
                }

                // When no group of three is left and none is marked, the level ends; if there are
                // no empty cells to refill, the game is over.
                if (CheckPairs() == 0 && anim == 0) {
                    playVibra();
                    if (BoardFull() == 1) {
                        //GAME OVER
                        gameStatus = 3;
                    } else {
                        UpdatePlayfield();
                        level++;
                        if (gameType == 2) {
                            timer = Calendar.getInstance().getTime().getTime();
                            // Each level takes 2 seconds off, e.g. level 10 gets 80 seconds.
                            secsPerLevel = 100 - (level * 2);
                        }
                        gameStatus = 2;
                    }
                }

                MoveCursor();
                //DELAY
                while (isMenuDisplayed) {
                }
            } else
            if (gameStatus == 3) {
                // Game over: play the letter animation, record a ranking score, then return to the
                // title.
                DrawBoard();
                ShowGameOver();
                isTopScore();
                offg.drawImage(imgTitle, 0, 0, Graphics.TOP | Graphics.LEFT);
                resetKeys();
                gameStatus = 1;
            }
            repaint();
            serviceRepaints();
            sleep();
        }
    }

    /**
     * Handles fire with three outcomes. On an unmarked colour with nothing marked, it marks the
     * connected group and starts the blink if the group has at least 3 cells. On a marked cell it
     * pops the group, and on any other cell while a group is marked it cancels.
     */
    private void Selected() {
        if (selectedValue != 32 && selectedValue > 0 && anim == 0) {
            // combo counts the cells marked by LookAround; the start cell is counted when a
            // neighbour's search marks it back, so a lone cell leaves combo at 0.
            combo = 0;
            if (LookAround(selected_x, selected_y, selectedValue) == 1) {
                playSound(0);
                anim_counter = 0;
                anim = 1;
            }
            else {
                playSound(1);
                Deselect();
            }
        } else if ((anim == 1) & (selectedValue > 32)) {
            playSound(2);
            anim = 0;
            // The score grows with the square of the group size beyond 2, plus twice the level,
            // halved; e.g. 5 cells at level 2 give (9 + 4) >> 1 = 6, while 3 cells at level 0 give
            // 0.
            combo = (((combo - 2) * (combo - 2)) + level * 2) >> 1;
            score += combo;
            // Splash shows the pop frame before ClearSelected empties the marked cells and Remove
            // lets the columns fall.
            Splash();
            ClearSelected();
            Remove();
            combo = 0;
        }
        else if (anim == 1 && selectedValue < 33) {
            anim = 0;
            playSound(1);
            Deselect();
        }
        repeat = 1;
    }

    private int abs(int i) {
        if (i < 0) i = -i;
        return i;
    }

    /**
     * Depth-first fill from (x, y) over the orthogonal neighbours holding exactly col, marking
     * each cell found and counting it in combo, which callers reset beforehand.
     */
    private int LookAround(int x, int y, int col) {
        int i, j;
        for (i = -1; i < 2; i++) {
            // With j starting at -1 + |i| and stepping by 2, the offsets are (-1, 0), (0, -1), (0,
            // 1) and (1, 0), the four orthogonal neighbours.
            for (j = -1 + abs(i); j < 2; j += 2) {
                // A marked cell no longer equals col, so each cell is marked and counted once and
                // the recursion ends.
                if (x + i < X_BOARDSIZE && y + j < Y_BOARDSIZE && x + i >= 0 && y + j >= 0 &&
                    board[x + i][y + j] == col && (board[x + i][y + j] & 32) == 0) {
                    // bit 32 marks a cell as part of the selected group
                    board[x + i][y + j] |= 32;
                    combo++;
                    LookAround(x + i, y + j, col);
                }
            }
        }
        // Fewer than 3 marked cells reject the move; Selected then unmarks the board. Only the
        // outermost call's answer counts, once the whole group is marked.
        if (combo < 3) {
            return 0;
        }
        return 1;
    }
    
    /**
     * Clears the mark bit from every marked cell, restoring its colour.
     */
    private void Deselect() {
        int x, y;
        selected = 0;
        for (x = 0; x < X_BOARDSIZE; x++) {
            for (y = 0; y < Y_BOARDSIZE; y++) {
                if (board[x][y] > 32) {
                    board[x][y] -= 32;
                }
            }
        }
    }

    /**
     * Counts the places in column x where a filled cell sits directly above an empty one; 0 means
     * the column is packed downward.
     */
    private int FindSpaces(int x) {
        int i, k = 0;
        for (i = 0; i < Y_BOARDSIZE - 1; i++) {
            if (board[x][i] > 0 && board[x][i + 1] == 0) {
                k++;
            }
        }
        return k;
    }

    private void Remove() {
        int i, j;

        // Each sweep runs bottom-up and moves a cell down one step when the cell below is empty;
        // sweeps repeat until FindSpaces finds no gap, e.g. a column 1, 0, 2, 0, 0, 3 from the top
        // ends as 0, 0, 0, 1, 2, 3.
        for (i = 0; i < X_BOARDSIZE; i++) {
            do {
                for (j = Y_BOARDSIZE - 2; j > -1; j--) {
                    if (board[i][j + 1] == 0) {
                        board[i][j + 1] = board[i][j];
                        board[i][j] = 0;
                    }
                }
            } while (FindSpaces(i) > 0);
        }
    }

    /**
     * Empties every marked cell, values 33 to 37.
     */
    private void ClearSelected() {
        int x, y;
        for (x = 0; x < X_BOARDSIZE; x++) {
            for (y = 0; y < Y_BOARDSIZE; y++) {
                if (board[x][y] > 31) {
                    board[x][y] = 0;
                }
            }
        }
    }

    /**
     * Returns 1 when some unmarked colour cell has at least two orthogonal neighbours of its
     * colour. Any three connected cells include one touching the other two, so this is 1 exactly
     * when a poppable group exists.
     */
    private int CheckPairs() {
        int x, y, flg = 0, col = 0, hleft, hright, vup, vdown;
        for (x = 0; x < X_BOARDSIZE; x++) {
            for (y = 0; y < Y_BOARDSIZE; y++) {
                col = board[x][y];
                if (col < 32 && col > 0) {
                        // 255 stands for off-board and never equals a colour; marked neighbours
                        // also differ from col.
                        if (x < X_BOARDSIZE - 1) hright = board[x + 1][y]; else hright = 255;
                        if (y < Y_BOARDSIZE - 1) vdown = board[x][y + 1]; else vdown = 255;
                        if (y > 0) vup = board[x][y - 1]; else vup = 255;
                        if (x > 0) hleft = board[x - 1][y]; else hleft = 255;
                        
                        if ((col == vup && col == vdown)   |       //U-D
                            (col == vup && col == hleft)   |       //U-L
                            (col == vup && col == hright)  |       //U-R

                            (col == vdown && col == hleft) |       //D-L
                            (col == vdown && col == hright)|       //D-R

                            (col == hleft && col == hright)        //L-R
                           )
                        {
                            flg = 1; 
                        }
                }
            }
        }
        return flg;
    }

    /**
     * Fills every empty cell with a random colour, using 3 colours up to level 3, 4 up to level 15
     * and 5 beyond.
     */
    private void UpdatePlayfield() {
        int i, j, k;
        boolean empty; 
        int m;
        if (level > 15) {
            m = 5;
        } else if (level > 3) {
            m = 4;
        } else {
            m = 3;
        } 

        for (i = 0; i < X_BOARDSIZE; i++) {
            for (j = 0; j < Y_BOARDSIZE; j++) {
                board2[i][j] = 0;
            }
        }

        for (i = 0; i < X_BOARDSIZE; i++) {
            for (j = 0; j < Y_BOARDSIZE; j++) {
                if (board[i][j] == 0) {
                // The unsigned shift makes the value non-negative, so the colour is 1 to m.
                board2[i][j] = ((rand.nextInt()>>>1) % m)+1;
                }
            }
        }

        // With each column packed downward, as Remove leaves it, new values drop in at row 0 and
        // push the cells above the first empty cell down one. For example, with rows 0 and 1
        // empty, the value for row 1 lands first and ends at row 1 when the value for row 0 pushes
        // it.
        for (i = Y_BOARDSIZE - 1; i >= 0; i--) {
            for (j = 0; j < X_BOARDSIZE; j++) {
                if (board2[j][i] != 0) {
                    empty = false;
                    for (k = Y_BOARDSIZE - (i + 1); k >= 0; k--) {
                        if (board[j][k] != 0) {
                            if (empty)  
                                board[j][k + 1] = board[j][k];
                        } else {
                            empty = true;
                        }
                    }
                    board[j][0] = board2[j][i];
                }
            }        
        }
    }

    /**
     * Returns 1 only when no cell is empty.
     */
    private int BoardFull() {
        int x, y, flg = 1;
        for (x = 0; x < X_BOARDSIZE; x++) {
            for (y = 0; y < Y_BOARDSIZE; y++) {
                if (board[x][y] == 0) flg = 0;
            }
        }
        return flg;
    }

    /**
     * Fills the whole board with colours 1 to 3.
     */
    private void InitBoard() {
        int x, y;
        for (x = 0; x < X_BOARDSIZE; x++) {
            for (y = 0; y < Y_BOARDSIZE; y++) {
                board[x][y] = ((rand.nextInt()>>>1) % 3) + 1;
            }
        }
        level = 1;
        anim_counter = 0;
        combo = 0;
        selected_x = 0;
        selected_y = 0;
    }

    /**
     * Redraws the frame from scratch: a header with level + 1 and the score, then each cell at (3
     * + 9x, 11 + 9y); empty and marked cells get the blank tile.
     */
    private void DrawBoard() {
        offg.setColor(0xFFFFFF);
        offg.fillRect(0, 0, w, h);

        offg.drawImage(imgTopLine, 0, 0, Graphics.TOP | Graphics.LEFT);
        
        drawNumber(level + 1, 25, 1);
        drawNumber(score, 71, 1);
        //draw board
        for (int x = 0; x < X_BOARDSIZE; x++) {
            for (int y = 0; y < Y_BOARDSIZE; y++) {
                if (board[x][y] > 0 && board[x][y] < 6) offg.drawImage(imgSymbolsBig[board[x][y] - 1], x * tileWidth + 3, 11 + y * tileHeight, Graphics.TOP | Graphics.LEFT);
                else offg.drawImage(imgSymbolsBlank[5], x * tileWidth + 3, 11 + y * tileHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Toggles anim_counter each frame, so marked cells alternate between full and shrunken tiles;
     * cell & 7 recovers the colour from a marked value, e.g. 35 & 7 = 3.
     */
    private void AnimateDestroy() {
        anim_counter = anim_counter ^ 1;
        for (int x = 0; x < X_BOARDSIZE; x++) {
            for (int y = 0; y < Y_BOARDSIZE; y++) {
                int cell = board[x][y];
                int v = cell & 7;
                if (cell > 32 && anim_counter == 1) {
                    if (v > 0 && v < 6) offg.drawImage(imgSymbolsBig[v - 1], x * tileWidth + 3, 11 + y * tileHeight, Graphics.TOP | Graphics.LEFT);
                    else offg.drawImage(imgSymbolsBlank[5], x * tileWidth + 3, 11 + y * tileHeight, Graphics.TOP | Graphics.LEFT);
                }
                else if (cell > 32 && anim_counter == 0) {
                    if (v > 0 && v < 6) offg.drawImage(imgSymbolsSmall[v - 1], x * tileWidth + 3, 11 + y * tileHeight, Graphics.TOP | Graphics.LEFT);
                    else offg.drawImage(imgSymbolsBlank[5], x * tileWidth + 3, 11 + y * tileHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Shows the pop tile for each marked colour, with the timer bar in the timed game, and holds
     * it 2 ticks in the timed game or 5 otherwise.
     */
    private void Splash() {
        DrawBoard();
        if (gameType == 2) {
            offg.setColor(0xFF0000);
            offg.fillRect(3, 9, (secsPerLevel - currentSecs) * 90 / secsPerLevel, 2);
        }
        for (int x = 0; x < X_BOARDSIZE; x++) {
            for (int y = 0; y < Y_BOARDSIZE; y++) {
                int cell = board[x][y];
                // cell > 31 selects the marked cells; subtracting 32 gives the colour 1 to 5.
                if (cell > 31)  {
                    int v = cell - 32;
                    if (v > 0 && v < 6) offg.drawImage(imgSymbolsBlank[v - 1], x * tileWidth + 3, 11 + y * tileHeight, Graphics.TOP | Graphics.LEFT);
                    else offg.drawImage(imgSymbolsBlank[5], x * tileWidth + 3, 11 + y * tileHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        repaint();
        serviceRepaints();
        if (gameType == 2) sleep(2);
        else sleep(5);
    }

    private void MoveCursor() {
        // The cursor is drawn 4 px right and 4 px down from the cell's corner.
        offg.drawImage(imgCursor, 4 + selected_x * tileWidth + 3, 15 + selected_y * tileHeight, Graphics.TOP | Graphics.LEFT );
    }

    /**
     * Reveals eight letters one by one, 5 ticks apart, then pauses 15 ticks.
     */
    private void ShowGameOver() {
        int letter, j = 0;
        for (letter = 0; letter < 8; letter++) {
            // A 9 by 9 clip at y 38 shows one row of the letter strip, shifted up by letter * 9.
            // The extra 18 px after the fourth letter leaves a gap, placing letters at x 3, 12,
            // 21, 30 and 57, 66, 75, 84.
            offg.setClip(j + 3, 38, 9, 9);
            offg.drawImage(imgGameOver, j + 3, 27 - (letter * 9) + 11, Graphics.TOP | Graphics.LEFT );
            // The full-screen clip is restored for all later drawing.
            offg.setClip(0, 0, w, h);
            j += 9;
            if (letter == 3) j += 18;
            repaint();
            serviceRepaints();
            sleep(5);
        }
        sleep(15);
    }

    /**
     * Finds the first rank whose score is not above the new one, so ties rank above older entries.
     */
    private void isTopScore() {
        boolean ranked = false;
        
        int i, j;
        for (i = 0; i < 5; i++) {
            if (score >= topScore[i]) {
                ranked = true;
                break;
            }
        }
        if (ranked) {
            // Shifts the lower entries down one and drops the last; e.g. with 1000, 800, 600, 400,
            // 200, a score of 700 takes rank 3 and 200 is lost.
            for (j = 4; j > i; j--) {
                topName[j] = topName[j - 1];
                topScore[j] = topScore[j - 1];
            }
            topScore[i] = score;
            // The static flag is set before the form is shown, and the loop below spins until it
            // is cleared.
            BubbleTrouble.isScoreScreen = true;
            mainClass.displayScoreForm(i + 1);
            playerName = "";
            do {
                //DELAY
            } while (mainClass.isScoreScreen);
            // A slot holds 9 name bytes, so longer names are cut.
            if (playerName.length() > 9) playerName = playerName.substring(0, 9);
            topName[i] = playerName;
            saveRMSData();
            mainClass.displayHighScoresList();
            // Waits again while the list is shown.
            mainClass.isScoreScreen = true;
            do {
                //DELAY
            } while (mainClass.isScoreScreen);
        }
    }
    
    /* ******************************************************** */
    /* load/save RMS procedures */
    
    public void saveRMSData() {
        // Packs five slots of 13 bytes, each a name padded with spaces to 9 bytes then the score
        // little-endian (e.g. 1000 is E8 03 00 00), and writes all 69 bytes as the store's only
        // record. Each char keeps only its low 8 bits.
        int i, k;
        for (i = 0; i < 5; i++) {
            k = i * 13;
            for (int j = 0; j < 9; j++) {
                if (j >= topName[i].length()) {
                    saveTopBuffer[j + k] = (byte) 0x20;
                } else {
                    saveTopBuffer[j + k] = (byte) topName[i].charAt(j);
                }
            } 
            saveTopBuffer[9 + k] = (byte) (topScore[i] & 0x000000FF);
            saveTopBuffer[10 + k] = (byte) (topScore[i] >> 8);
            saveTopBuffer[11 + k] = (byte) (topScore[i] >> 16);
            saveTopBuffer[12 + k] = (byte) (topScore[i] >> 24);
        }
        saveTopBuffer[65] = speed;
        saveTopBuffer[66] = sound;
        saveTopBuffer[67] = vibra;
        saveTopBuffer[68] = backlight;
        setRecord("Bubble", saveTopBuffer, 0);
    }
    
    /**
     * Reads the store only on the first call; later calls decode the buffer as it stands. Without
     * a record it builds defaults: each name "Anonymous", exactly 9 chars, with scores 1000 down
     * to 200 in steps of 200 and the current settings.
     */
    private void loadRMSData() {
        int i, j, k;
        String defName = "Anonymous";
        if (!loadedTopData) {
            if (!getRecord("Bubble", saveTopBuffer)) {
                for (i = 0; i < 5; i++) {
                    k = i * 13;
                    for (j = 0; j < 9; j++) {
                        saveTopBuffer[j + k] = (byte) defName.charAt(j);
                    } 
                    j = 1000 - (200 * i);
                    saveTopBuffer[9 + k] = (byte) (j & 0x000000FF);
                    saveTopBuffer[10 + k] = (byte) (j >> 8);
                    saveTopBuffer[11 + k] = (byte) (j >> 16);
                    saveTopBuffer[12 + k] = (byte) (j >> 24);
                }
                saveTopBuffer[65] = speed;
                saveTopBuffer[66] = sound;
                saveTopBuffer[67] = vibra;
                saveTopBuffer[68] = backlight;
            }
        }
        for (i = 0; i < 5; i++) {
            k = i * 13;
            topName[i] = "";
            for (j = 0; j < 9; j++) {
                // Names keep their padding spaces.
                topName[i] += String.valueOf((char) saveTopBuffer[j + k]);
            }
            topScore[i] = ((saveTopBuffer[9 + k] & 255)) | ((saveTopBuffer[10 + k] & 255) << 8) | ((saveTopBuffer[11 + k] & 255) << 16) | ((saveTopBuffer[12 + k] & 255) << 24);
        }
        speed = saveTopBuffer[65];
        sound = saveTopBuffer[66];
        vibra = saveTopBuffer[67];
        backlight = saveTopBuffer[68];
        // Applies the loaded speed and backlight at once.
        setSpeed(speed);
        setLight(backlight);
        loadedTopData = true;
    }

    /**
     * Deletes and recreates the store so it holds only this record; store errors are ignored.
     */
    private void setRecord(String recordStoreName, byte[] data, int offset) {
        try {
            RecordStore.deleteRecordStore(recordStoreName);
        } catch (RecordStoreException ex) {}
        try {
    		recordStore = RecordStore.openRecordStore(recordStoreName, true);
    	} catch (RecordStoreException ex) {}
    			
    	try {
    		// Add record to the newly created store
    		recordStore.addRecord(data, offset, (data.length - offset) );
    		recordStore.closeRecordStore();
    	} catch(RecordStoreException ex) {}
    }

    /**
     * Opens the store, creating an empty one if it is missing, copies the first record into data
     * and returns true only if a record existed.
     */
    private boolean getRecord(String recordStoreName, byte[] data) {
        boolean ret = false;
    	try {
    		recordStore = RecordStore.openRecordStore(recordStoreName, true);
    	} catch (RecordStoreException ex) {}
    	
    	try {
    		RecordEnumeration recEnum = recordStore.enumerateRecords(null, null, true);
            if (recEnum.hasNextElement()) {
                int recId = recEnum.nextRecordId();
                ByteArrayInputStream bai = new ByteArrayInputStream(recordStore.getRecord(recId));
            	bai.read(data, 0, data.length );
                ret = true;
            }
            recordStore.closeRecordStore();
        } catch(RecordStoreException ex) { } catch (Exception e) {}

    	return ret;
    }

    /**
     * Saves the table once resources are loaded. Nulling loopThread ends the ticker's loop and
     * stops sleep from waiting, and mode 2 ends playGame and MainLoop.
     */
    public void destroy() {
        if (loadedRes) saveRMSData();
        initThread = null;
        loopThread = null;
        mode = 2;
    }
    
    public void resetKeys() {
        kLeft = false;
        kRight = false;
        kUp = false;
        kDown = false;
        kFire = false;
    }

    protected void keyPressed(int keyCode) {
        int a = getGameAction(keyCode);
        // Codes 52, 54, 50, 56 and 53 are the MIDP number keys 4, 6, 2, 8 and 5, mapped like the
        // arrows and select.
        if (a == Canvas.LEFT || (keyCode == 52)) kLeft = true;
        if (a == Canvas.RIGHT || (keyCode == 54)) kRight = true;
        if (a == Canvas.UP || (keyCode == 50)) kUp = true;
        if (a == Canvas.DOWN || (keyCode == 56)) kDown = true;
        if (a == Canvas.FIRE || (keyCode == 53)) kFire = true;
        // The left soft key during play abandons the game for the title screen.
        if (keyCode == FullCanvas.KEY_SOFT_LEFT && gameStatus == 2) {
            resetKeys();
            gameStatus = 1;
        }
        // The right soft key, except during game over, sets isMenuDisplayed so the game loop
        // halts, and calls mainClass.pauseApp.
        if (keyCode == FullCanvas.KEY_SOFT_RIGHT) {
            resetKeys();
            if (gameStatus != 3) {
                isMenuDisplayed = true;
                mainClass.pauseApp();
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int a = getGameAction(keyCode);
        // Flags are cleared only while playing; on the title screen the loop consumes them itself.
        if (gameStatus == 2) {
            if (a == Canvas.LEFT  || (keyCode == 52)) kLeft = false;
            if (a == Canvas.RIGHT || (keyCode == 54)) kRight = false;
            if (a == Canvas.UP || (keyCode == 50)) kUp = false;
            if (a == Canvas.DOWN || (keyCode == 56)) kDown = false;
            if (a == Canvas.FIRE || (keyCode == 53)) kFire = false;
        }
    }
    
    public void setSpeed(int speed) {
        this.speed = (byte) speed;
        // For example, speed 3 gives 120 ms per tick.
        pause = this.speed * REFRESH_PAUSE;
    }

    public void setLight(int light) {
        backlight = (byte) light;
        // 1 turns the backlight to full; any other value turns it off.
        if (backlight == 1) DeviceControl.setLights(0, 100);
	else DeviceControl.setLights(0, 0);
    }
    
    private void playVibra() {
        if (vibra == 1) {
            DeviceControl.startVibra(50, 15);
        }
    }
    
    private void playSound(int type) {
        if (sound == 1) {
            try {
                // Type 0 is a match, 1 a miss, 2 a pop; errors from the tone are ignored.
                if (type == 0) {
                    soundMatch.play(1);
                } else
                if (type == 1) {
                    soundMiss.play(1);
                } else
                if (type == 2) {
                    soundPop.play(1);
                } 
            } catch (Exception e) {}
        }
    }
    
    /* main loop */
    
    public void run() {
        // Both threads enter here. The constructor's thread loads resources, starts loopThread and
        // runs the game; loopThread finds loadedRes set and loopThread non-null, so it only ticks.
        loadResources();
        if (loopThread == null) {
            loopThread = new Thread(this);
            loopThread.start();
            // Do main loop
            MainLoop();
        } else {
            Thread myThread = Thread.currentThread();
            // Notifies the game thread waiting in sleep() every pause ms until destroy nulls
            // loopThread.
            while (myThread == loopThread) {
                try {
                    synchronized (this) {
                        notify();
                        wait(pause);
                    }
                } catch (InterruptedException e) {}
            }
        }
    }

    public void paint(Graphics g) {
        // Copies the back buffer; all game drawing goes to offg.
        g.drawImage(offimg, 0, 0, Graphics.TOP|Graphics.LEFT);
    }
    
}
