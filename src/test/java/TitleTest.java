/*
 * Walks the title pages and the music screen of one MIDlet started for the class, checking
 * stat_cnt for the page, menu_current_page within a long text and sound_select for the song.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

// the title pages and the music screen
public class TitleTest extends HeadlessGame {

    @BeforeClass
    public static void startGame() {
        start();
    }

    @Test
    public void left_and_right_cycle_five_pages_and_up_down_page_through_the_long_texts() {
        // RIGHT steps from page 0 through pages 1 to 4 and then wraps back to 0.
        int[] pages = {1, 2, 3, 4, 0};
        for (int page : pages) {
            press(code(Canvas.RIGHT));
            assertEquals(page, OutRun.stat_cnt);
        }
        // LEFT from page 0 wraps to page 4, which holds the about text.
        press(code(Canvas.LEFT));
        assertEquals(4, OutRun.stat_cnt);
        int last = OutRun.menu_max_page;
        assertTrue("the about text is longer than a page", last > 0);
        // One press more than the pages needed shows that DOWN stops at the last page instead of
        // wrapping; the UP loop below shows the same at page 0.
        for (int k = 0; k <= last; k++) {
            press(code(Canvas.DOWN));
        }
        assertEquals(last, OutRun.menu_current_page);
        press(code(Canvas.UP));
        assertEquals(last - 1, OutRun.menu_current_page);
        for (int k = 0; k <= last; k++) {
            press(code(Canvas.UP));
        }
        assertEquals(0, OutRun.menu_current_page);
        press(code(Canvas.RIGHT));
        assertEquals(0, OutRun.stat_cnt);
    }

    @Test
    public void fire_or_5_opens_the_music_screen_where_fire_starts_the_chosen_song_and_the_race() throws Exception {
        // 53 is the key code of the 5 key.
        press(53);
        assertEquals(OutRun.SOUND_SELECT, OutRun.stat);
        press(-6);
        assertEquals(OutRun.TITLE, OutRun.stat);
        press(code(Canvas.FIRE));
        assertEquals(OutRun.SOUND_SELECT, OutRun.stat);
        // UP from the first song wraps to song 3 and DOWN wraps back to 0.
        press(code(Canvas.UP));
        assertEquals(3, OutRun.sound_select);
        press(code(Canvas.DOWN));
        assertEquals(0, OutRun.sound_select);
        press(code(Canvas.FIRE));
        frames(1);
        press(-7);
        frames(1);
        assertEquals(OutRun.TITLE, OutRun.stat);
        // Waiting on the class lock frees it for half a second, so the MIDlet's own threads get
        // time to run.
        MIDletBase2.class.wait(500);
        assertEquals("a song left at once is not made and played after all", 0, playerState());
        press(53);
        press(code(Canvas.DOWN));
        press(code(Canvas.FIRE));
        assertEquals(OutRun.GAME, OutRun.stat);
        frames(1);
        // A separate AudioPlayer configured with another file leaves the shared soundFX on the
        // song chosen with one DOWN.
        new AudioPlayer().configure("/splash.mid", "audio/midi", -1, 100);
        assertEquals("/pass.mid", OutRun.soundFX.resourceName);
        letRun(() -> playerState() == Player.STARTED);
        press(-7);
        frames(1);
        assertEquals(OutRun.TITLE, OutRun.stat);
        assertEquals(0, playerState());
    }
}
