/*
 * Starts the MIDlet with a file-backed record store in a fresh temporary home, quits it, then
 * starts it again in the same JVM to read what the first run left. The tests depend on that shared
 * state, so their names fix the order a, b, c.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// start and load on a first run, quit, and a restart that reads the saved best laps (record store in files of a new home)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends HeadlessGame {

    static final byte[] SAVED = {0, 0, 0, 3, (byte) 232, 0, 0, 7, (byte) 208, 0, 0, 11, (byte) 184};

    @Test
    public void a_first_run_loads_every_resource_and_writes_the_default_best_laps() throws Exception {
        System.setProperty("user.home", java.nio.file.Files.createTempDirectory("home").toString());
        start("--rms", "file");
        assertEquals(224, MIDletBase2.progress);
        assertEquals(41, OutRun.font_img.length);
        assertEquals(14, OutRun.car_pat.length);
        assertEquals(2, OutRun.enemy_pat.length);
        assertEquals(15, OutRun.obj_pat.length);
        assertNotNull(OutRun.obj_img[14]);
        for (int k : new int[]{OutRun.IMG_AGES, OutRun.IMG_TITLE_LOGO, OutRun.IMG_START, OutRun.IMG_SIGNAL,
                OutRun.IMG_2WAY, OutRun.IMG_GOAL}) {
            assertNotNull("image " + k, OutRun.img[k]);
        }
        // The default best lap is 200000 / FRAME_RATE rounded up; with a frame rate of 30, (200000
        // + 29) / 30 gives 6667.
        int best = (200000 + OutRun.FRAME_RATE - 1) / OutRun.FRAME_RATE;
        assertArrayEquals(new int[]{best, best, best}, OutRun.hi_score);
        assertEquals(best, savedBest(1));
        RecordStore store = RecordStore.openRecordStore("cfg", false);
        // Overwrites the best laps so the restart can tell loaded values from defaults.
        store.setRecord(1, SAVED, 0, SAVED.length);
        store.closeRecordStore();
    }

    @Test
    public void b_the_right_soft_key_on_the_title_ends_the_midlet() throws Exception {
        press(-7);
        assertEquals(OutRun.QUIT, OutRun.stat);
        frames(1);
        assertTrue(OutRun.quitApp);
        // Waits with the lock let go until the bridge no longer reports this MIDlet as current.
        letRun(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void c_a_restart_reads_the_saved_best_laps() {
        // user.home still points at the directory made by the first test, so the files written
        // there are read back.
        start("--rms", "file");
        assertArrayEquals(new int[]{1000, 2000, 3000}, OutRun.hi_score);
    }
}
