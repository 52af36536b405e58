/*
 * Drives the BubbleTrouble MIDlet end to end in MicroEmulator's headless mode under JUnit 4, with
 * a fresh launch for each test. Each test sets the canvas's fields directly (board, cursor, level,
 * score, timer), then presses keys or triggers commands. It then polls with await until the game,
 * which updates on its own thread, reaches the expected state. The three sounds are replaced by
 * counters, so matches, misses and pops can be counted. Boards are written as six row strings of
 * ten digits and stored column-first, as board[x][y].
 */
import static org.junit.Assert.*;

import com.nokia.mid.sound.Sound;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.*;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator's headless emulator (in-memory record store), driven by keys and commands. */
public class BubbleTroubleTest {
    /**
     * Alternating 2s and 3s, so no two equal cells touch across or down; the tests use this full
     * board to end a game.
     */
    static final String[] CHECKERED = {"2323232323", "3232323232", "2323232323", "3232323232", "2323232323", "3232323232"};
    /** A 4-cell group of 1s, a line of three 5s in the last column and a pair of 4s on the top row. */
    static final String[] GROUPS = {"2323442323", "3232323232", "2323232323", "1232323235", "1323232325", "1132323235"};

    BubbleTrouble m;
    BubbleTroubleGame g;
    /**
     * Play counts per sound, indexed 0 match, 1 miss, 2 pop, as counter wires them in launched.
     */
    int[] sounds = new int[3];

    @Before
    public void start() throws Exception {
        // Loading BubbleTrouble through the system class loader makes it the same class the test
        // imports, which the cast in launched needs.
        Headless.main(new String[] {"--appclassloader", "system", "BubbleTrouble"});
        launched();
    }

    /**
     * Shared by start and by the relaunch in exitSavesAndNextStartRestores: it waits until the
     * canvas is shown with status 1, the title, and only then swaps in the counting sounds.
     */
    void launched() throws Exception {
        m = (BubbleTrouble) MIDletBridge.getCurrentMIDlet();
        g = m.theCanvas;
        await(() -> g.gameStatus == 1 && current() == g);
        g.soundMatch = counter(0);
        g.soundMiss = counter(1);
        g.soundPop = counter(2);
    }

    @After
    public void stop() {
        // theCanvas is null once the Exit entry has run, so destroyApp is only called while the
        // canvas exists.
        if (m.theCanvas != null) m.destroyApp(true);
    }

    Sound counter(int i) {
        return new Sound(0, 0) {
            public void play(int loop) {
                sounds[i]++;
            }
        };
    }

    /**
     * Polls every 5 ms and fails with "timed out" after 15 seconds; the game changes its fields on
     * another thread, so tests wait rather than check right after a key.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    Displayable current() {
        return Display.getDisplay(m).getCurrent();
    }

    /**
     * MIDP key codes 48 to 57 are the digits 0 to 9. typeKey picks the game type on the title (4
     * untimed, 6 timed in these tests), then 5 starts, and the call returns once status 2, play,
     * is reached.
     */
    void play(int typeKey) throws Exception {
        g.keyPressed(typeKey);
        g.keyPressed(53);
        await(() -> g.gameStatus == 2);
    }

    /**
     * Row strings run top to bottom and are stored column-first: for GROUPS, rows[5].charAt(1) is
     * '1', so b[1][5] = 1. The new array replaces the board as a whole.
     */
    void board(String... rows) {
        int[][] b = new int[10][6];
        for (int y = 0; y < 6; y++)
            for (int x = 0; x < 10; x++) b[x][y] = rows[y].charAt(x) - '0';
        g.board = b;
    }

    /**
     * Reads column x from top to bottom, e.g. "232111" for column 0 of GROUPS.
     */
    String column(int x) {
        String s = "";
        for (int y = 0; y < 6; y++) s += g.board[x][y];
        return s;
    }

    /** Moves the cursor to (x, y) and presses 5 once, waiting until the key is free again. */
    void fire(int x, int y) throws Exception {
        g.selected_x = x;
        g.selected_y = y;
        g.keyPressed(53);
        // repeat reaching 1 shows the press was handled; releasing and waiting for 0 lets the next
        // fire count as a fresh press.
        await(() -> g.repeat == 1);
        g.keyReleased(53);
        await(() -> g.repeat == 0);
    }

