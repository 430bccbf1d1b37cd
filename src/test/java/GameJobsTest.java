import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test a job of shared/GAME.md, through the running MIDlet and its keys. They run in name
 * order on the one MIDlet: each starts and ends on the title menu, and exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {

    /**
     * Negative codes are this device's arrows, select and soft keys; digits use the Canvas KEY_NUM
     * codes, 48 plus the digit, so 51 is 3.
     */
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, LEFT_SOFT = -21, RIGHT_SOFT = -22;

    final CardGameCanvas game = Phone.game();

    /** Each key is handled on the display's event thread, as the phone does, before the next. */
    void press(int... keys) {
        for (int key : keys) {
            // Waiting on the latch keeps each key from racing the one before it or the checks
            // after it.
            CountDownLatch handled = new CountDownLatch(1);
            Display.getDisplay(game.midlet).callSerially(() -> {
                game.keyPressed(key);
                handled.countDown();
            });
            Phone.await(() -> handled.getCount() == 0);
        }
    }

    void awaitState(int state) {
        Phone.await(() -> game.state == state);
    }

    /** From the title, through 旧回忆 to the map and a quick match, to the player's bid. */
    void dealQuickMatch() {
        press(RIGHT, SELECT);
        awaitState(game.stateMap);
        press(UP, SELECT);
        awaitState(4);
    }

    /** A quick match deal and a bid of 3: the player leads. */
    void dealQuickMatchAsLandlord() {
        dealQuickMatch();
        // 51 bids 3; with no higher bid the player is landlord and play (state 2) starts.
        press(51);
        awaitState(2);
    }

    /** The player leads its highest card and passes against every play, until a hand is empty. */
    void playRoundToEnd() {
        Column player = game.columns[1];
        Phone.await(() -> {
            // Only on the player's turn: with no play to beat, 5 marks the card under the cursor
            // and 2 plays it; against another seat's play, 1 passes.
            if (game.state == 2 && game.trick.current == player) {
                ChunkNode last = game.trick.findLastData();
                if (last == null) press(53, 50);
                else if (last.owner != player) press(49);
            }
            // State 5 is the round's end, when a hand is empty.
            return game.state == 5;
        });
    }

    @Test
    public void job01StartReachesTheTitleWithTheIntroClip() {
        awaitState(20);
        press(RIGHT_SOFT);
        awaitState(12);
        assertTrue(CardGameCanvas.soundEnabled);
        assertEquals(3, game.columns.length);
        Phone.await(() -> game.audioPlayer != null && game.audioPlayer.getState() == Player.STARTED);
    }

    @Test
    public void job02TitleItemsReachHelpAndAboutAndBack() {
        press(RIGHT, RIGHT, SELECT);
        assertEquals(17, game.state);
        press(DOWN, DOWN, DOWN, DOWN, DOWN);
        // Five downs leave the scroll at 3, its limit.
        assertEquals(3, game.ruleScroll);
        press(UP);
        assertEquals(2, game.ruleScroll);
        press(LEFT_SOFT);
        assertEquals(12, game.state);
        press(RIGHT, RIGHT, RIGHT, 53);
        assertEquals(14, game.state);
        press(LEFT_SOFT);
        assertEquals(12, game.state);
    }

    @Test
    public void job03NewGameRunsChapterZeroToTheMap() {
        press(RIGHT_SOFT);
        assertEquals(game.stateStoryDialog, game.state);
        assertEquals(0, game.storyIndex);
        // Chapter 0 holds its dialog through four keys; the fifth reaches the map.
        press(SELECT, SELECT, SELECT, SELECT);
        assertEquals(game.stateStoryDialog, game.state);
        press(SELECT);
        assertEquals(game.stateMap, game.state);
        press(DOWN, SELECT);
        assertEquals(12, game.state);
    }

    @Test
    public void job04QuickMatchDealsBidsPlaysAndEnds() {
        dealQuickMatch();
        Column player = game.columns[1];
        for (Column seat : game.columns) assertEquals(17, seat.renderer.totalTiles());
        assertEquals(3, game.landlordCards.length);
        assertSame(player, game.currentSeat);

        // Only a bid higher than the standing one counts; a lower one leaves the turn here.
        game.bidLevel = 2;
        press(49);
        assertEquals(2, game.bidLevel);
        assertSame(player, game.currentSeat);
        Player before = game.audioPlayer;
        press(51);
        assertEquals(3, game.bidLevel);
        assertSame(player, game.bidder);
        assertNotSame(before, game.audioPlayer);
        awaitState(2);
        assertSame(player, game.landlord);
        assertEquals(20, player.renderer.totalTiles());

        // Passing is refused while leading; a marked single is played and the next seat answers.
        press(49);
        // The pass left no node, so nothing was played.
        assertNull(game.trick.tail);
        press(RIGHT);
        assertEquals(1, player.renderer.cursor);
        press(LEFT, 53, 50);
        assertEquals(19, player.renderer.totalTiles());
        assertSame(player, game.trick.findLastData().owner);
        // Waits until the next seat has answered or the trick was cleared.
        Phone.await(() -> game.trick.tail == null || game.trick.tail.owner == game.columns[2]);

        // The in-game menu, on the player's turn: continue, and help that returns to the menu.
        Phone.await(() -> game.state == 2 && game.trick.current == player);
        press(RIGHT_SOFT);
        assertEquals(3, game.state);
        press(SELECT);
        assertEquals(2, game.state);
        press(RIGHT_SOFT, DOWN, SELECT);
        assertEquals(17, game.state);
        press(LEFT_SOFT);
        assertEquals(3, game.state);
        press(UP, SELECT);
        assertEquals(2, game.state);

        playRoundToEnd();
        assertTrue(game.columns[0].isEmpty() || player.isEmpty() || game.columns[2].isEmpty());
        // After the fourth round the gamblers leave, then the map returns.
        game.quickMatchRounds = 3;
        press(RIGHT_SOFT);
        assertEquals(game.stateQuickMatchEnd, game.state);
        press(RIGHT_SOFT);
        assertEquals(game.stateMap, game.state);
        press(SELECT);
        assertEquals(12, game.state);
    }

    void bidThreeAndPlayRoundToEnd() {
        press(51);
        awaitState(2);
        playRoundToEnd();
    }

    /** Waits for the score screen to count the round's winners, then lets the next key end the level. */
    void endLevel(boolean passed) {
        Phone.await(() -> game.roundScores[0] + game.roundScores[1] + game.roundScores[2] > 0);
        // The player's score is forced to 3 to pass or 1 to fail, and storyRounds to 4 so the
        // level ends on the next key.
        game.roundScores[1] = passed ? 3 : 1;
        game.storyRounds = 4;
        press(RIGHT_SOFT);
        assertEquals(game.stateStoryResult, game.state);
        assertEquals(passed, game.canAdvance);
    }

    @Test
    public void job05StoryFailsReplaysPassesSavesAndContinues() {
        press(RIGHT, SELECT);
        awaitState(game.stateMap);
        assertEquals(0, game.levelIndex);
        press(SELECT, SELECT, SELECT);
        assertEquals(game.stateStoryDialog, game.state);
        press(SELECT);
        awaitState(4);
        assertEquals(CardGameCanvas.playerNames[7], game.columns[0].label);
        bidThreeAndPlayRoundToEnd();

        // A failed level plays the 加油 clip, saves nothing, and the map replays the same chapter.
        Player before = game.audioPlayer;
        endLevel(false);
        assertNotSame(before, game.audioPlayer);
        press(RIGHT_SOFT);
        assertEquals(game.stateMap, game.state);
        // Nothing was saved, so the stored level is still 0.
        assertEquals(0, CardGameCanvas.loadInt("LevelIndex"));
        press(UP, SELECT);
        assertEquals(1, game.storyIndex);
        press(SELECT, SELECT, SELECT);
        awaitState(4);
        bidThreeAndPlayRoundToEnd();

        // A passed level saves the progress, and 旧回忆 resumes at the next chapter and level.
        endLevel(true);
        assertEquals(1, game.levelIndex);
        press(RIGHT_SOFT);
        assertEquals(game.stateMap, game.state);
        assertEquals(1, CardGameCanvas.loadInt("GuShiTalkIndex"));
        assertEquals(1, CardGameCanvas.loadInt("LevelIndex"));
        press(SELECT);
        assertEquals(12, game.state);
        // Clearing the fields makes 旧回忆 resume from the store alone.
        game.levelIndex = game.storyIndex = 0;
        press(RIGHT, SELECT);
        assertEquals(1, game.levelIndex);
        press(SELECT);
        assertEquals(2, game.storyIndex);
        press(SELECT, SELECT, SELECT, SELECT);
        assertEquals(game.stateStoryDialog, game.state);
        press(SELECT);
        awaitState(4);
        assertEquals(CardGameCanvas.playerNames[9], game.columns[0].label);
        bidThreeAndPlayRoundToEnd();

        // Passing the last level wipes the progress and returns to the title.
        game.levelIndex = 5;
        endLevel(true);
        press(RIGHT_SOFT);
        assertEquals(12, game.state);
        assertEquals(0, CardGameCanvas.loadInt("LevelIndex"));
        assertEquals(0, CardGameCanvas.loadInt("GuShiTalkIndex"));

        // Chapters 3, 5 and 6 end after their own 4, 4 and 7 lines and deal their level.
        for (int[] chapter : new int[][] {{3, 4}, {5, 4}, {6, 7}}) {
            press(RIGHT, SELECT);
            // The map's SELECT steps storyIndex on by one, so this opens the chapter itself.
            game.storyIndex = chapter[0] - 1;
            press(SELECT);
            for (int line = 1; line < chapter[1]; line++) press(SELECT);
            assertEquals(game.stateStoryDialog, game.state);
            press(SELECT);
            awaitState(4);
            press(51);
            awaitState(2);
            // The in-game menu opens on the map's item, story (1): one down is back to the title.
            press(RIGHT_SOFT, DOWN, SELECT);
            assertEquals(12, game.state);
        }
    }

    /**
     * While either class's loop lives, even asleep, its thread shows a run frame.
     */
    static boolean gameThreadsRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getMethodName().equals("run")
                        && (frame.getClassName().equals("CardGameCanvas") || frame.getClassName().equals("Midlet"))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void job06InGameMenuBackToTitleThenExitEndsBothThreads() {
        dealQuickMatchAsLandlord();
        // In a quick match the menu opens on continue: two down is back to the title, which leaves
        // both threads running.
        press(RIGHT_SOFT, DOWN, DOWN, SELECT);
        assertEquals(12, game.state);
        assertTrue(gameThreadsRunning());
        dealQuickMatchAsLandlord();
        // UP from the first item reaches exit.
        press(RIGHT_SOFT, UP, SELECT);
        Phone.await(() -> !gameThreadsRunning());
        assertTrue(game.isQuit());
    }
}
