import javax.microedition.lcdui.Canvas;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/*
 * Runs the real MIDlet in MicroEmulator's headless mode in this JVM (one MIDlet a test class:
 * surefire forks a JVM a class). Each test holds the frame lock, so the MIDlet's own loop waits
 * and the test steps the frames itself, pressing the game's keys through the emulator's display.
 */
public abstract class HeadlessGame {

    static OutRun midlet;

    @Rule
    public TestRule frameLock = (base, description) -> new Statement() {
        public void evaluate() throws Throwable {
            synchronized (MIDletBase2.class) {
                base.evaluate();
            }
        }
    };

    // starts the MIDlet (emulator options before the class name) and steps it to the title
    static void start(String... options) {
        // Emulator options go between the class-loader flag and the MIDlet class name. For
        // example, start("--rms", "file") gives four arguments.
        String[] args = new String[options.length + 2];
        args[0] = "--usesystemclassloader";
        System.arraycopy(options, 0, args, 1, options.length);
        args[args.length - 1] = "OutRun";
        // start runs from @BeforeClass, outside the rule, so it takes the frame lock itself before
        // stepping frames.
        synchronized (MIDletBase2.class) {
            Headless.main(args);
            midlet = (OutRun) MIDletBridge.getCurrentMIDlet();
            until(() -> OutRun.stat == OutRun.TITLE, 1000);
        }
    }

    // lets the MIDlet's own threads run until the condition holds (at most 5 s)
    static void letRun(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int n = 0; n < 100 && !condition.getAsBoolean(); n++) {
            // wait releases the monitor, so the MIDlet's threads can run in between. 100 waits of
            // 50 ms make the 5 s.
            MIDletBase2.class.wait(50);
        }
        org.junit.Assert.assertTrue("not reached in 5 s", condition.getAsBoolean());
    }

    // the best lap of a goal as the record store holds it
    static int savedBest(int goal) throws Exception {
        byte[] saved = javax.microedition.rms.RecordStore.openRecordStore("cfg", false).getRecord(1);
        // The record holds one leading byte, then a 4-byte big-endian int per goal. Goal 2, for
        // example, is read from bytes 9 to 12.
        return new java.io.DataInputStream(new java.io.ByteArrayInputStream(saved, 1 + goal * 4, 4)).readInt();
    }

    // the state of the music player (0 when there is none)
    static int playerState() {
        try {
            java.lang.reflect.Field field = AudioPlayer.class.getDeclaredField("player");
            // getDeclaredField with setAccessible reads the field whatever its access.
            field.setAccessible(true);
            javax.microedition.media.Player player = (javax.microedition.media.Player) field.get(OutRun.soundFX);
            // Player.CLOSED is also 0, so a closed player reads the same as no player.
            return player == null ? 0 : player.getState();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void frames(int n) {
        while (n-- > 0) {
            midlet.frame();
        }
    }

    // steps frames until the condition holds; fails after max frames
    static void until(java.util.function.BooleanSupplier condition, int max) {
        // The condition is checked before each frame, so no frame is stepped if it already holds.
        for (int n = 0; !condition.getAsBoolean(); n++) {
            if (n == max) {
                throw new AssertionError("not reached in " + max + " frames");
            }
            midlet.frame();
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // the key code of a game action (Canvas.UP ...) on this device
    static int code(int gameAction) {
        // Key codes differ between devices, so they are looked up on the current canvas. This cast
        // fails if the current displayable is not a Canvas.
        return ((Canvas) display().getCurrent()).getKeyCode(gameAction);
    }

    static void hold(int keyCode) {
        display().keyPressed(keyCode);
        handled();
    }

    static void release(int keyCode) {
        display().keyReleased(keyCode);
        handled();
    }

    // waits until the emulator's event thread has handed the key events on to the canvas
    static void handled() {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // callSerially runs after the events already queued, so the count-down shows the earlier
        // key events were delivered.
        display().getDisplay().callSerially(done::countDown);
        try {
            done.await(5, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    // a short press: down and up before the next frame, which is stepped
    static void press(int keyCode) {
        hold(keyCode);
        release(keyCode);
        frames(1);
    }

    // from the title, FIRE to the music screen and FIRE again: the race with the first song,
    // stepped to the first frame of its countdown
    static void startRace() {
        press(code(Canvas.FIRE));
        press(code(Canvas.FIRE));
        until(() -> OutRun.stat == OutRun.GAME && OutRun.stat_cnt == 2, 10);
    }

    // drives until the condition holds: keeps the car on the road (on a split road, on the
    // side given: +1 the side of view_x > 0) and away from rival cars
    static void drive(int side, java.util.function.BooleanSupplier condition, int max) {
        int left = code(Canvas.LEFT), right = code(Canvas.RIGHT);
        for (int n = 0; !condition.getAsBoolean(); n++) {
            if (n == max) {
                throw new AssertionError("not reached in " + max + " frames");
            }
            // On a split road (type > 0) the car aims at side * (width - 200); otherwise it aims
            // at the centre. For example, width 600 and side -1 give -400.
            int target = OutRun.road[0].type > 0 ? side * (OutRun.road[0].width - 200) : 0;
            for (int[] rival : OutRun.rival) {
                // A rival ahead (0 < distance < 900) within 90 of the aimed spot pushes the target
                // 100 past it. For example, rival[0] = 50 gives target 50, which is 100 from the
                // rival.
                if (rival[1] > 0 && rival[1] < 900 && Math.abs(-target - rival[0]) < 90) {
                    target = -rival[0] + (rival[0] > 0 ? 100 : -100);
                }
            }
            // Both keys are released each frame, so at most one is held. The ±12 band keeps the
            // car from steering back and forth every frame. LEFT raises view_x.
            release(left);
            release(right);
            if (OutRun.view_x < target - 12) {
                hold(left);
            } else if (OutRun.view_x > target + 12) {
                hold(right);
            }
            midlet.frame();
        }
        release(left);
        release(right);
    }
}