    /**
     * A marked cell reads above 32: a marked 1 reads 33, as groupOfThreeIsMarkedAndPairIsRefused
     * checks.
     */
    int marked() {
        int n = 0;
        for (int[] col : g.board)
            for (int v : col) if (v > 32) n++;
        return n;
    }

    /** Triggers the command labelled label on screen d, as its soft key does. */
    void command(Displayable d, String label) throws Exception {
        // getCommands is reached through reflection; the first command with a matching label goes
        // to commandAction, as its soft key would send it.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(d))
            if (((Command) c).getLabel().equals(label)) {
                m.commandAction((Command) c, d);
                return;
            }
        fail("no command " + label + " on " + d);
    }

    /**
     * Selects the entry and sends List.SELECT_COMMAND, as choosing it on screen does; fails if no
     * entry has exactly that text.
     */
    void select(List list, String entry) {
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
                m.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        fail("no entry " + entry);
    }

    void openMenu() throws Exception {
        // -7 is the right soft key, FullCanvas.KEY_SOFT_RIGHT.
        g.keyPressed(-7);
        await(() -> current() == m.menuScreen);
    }

    @Test
    public void startShowsTitleWithDefaultScores() {
        assertTrue(g.loadedRes);
        assertNotNull(g.imgTitle);
        for (int i = 0; i < 5; i++) {
            assertEquals("Anonymous", g.topName[i]);
            assertEquals(1000 - 200 * i, g.topScore[i]);
        }
    }

    @Test
    public void titlePicksTypeAndStartsNewBoard() throws Exception {
        // 6 moves the title choice to type 2 and 4 back to type 1; 5 then starts a level 0 board
        // of colours 1 to 3.
        g.keyPressed(54);
        await(() -> g.gameType == 2);
        g.keyPressed(52);
        await(() -> g.gameType == 1);
        g.keyPressed(53);
        await(() -> g.gameStatus == 2);
        assertEquals(0, g.level);
        assertEquals(0, g.score);
        assertEquals(10, g.board.length);
        for (int[] col : g.board) {
            assertEquals(6, col.length);
            for (int v : col) assertTrue(v >= 1 && v <= 3);
        }
    }

    @Test
    public void cursorStaysOnBoard() throws Exception {
        play(52);
        // Each row is key, expected x, expected y: hold 6 right to x 9, 8 down to y 5, 4 left to x
        // 0, 2 up to y 0.
        int[][] moves = {{54, 9, 0}, {56, 9, 5}, {52, 0, 5}, {50, 0, 0}};
        for (int[] move : moves) {
            g.keyPressed(move[0]);
            await(() -> g.selected_x == move[1] && g.selected_y == move[2]);
            // Keeping the key held past the edge checks that repeats stop at the border.
            Thread.sleep(300);
            g.keyReleased(move[0]);
            assertEquals(move[1], g.selected_x);
            assertEquals(move[2], g.selected_y);
        }
    }

    @Test
    public void groupOfThreeIsMarkedAndPairIsRefused() throws Exception {
        play(52);
        board(GROUPS);
        // The pair of 4s at (4,0) is too small: nothing is marked and the miss sound plays once.
        fire(4, 0);
        assertEquals(0, marked());
        assertEquals(0, g.anim);
        assertEquals(1, sounds[1]);
        // (0,5) lies in the four 1s, column 0 rows 3 to 5 plus (1,5); all four are marked, so
        // (1,5) reads 1 + 32 = 33 and the match sound plays.
        fire(0, 5);
        assertEquals(1, g.anim);
        assertEquals(4, marked());
        assertEquals(33, g.board[1][5]);
        assertEquals(1, sounds[0]);
    }

    @Test
    public void popCountsTheWholeGroupWhereverPickedAndTilesFall() throws Exception {
        play(52);
        board(GROUPS);
        // The first fire marks the group and sets combo to its size, 4; the second, on a marked
        // cell, pops it for 2 points.
        fire(0, 5);
        assertEquals(4, g.combo);
        fire(0, 5);
        assertEquals(2, g.score);
        assertEquals(1, sounds[2]);
        // Column 0 was "232111": the three 1s go and 2, 3, 2 fall to the bottom. Column 1,
        // "323231", loses its last 1 the same way.
        assertEquals("000232", column(0));
        assertEquals("032323", column(1));
        // The line of 5s in column 9 spans rows 3 to 5; picking it at row 3 or 4 must still pop
        // all three and score 1, with score cleared each pass.
        for (int y : new int[] {3, 4}) {
            g.level = 1;
            g.score = 0;
            board(GROUPS);
            fire(9, y);
            fire(9, y);
            assertEquals("line of three picked at row " + y, 1, g.score);
        }
    }

