/*
 * Drives the real race through one MIDlet started once for the class, each test beginning on the
 * title and ending back there. The tests step the frames themselves and read the game's static
 * fields: stat names the screen and stat_cnt the phase of a race, seen here as 2 for the
 * countdown, 3 for driving, 1 at a fork, 4 at time over and below 0 while paused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// the race, from the title: countdown and driving, forks, goal, time over, pause and leave
public class RaceTest extends HeadlessGame {

    @BeforeClass
    public static void startGame() {
        start();
    }

    @After
    public void backToTheTitle() {
        // Phases below 4, a pause among them, are left with the right soft key; time over reaches
        // the title by itself, so the wait of up to 400 frames covers both.
        if (OutRun.stat == OutRun.GAME && OutRun.stat_cnt < 4) {
            press(-7);
        }
        until(() -> OutRun.stat == OutRun.TITLE, 400);
    }

    @Test
    public void countdown_then_the_car_speeds_up_steers_brakes_and_spins_on_a_hit() {
        startRace();
        int time = OutRun.rest_time;
        // startRace stops on the first countdown frame, so the countdown holds the car still and
        // the clock stopped for more than 46 further frames and has given way to driving within
        // 106.
        frames(46);
        assertEquals(2, OutRun.stat_cnt);
        assertEquals(0, OutRun.speed);
        assertEquals(time, OutRun.rest_time);
        frames(60);
        assertEquals(3, OutRun.stat_cnt);
        assertTrue(OutRun.speed > 500);
        assertTrue(OutRun.rest_time < time);
        int x = OutRun.view_x;
        // LEFT raises view_x and RIGHT lowers it, the same sense drive() steers by.
        hold(code(Canvas.LEFT));
        frames(5);
        assertTrue(OutRun.view_x > x + 20);
        release(code(Canvas.LEFT));
        x = OutRun.view_x;
        hold(code(Canvas.RIGHT));
        frames(10);
        assertTrue(OutRun.view_x < x - 20);
        release(code(Canvas.RIGHT));
        int speed = OutRun.speed;
        hold(code(Canvas.DOWN));
        frames(5);
        assertTrue(OutRun.speed < speed - 100 && OutRun.speed_down);
        release(code(Canvas.DOWN));
        hold(code(Canvas.LEFT));
        // Holding LEFT runs the car until a spin starts, within 600 frames.
        until(() -> OutRun.spin_cnt > 0, 600);
        release(code(Canvas.LEFT));
        press(-7);
    }

    @Test
    public void the_side_taken_at_a_fork_picks_the_next_stage_and_adds_time() {
        startRace();
        // Side +1 keeps to the view_x > 0 branch up to the first fork, which leads to stage 3; the
        // run below with side -1 leads to stage 1.
        drive(1, () -> OutRun.stat_cnt == 1, 1500);
        int time = OutRun.rest_time;
        frames(1);
        assertEquals(3, OutRun.stage);
        // 45000 / FRAME_RATE is integer division: with a frame rate of 30 the fork adds 1500, less
        // the one frame already run, so 1499 more than before.
        assertEquals("the new stage runs a frame at once", time + 45000 / OutRun.FRAME_RATE - 1, OutRun.rest_time);
        assertTrue(OutRun.extend_cnt > 0);
        assertTrue(Math.abs(OutRun.view_x) < 100);
        press(-7);
        until(() -> OutRun.stat == OutRun.TITLE, 10);
        startRace();
        drive(-1, () -> OutRun.stat_cnt == 1, 1500);
        frames(1);
        assertEquals(1, OutRun.stage);
        press(-7);
    }

    @Test
    public void a_better_lap_at_a_goal_is_saved_and_a_worse_one_is_not() throws Exception {
        press(code(Canvas.RIGHT));
        assertEquals(1, OutRun.stat_cnt);
        startRace();
        // Taking side +1 at every fork reaches the goal of stage 5 within 3000 frames; this first
        // lap sets hi_score[0], which the record store holds once the title is back.
        drive(1, () -> OutRun.goal_cnt != 0, 3000);
        int best = OutRun.lap;
        assertEquals(5, OutRun.stage);
        assertEquals(best, OutRun.hi_score[0]);
        until(() -> OutRun.stat == OutRun.TITLE, 400);
        assertEquals(best, savedBest(0));

        startRace();
        // Braking for 100 frames makes the second lap slower, so the best must stay as it was.
        hold(code(Canvas.DOWN));
        frames(100);
        release(code(Canvas.DOWN));
        drive(1, () -> OutRun.goal_cnt != 0, 3000);
        assertTrue(OutRun.lap > best);
        assertEquals(best, OutRun.hi_score[0]);
        press(code(Canvas.FIRE));
    }

    @Test
    public void the_time_runs_out_on_a_car_that_brakes() {
        startRace();
        hold(code(Canvas.DOWN));
        // With DOWN held the car is still on stage 0 when time runs out.
        until(() -> OutRun.stat_cnt == 4, 1000);
        release(code(Canvas.DOWN));
        assertEquals(0, OutRun.stage);
        frames(1);
        assertTrue(OutRun.over_cnt > 0);
        until(() -> OutRun.stat != OutRun.GAME, 100);
    }

    @Test
    public void the_left_soft_key_pauses_and_resumes_with_the_music_and_the_right_one_leaves() throws Exception {
        startRace();
        letRun(() -> playerState() == Player.STARTED);
        frames(80);
        press(-6);
        assertTrue(OutRun.stat_cnt < 0 && OutRun.pause_flag);
        assertNotEquals(Player.STARTED, playerState());
        int time = OutRun.rest_time;
        // While paused, frames pass without taking any rest_time.
        frames(20);
        assertEquals(time, OutRun.rest_time);
        press(-6);
        assertTrue(OutRun.stat_cnt > 0 && !OutRun.pause_flag);
        assertEquals(Player.STARTED, playerState());
        frames(5);
        assertTrue(OutRun.rest_time < time);
        press(-7);
        frames(1);
        assertEquals(OutRun.TITLE, OutRun.stat);
    }
}