    @Test
    public void fireOffTheMarkCancelsIt() throws Exception {
        play(52);
        board(GROUPS);
        fire(0, 5);
        fire(5, 5);
        assertEquals(0, g.anim);
        assertEquals(0, marked());
        assertEquals(1, sounds[1]);
    }

    @Test
    public void levelEndRefillsEmptyCellsWithMoreColoursLater() throws Exception {
        play(52);
        // Pairs of level set and highest colour expected in the refilled rows after that level
        // ends: 3 after level 3, 4 after 4, 5 after 16.
        int[][] levels = {{3, 3}, {4, 4}, {16, 5}};
        for (int[] lv : levels) {
            g.level = lv[0];
            // With this nearly empty board the test waits for the level to go up by one; the
            // bottom row must come through unchanged and every cell above it must be filled.
            board("0000000000", "0000000000", "0000000000", "0000000000", "0000000000", "2323232323");
            await(() -> g.level == lv[0] + 1);
            int most = 0;
            for (int x = 0; x < 10; x++) {
                assertEquals(2 + x % 2, g.board[x][5]);
                for (int y = 0; y < 5; y++) most = Math.max(most, g.board[x][y]);
                assertTrue(column(x).indexOf('0') < 0);
            }
            assertEquals("colours after level " + lv[0], lv[1], most);
        }
    }

    @Test
    public void fullBoardWithNoGroupEndsGameThenTitle() throws Exception {
        play(52);
        board(CHECKERED);
        // Status 3 is game over, which passes on to the title, status 1; the top score stays 1000,
        // since the game's score was left at its start value.
        await(() -> g.gameStatus == 3);
        await(() -> g.gameStatus == 1);
        assertSame(g, current());
        assertEquals(1000, g.topScore[0]);
    }

    @Test
    public void timedGameShortensEachLevelAndEndsOnTimeOut() throws Exception {
        play(54);
        // A timed game starts with 100 seconds a level; after level 10 the allowance is 80.
        assertEquals(100, g.secsPerLevel);
        g.level = 9;
        board("0000000000", "3232323232", "2323232323", "3232323232", "2323232323", "3232323232");
        await(() -> g.level == 10);
        board(GROUPS);
        assertEquals(80, g.secsPerLevel);
        // Moving timer back 79 s leaves the game running within its 80 s; 2 s more runs the time
        // out.
        g.timer -= 79000;
        Thread.sleep(300);
        assertEquals(2, g.gameStatus);
        g.timer -= 2000;
        await(() -> g.gameStatus == 3);
        await(() -> g.gameStatus == 1);
        play(54);
        g.level = 49;
        board("0000000000", "3232323232", "2323232323", "3232323232", "2323232323", "3232323232");
        await(() -> g.gameStatus == 3); // level 50 has no time left
    }

    @Test
    public void topScoreAsksNameThenShowsSavedTable() throws Exception {
        play(52);
        // 600 ties the default third place: the new entry goes in at index 2, the old 600 and 400
        // move down and 200 drops off.
        g.score = 600;
        board(CHECKERED);
        await(() -> current() instanceof Form);
        // Pausing while the name form is up must leave that form on screen.
        m.pauseApp();
        Thread.sleep(100);
        Form nameForm = (Form) current();
        assertEquals("New High Score!", nameForm.getTitle());
        ((TextField) nameForm.get(0)).setString("Tester");
        command(nameForm, "OK");
        await(() -> current() == m.form);
        assertEquals("Tester", g.topName[2]);
        assertEquals(600, g.topScore[2]);
        assertEquals(600, g.topScore[3]);
        assertEquals(400, g.topScore[4]);
        assertTrue(((StringItem) m.form.get(2)).getText().startsWith("3. Tester"));
        RecordStore store = RecordStore.openRecordStore("Bubble", false);
        // The stored record holds the name, padded to 9 characters, from byte 26.
        assertEquals("Tester   ", new String(store.enumerateRecords(null, null, false).nextRecord(), 26, 9));
        command(m.form, "Back");
        await(() -> g.gameStatus == 1 && current() == g);
    }

    @Test
    public void leftSoftKeyReturnsToTitle() throws Exception {
        play(52);
        // -6 is the left soft key, FullCanvas.KEY_SOFT_LEFT.
        g.keyPressed(-6);
        await(() -> g.gameStatus == 1);
    }

    @Test
    public void menuPausesPlayAndBackResumesIt() throws Exception {
        play(52);
        openMenu();
        Thread.sleep(300); // the frame under way ends, then the loop waits
        // While the menu is shown, key 6 must not move the cursor; the board set afterwards is the
        // one play resumes with.
        g.keyPressed(54);
        Thread.sleep(300);
        assertEquals(0, g.selected_x);
        board(GROUPS);
        command(m.menuScreen, "Back");
        await(() -> current() == g);
        // Holding 6 now walks the cursor to column 9, showing input is live again.
        g.keyPressed(54);
        await(() -> g.selected_x == 9);
        g.keyReleased(54);
        fire(0, 5);
        assertEquals(4, marked());
    }

    @Test
    public void settingsToggleAndTakeEffect() throws Exception {
        openMenu();
        select(m.menuScreen, "Settings");
        String[] speeds = {"Speed Slow", "Speed Fast", "Speed Normal"};
        // Expected pause for Slow, Fast and Normal, in that order.
        int[] pauses = {40, 80, 120};
        for (int i = 0; i < 3; i++) {
            select(m.menuSettings, speeds[i]);
            assertEquals(pauses[i], g.pause);
        }
        // Choosing each "on" entry turns that option off, so its flag reads 0 and its label
        // becomes "off".
        select(m.menuSettings, "Sound on");
        select(m.menuSettings, "Light on");
        select(m.menuSettings, "Vibration on");
        assertEquals(0, g.sound);
        assertEquals(0, g.backlight);
        assertEquals(0, g.vibra);
        assertEquals("Sound off", m.menuSettings.getString(1));
        assertEquals("Light off", m.menuSettings.getString(2));
        assertEquals("Vibration off", m.menuSettings.getString(3));
        command(m.menuSettings, "Back");
        command(m.menuScreen, "Back");
        await(() -> current() == g);
        play(52);
        board(GROUPS);
        // The refused pair would play the miss sound; with sound off none is counted.
        fire(4, 0);
        assertEquals(0, sounds[1]);
    }

    @Test
    public void highScoresHelpAndAboutReturnToMenu() throws Exception {
        m.pauseApp(); // the host pausing the MIDlet shows the menu
        String[][] screens = {{"High scores", "1. Anonymous\n    1000"}, {"Help", "Your goal"}, {"About", "Bubble Trouble v1.25"}};
        for (String[] screen : screens) {
            await(() -> current() == m.menuScreen);
            select(m.menuScreen, screen[0]);
            await(() -> current() != m.menuScreen);
            Form form = (Form) current();
            assertEquals(screen[0], form.getTitle());
            assertTrue(((StringItem) form.get(0)).getText().startsWith(screen[1]));
            command(form, "Back");
        }
        assertEquals(5, m.form.size());
        await(() -> current() == m.menuScreen);
    }

    @Test
    public void exitSavesAndNextStartRestores() throws Exception {
        // Set directly in the table, so the save on exit has a distinctive first entry; the name
        // is padded to 9 like stored names.
        g.topName[0] = "Winner   ";
        g.topScore[0] = 70000;
        openMenu();
        select(m.menuScreen, "Settings");
        select(m.menuSettings, "Speed Slow");
        select(m.menuSettings, "Sound on");
        select(m.menuSettings, "Light on");
        command(m.menuSettings, "Back");
        select(m.menuScreen, "Exit");
        assertNull(m.theCanvas);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        launched();
        assertEquals("Winner   ", g.topName[0]);
        assertEquals(70000, g.topScore[0]);
        assertEquals("Anonymous", g.topName[1]);
        assertEquals(800, g.topScore[1]);
        // Slow speed and sound and light off survive the restart; vibration was left on.
        assertEquals(40, g.pause);
        assertEquals(0, g.sound);
        assertEquals(0, g.backlight);
        assertEquals(1, g.vibra);
    }
}
