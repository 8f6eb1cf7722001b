/*
 * Runs a pseudo-3D road racing game as a MIDlet state machine in which every piece of state is a
 * static field shared by all methods. draw_synch is called each frame and dispatches on stat: LOAD
 * advances init_data one step per call, INIT reads the saved best times, TITLE and SOUND_SELECT
 * handle the menus, and GAME hands control to game_main. game_main keeps its own sub-state in
 * stat_cnt and calls run_game, which moves the rivals, checks collisions, scrolls the ten-entry
 * road window, steers the car and then calls draw_game to project and paint the frame. Timers
 * count frames, and FRAME_RATE acts as milliseconds per frame wherever a time is shown.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OutRun
        extends MIDletBase2 {

    public static String GID = "0100";
    /**
     * Resource file ids passed to file_open; stages 0, 3 and 4 read their images from FILE_STAGE
     * and the others from FILE_STAGE + 1.
     */
    public static int FILE_MAIN = 1;
    public static int FILE_TITLE = 2;
    public static int FILE_STAGE = 5;
    public static int FILE_BGM = 7;
    //
    // definitions
    //
    public static int SPR_SIGNAL = 39;
    /**
     * Every vertical HUD position below is an offset from Y_BASE, so changing it moves the start
     * banner, goal banner, signal, split sign and background together; Y_HORIZON is the screen row
     * that road depths converge toward.
     */
    public static int Y_BASE = 34;
    public static int Y_START = Y_BASE;
    public static int Y_GOAL = Y_BASE;
    public static int Y_HORIZON = Y_BASE + 91;
    public static int Y_BACK = Y_BASE + 61;
    public static int Y_2WAY = Y_BASE + 28;
    public static int Y_SIGNAL = Y_BASE + 36;
    /**
     * Slots in img; IMG_MAX sets the array length, so a new slot must stay below it.
     */
    public static int IMG_AGES = 0;
    public static int IMG_TITLE_LOGO = 1;
    public static int IMG_BACK = 2;
    public static int IMG_START = 3;
    public static int IMG_SIGNAL = 4;
    public static int IMG_2WAY = 5;
    public static int IMG_GOAL = 6;
    public static int IMG_MAX = 7;
    /**
     * Values of stat. TITLE_INIT must stay exactly TITLE - 1 because draw_synch moves from it with
     * stat++ and falls through into the TITLE case.
     */
    public static final int QUIT = 3;
    public static final int LOAD = 4;
    public static final int INIT = 5;
    public static final int SOUND_SELECT = 6;
    public static final int GAME = 7;
    public static final int TITLE_INIT = 8;
    public static final int TITLE = 9;
    public static final int RANK = 10;
    // main
    public static int stat;
    /**
     * Sub-state of the current screen, reset to 0 on every state change: in GAME it is the race
     * phase (negated while paused), in TITLE it is the page 0..4.
     */
    public static int stat_cnt = 0;
    /**
     * Three best finishing times in frames; a smaller value is better, and the slot is picked by
     * the goal code in run_game.
     */
    public static int[] hi_score;
    /**
     * Menu screens repaint only when this is set, and the paint routines clear it.
     */
    public static boolean draw_flag = true;
    public static int menu_item, menu_max, menu_num;
    /**
     * Scroll position for the multi-page title texts; the upper bound comes from
     * draw_vertical_center.
     */
    public static int menu_max_page = 0;
    public static int menu_current_page = 0;
    public static int rank_y, rank_num;
    /**
     * lap counts frames elapsed since the race started (the race time) and rest_time counts frames
     * left; prev_lap keeps lap at the last checkpoint for the extra-time banner.
     */
    public static int stage, lap, rest_time, prev_lap;
    /**
     * view_x is the road's lateral shift relative to the car, so the car's position in road
     * coordinates is -view_x, and a positive value puts the car left of centre.
     */
    public static int speed, max_speed, view_x;
    /**
     * handle is the steering accumulator, which decays each frame. back_x is the background scroll
     * in 1/256 pixel steps and wraps at 30720, which is 120 whole pixels.
     */
    public static int handle, back_x;
    /**
     * Spin after a hit: spin_cnt is the frames left, spin_r is the rotation angle out of 256,
     * spin_speed is the rotation step and spin_down is the per-frame speed factor out of 256.
     */
    public static int spin_cnt, spin_r, spin_speed, spin_down;
    /**
     * crash_x keeps view_x at the moment of the crash so the car sprite can be drawn displaced
     * while the road recentres.
     */
    public static int crash_cnt, crash_x;
    /**
     * Car pose index for draw_car: 0 is straight, 1 and 2 are steering, 3..6 are spin quadrants or
     * slowing at the goal; 7 is added while braking.
     */
    public static int act;
    public static boolean speed_down;
    /**
     * start_cnt is the start countdown, over_cnt the game-over wait, extend_cnt the extra-time
     * banner duration and goal_cnt the goal sequence, which is negative while running to the
     * finish line and positive while stopping.
     */
    public static int start_cnt, over_cnt, extend_cnt, goal_cnt;
    /**
     * Window of ten segments: road[0] is the segment under the car and road[9] is the furthest.
     * inc_road shifts it by one whenever road_z passes 256.
     */
    public static RoadSegment[] road;
    /**
     * Car's progress inside road[0], from 0 to 255.
     */
    public static int road_z;
    /**
     * Stripe phase: inc_road flips it once per segment, so the alternating ground colours appear
     * to move toward the viewer.
     */
    public static boolean road_f;
    /**
     * Index of the next segment to load from the current stage's road data.
     */
    public static int road_p;
    /**
     * Three rivals with five ints each: lateral offset, depth (-1 marks a free slot), lateral
     * velocity times 16, speed and sprite kind 0 or 1.
     */
    public static int[][] rival;
    /**
     * road_addr is the base offset of the current stage inside road_data; obj_addr holds the start
     * offset of each variable-length record in etc_data.
     */
    public static byte[] etc_data, road_data;
    public static int[] obj_addr;
    public static int road_addr;
    public static Image[] img = new Image[IMG_MAX];
    public static Image[] font_img, smoke_img;
    /**
     * Car sprite patterns as read by load_pat: per pose, entry 0 is {width, height} and every
     * later entry is {image index, x, y} of one piece.
     */
    public static int[][][] car_pat;
    public static Image[] car_img;
    public static int[][][][] enemy_pat;
    public static Image[][] enemy_img = new Image[3][];
    public static int[][][][] obj_pat;
    /**
     * Object image sets; the stage loader fills the slots each stage uses, and slot 14 is filled
     * once during loading.
     */
    public static Image[][] obj_img = new Image[15][];
    /**
     * Backing bytes for dis, which parses the pattern tables during loading steps 104 to 106.
     */
    public static byte[] load_buf;
    /**
     * Loading step number used by init_data; it rests at 202 once loading is done, which the QUIT
     * state checks.
     */
    public static int counter;
    public static DataInputStream dis;

    /**
     * Starts at loading step 1 so the first frames run init_data.
     */
    public OutRun() {
        stat = LOAD;
        counter = 1;
    }

    /**
     * Reports FRAME_RATE as the frame period in every state except LOAD, where it reports 1.
     */
    public final int game_synch() {
        if (stat != LOAD) {
            return FRAME_RATE;
        } else {
            return 1;
        }
    }

    /**
     * Each state handler returns the next state or -1 to stay. A real change resets stat_cnt and
     * sets draw_flag so the new screen starts at its first phase with a full repaint. paint_flag
     * blacks out the screen once before the handler draws.
     */
    public final void draw_synch(Graphics graphics) {
        int nextStat = -1;
        if (paint_flag) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            paint_flag = false;
        }
        switch (stat) {
            // Runs once after loading: loads the saved times, then allocates the road window and
            // rival slots that game_main reuses for every race.
            case INIT:
                load_config();
                road = new RoadSegment[10];
                for (int k = 0; k < 10; k++) {
                    road[k] = new RoadSegment();
                }
                rival = new int[3][5];
                nextStat = TITLE_INIT;
                break;
            case SOUND_SELECT:
                nextStat = select_sound();
                break;
            case GAME:
                nextStat = game_main();
                break;
            case TITLE_INIT:
                // Stops any music left over from a race, then steps to TITLE and falls through so
                // the title is handled in the same frame.
                soundFX.close();
                stat++;
            case TITLE:
                nextStat = title();
                break;
            case LOAD:
                nextStat = init_data();
                break;
            case QUIT:
                // init_data returns INIT at step 202 without advancing counter, so after loading
                // this test is met and the application is told to quit.
                if (counter >= 202) {
                    quitApp = true;
                }
                break;
        }
        if (nextStat >= 0) {
            stat = nextStat;
            stat_cnt = 0;
            draw_flag = true;
        }
    }

    /**
     * UP and DOWN cycle the choice through 0..3 with wrap-around, and either soft key goes back to
     * the title. The screen is redrawn before KEY_A is tested, so a move made this frame shows in
     * the highlight. On KEY_A, choices 0..2 configure and start one of the MIDI resources and
     * choice 3 closes playback; the choice is then reset to 0 for next time and the race starts.
     */
    public static int select_sound() {
        if ((key_repeat & KEY_UP) != 0) {
            --sound_select;
            if (sound_select < 0) {
                sound_select = 3;
            }
            draw_flag = true;
        } else if ((key_repeat & KEY_DOWN) != 0) {
            ++sound_select;
            if (sound_select > 3) {
                sound_select = 0;
            }
            draw_flag = true;
        }
        if ((key_repeat & SOFT_L) != 0) {
            return TITLE;
        }
        if ((key_repeat & SOFT_R) != 0) {
            return TITLE;
        }
        draw_select_sound();
        if ((key_repeat & KEY_A) != 0) {
            switch (sound_select) {
                case 0:
                    soundFX.configure("/magic.mid", "audio/midi", -1, 100);
                    soundFX.play();
                    break;
                case 1:
                    soundFX.configure("/pass.mid", "audio/midi", -1, 100);
                    soundFX.play();
                    break;
                case 2:
                    soundFX.configure("/splash.mid", "audio/midi", -1, 100);
                    soundFX.play();
                    break;
                default:
                    soundFX.close();
                    break;
            }
            sound_select = 0;
            return GAME;
        }
        return -1;
    }

    public static void clear_screen() {
        _gc.setColor(0);
        _gc.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * The "cfg" record holds byte 0, which is unused, followed by three 4-byte big-endian times.
     * For example, bytes 00 00 0C 35 give 3125. Without a record every slot gets 200000 /
     * FRAME_RATE rounded up, which is 2500 frames at FRAME_RATE 80, and the defaults are written
     * back straight away.
     */
    public static void load_config() {
        hi_score = new int[3];
        byte[] data;
        if ((data = read_sram("cfg")) != null) {
            int pos = 1;
            for (int slot = 0; slot < 3; slot++) {
                hi_score[slot] = 0;
                for (int k = 0; k < 4; k++) {
                    hi_score[slot] <<= 8;
                    hi_score[slot] += data[pos++] & 0xff;
                }
            }
        } else {
            for (int slot = 0; slot < 3; slot++) {
                hi_score[slot] = (200000 + FRAME_RATE - 1) / FRAME_RATE;
            }
            save_config(true);
        }
    }

    /**
     * Inverse of load_config: 13 bytes with byte 0 left at zero, then each time most-significant
     * byte first.
     */
    public static void save_config(boolean energy) {
        byte[] data = new byte[13];
        int pos = 1;
        for (int slot = 0; slot < 3; slot++) {
            for (int shift = 24; shift >= 0; shift -= 8) {
                data[pos++] = (byte) ((hi_score[slot] >> shift) & 0xff);
            }
        }
        write_sram("cfg", data, energy);
    }

    /**
     * Performs one loading step per call, chosen by counter, then advances counter; it returns
     * stat to stay in LOAD until step 202 returns INIT. If a step throws, the exception is
     * swallowed before counter++ runs, so the same step is retried on the next frame. Step 109 has
     * no case, so it only advances. The add_progress amounts are per-step weights.
     */
    public static int init_data() {
        try {
            switch (counter) {
                case 1:
                    file_open("/OutRun_ez.bin");
                    break;
                case 2:
                    font_img = load_divide_image();
                    add_progress(16);
                    break;
                case 3:
                    car_img = load_divide_image();
                    add_progress(16);
                    break;
                case 4:
                    smoke_img = load_divide_image();
                    add_progress(16);
                    break;
                case 5:
                    enemy_img[0] = load_divide_image();
                    add_progress(16);
                    break;
                case 6:
                    enemy_img[1] = load_divide_image();
                    add_progress(16);
                    break;
                case 7:
                    // Reading this entry still advances the file, so steps 8 to 10 get the
                    // following images; the result is discarded and replaced by the separate PNG
                    // resource.
                    img[IMG_START] = load_image();
                    img[IMG_START] = null;
                    System.gc();
                    img[IMG_START] = Image.createImage(
                            "/start.png");
                    add_progress(8);
                    break;
                case 8:
                    img[IMG_SIGNAL] = load_image();
                    add_progress(8);
                    break;
                case 9:
                    img[IMG_2WAY] = load_image();
                    add_progress(8);
                    break;
                case 10:
                    img[IMG_GOAL] = load_image();
                    add_progress(8);
                    break;
                case 11:
                    // If the close fails, the whole group restarts at step 1; otherwise it jumps
                    // to the FILE_MAIN group at 100. Returning here skips counter++, which would
                    // otherwise shift the chosen step by one.
                    if (!file_close()) {
                        counter = 1;
                    } else {
                        counter = 100;
                    }
                    return stat;
                case 100:
                    file_open(FILE_MAIN);
                    break;
                case 101:
                    etc_data = load_resource();
                    add_progress(16);
                    break;
                case 102:
                    road_data = load_resource();
                    add_progress(16);
                    break;
                case 103:
                    load_buf = load_resource();
                    // Steps 104 to 106 read the car, rival and object pattern tables in that order
                    // from this stream, so that order must match the data.
                    dis = new DataInputStream(new ByteArrayInputStream(load_buf));
                    add_progress(8);
                    break;
                case 104:
                    car_pat = load_pat(dis);
                    add_progress(16);
                    break;
                case 105:
                    // A leading int gives the number of kinds, then each kind is a full load_pat
                    // table.
                    enemy_pat = new int[dis.readInt()][][][];
                    for (int k = 0; k < enemy_pat.length; k++) {
                        enemy_pat[k] = load_pat(dis);
                    }
                    add_progress(16);
                    break;
                case 106:

                    obj_pat = new int[dis.readInt()][][][];
                    for (int k = 0; k < obj_pat.length; k++) {
                        obj_pat[k] = load_pat(dis);
                    }
                    add_progress(16);
                    break;
                case 107:
                    // Drops the stream once the pattern tables are parsed.
                    dis = null;
                    break;
                case 108:
                    obj_img[14] = load_divide_image();
                    add_progress(16);
                    break;
                case 110:
                    if (!file_close()) {
                        counter = 100;
                    } else {
                        counter = 200;
                    }
                    return stat;
                case 200:
                    // Reopens and rereads both title images until file_close reports success.
                    do {
                        file_open(FILE_TITLE);
                        img[IMG_AGES] = load_image();
                        img[IMG_TITLE_LOGO] = load_image();
                    } while (!file_close());
                    add_progress(4);
                    break;
                case 201:
                    // Each etc_data record is a count byte n followed by 2n bytes, so the next
                    // record starts n*2+1 further on. For example, a first byte of 3 puts record 1
                    // at offset 7.
                    obj_addr = new int[38];
                    for (int k = 0, offset = 0; k < obj_addr.length; k++) {
                        obj_addr[k] = offset;
                        offset += etc_data[offset] * 2 + 1;
                    }
                    add_progress(4);
                    break;
                case 202:
                    return INIT;
            }
            counter++;
        } catch (Exception e) {
        }
        return stat;
    }

    /**
     * Reads the pattern count, then for each pattern its entry count including the header, the
     * {width, height} header and then count-1 triples of {image index, x, y}. An entry count of 0
     * would fail when storing the header at index 0.
     */
    public static int[][][] load_pat(DataInputStream stream) throws IOException {
        int[][][] pats = new int[stream.readInt()][][];
        for (int p = 0; p < pats.length; p++) {
            pats[p] = new int[stream.readInt()][];
            pats[p][0] = new int[2];
            pats[p][0][0] = stream.readInt();
            pats[p][0][1] = stream.readInt();
            for (int q = 1; q < pats[p].length; q++) {
                pats[p][q] = new int[3];
                pats[p][q][0] = stream.readInt();
                pats[p][q][1] = stream.readInt();
                pats[p][q][2] = stream.readInt();
            }
        }
        return pats;
    }

    public static int sound_select = 0;
    public static AudioPlayer soundFX = new AudioPlayer();
    /**
     * One row per stage: columns 0 and 1 are the alternating road surface, 2 and 3 are the
     * alternating roadside and median, 4 is the finish line, 5 is the sky and 6 is the top HUD
     * bar.
     */
    public static int[][] stage_color = {
        {0x626262, 0x828282, 0xe6c185, 0xe7c3a5, 0xffffff, 0x403fe4, 0x202071}, // 0
        {0x626262, 0x828282, 0x84bf62, 0xa4c285, 0xffffff, 0x7151e8, 0x312072}, // 1
        {0x626262, 0x828282, 0x82c162, 0x82e262, 0xffffff, 0x2120e7, 0x101073}, // 2
        {0x404040, 0x303030, 0x200000, 0x400000, 0xffffff, 0x4220a5, 0x211052}, // 3
        {0x626262, 0x828282, 0xc6a284, 0xe7c3a5, 0xffffff, 0xa5a2a5, 0x525052}, // 4
        {0x626262, 0x626282, 0x83a142, 0xa4c263, 0xffffff, 0x8c28e7, 0x421072}, // 5
    };
    public static final int spriteTransformFactor = 42;
    /**
     * Perspective scale: a lateral world offset w at depth d lands at w*42/d pixels from centre,
     * so at depth 42 offsets map one to one.
     */
    public static final int projectionDepth = 42;
    public static final int transformFactor2 = 47;

    /**
     * Drives the race through stat_cnt: 0 resets the race, 1 loads a stage, 2 counts down the
     * start, 3 runs, 4 waits after game over, 5 waits after the goal and 6 saves and leaves.
     * Pausing negates stat_cnt, so negating it again resumes the exact phase. Phase 0 cannot be
     * paused because -0 equals 0.
     */
    public static int game_main() {
        if (stat_cnt == 0) {
            pause_flag = false;
        } else if (stat_cnt < 0) {
            // paused
            if ((key_data & SOFT_R) != 0) {
                // Leaving from pause only sets the phase; the paused branch still returns below,
                // so the save and exit happen on the next frame.
                stat_cnt = 6;
                key = 0;
            }
            if ((key_data & SOFT_L) != 0) {
                stat_cnt = -stat_cnt;
                draw_flag = true;
                pause_flag = false;
                key = 0;
                soundFX.resume();
            } else {
                draw_game();
                return -1;
            }
        } else {
            // Pausing negates the phase, suspends the music and sets paint_flag so draw_synch
            // clears the screen before the paused frame is drawn.
            if ((key_data & SOFT_L) != 0) {
                stat_cnt = -stat_cnt;
                pause_flag = true;
                paint_flag = true;
                key = 0;
                soundFX.pause();
                return -1;
            }
            if ((key_data & SOFT_R) != 0) {
                stat_cnt = 6;
                key = 0;
            }
        }
        if (pause_flag) {
            pause_flag = false;
        }
        // Phases that change stat_cnt use continue to run the new phase in the same frame; return
        // -1 ends the frame.
        while (true) {
            switch (stat_cnt) {
                case 0:
                    random.setSeed(0);
                    stage = 0;
                    lap = 0;
                    // Starts with 20 seconds of frames; each stage load adds 45 seconds more.
                    rest_time = (20000 / FRAME_RATE);
                    start_cnt = 48;
                    over_cnt = 0;
                    extend_cnt = 0;
                    goal_cnt = 0;
                    speed = 0;
                    max_speed = 2500;
                    view_x = 0;
                    handle = 0;
                    back_x = 0;
                    spin_cnt = 0;
                    crash_cnt = 0;
                    act = 0;
                    speed_down = false;
                    road_z = 0;
                    road_f = true;
                    // Gives road[0] the default half-width of 200 before the first segments load,
                    // so the lane adjustment in phase 1 is zero at the start.
                    road[0].width = 200;
                    road[0].depth = projectionDepth;
                    road[0].slopeOffset = 0;
                    road[0].screenY = SCREEN_HEIGHT;
                    road[0].screenX = 0;
                    for (int k = 0; k < 3; k++) {
                        rival[k][1] = -1;
                    }
                    stat_cnt++;
                    // fall through to load the first stage
                case 1:
                    road_addr = new int[]{0, 144, 284, 432, 568, 716}[stage];
                    // On leaving a split road, road[0] may be wider than 200, and the car's side
                    // is shifted by 200 - width so it stays in its lane on the new road. For
                    // example, width 450 and view_x 300 gives view_x 50. Rivals on the same side
                    // get the matching shift and rivals on the other side are freed.
                    if (view_x > 0) {
                        view_x += 200 - road[0].width;
                        for (int k = 0; k < 3; k++) {
                            if (rival[k][1] >= 0) {
                                if (rival[k][0] < 0) {
                                    rival[k][0] -= 200 - road[0].width;
                                } else {
                                    rival[k][1] = -1;
                                }
                            }
                        }
                    } else {
                        view_x -= 200 - road[0].width;
                        for (int k = 0; k < 3; k++) {
                            if (rival[k][1] >= 0) {
                                if (rival[k][0] > 0) {
                                    rival[k][0] += 200 - road[0].width;
                                } else {
                                    rival[k][1] = -1;
                                }
                            }
                        }
                    }
                    road_p = 0;
                    while (road_p < 10) {
                        // Refills all ten segments from the start of the new stage's road data.
                        road[road_p].loadSegment(road_addr, road_p, true);
                        ++road_p;
                    }
                    rest_time += (45000 / FRAME_RATE);
                    // choose Back image by stage
                    int[][] objIdx = {{0, 1, 2}, {3, 4, 5}, {7, 6, 8}, {9, 10, 2}, {11, 12, 13}, {3, 4, 5}};
                    int[][] skipCounts = {{7, 0, 0}, {2, 0, 0}, {4, 0, 0}, {1, 0, 5}, {2, 0, 0}, {0, 0, 0}};
                    // Frees the old background before loading the next one, which lowers peak
                    // memory use.
                    img[IMG_BACK] = null;
                    System.gc();

                    do {
                        file_open((stage == 0 || stage == 3 || stage == 4) ? FILE_STAGE : FILE_STAGE + 1);
                        skip_resource(stage / 2);
                        img[IMG_BACK] = load_image();
                        for (int k = 0; k < 3; k++) {
                            skip_resource(skipCounts[stage][k]);
                            obj_img[objIdx[stage][k]] = load_divide_image();
                        }
                    } while (!file_close());
                    System.gc();
                    draw_flag = true;
                    // Only the first stage shows the start countdown; later stages resume racing
                    // at once.
                    if (stage == 0) {
                        stat_cnt = 2;
                    } else {
                        stat_cnt = 3;
                    }
                    continue;
                case 2:
                    // Draws each countdown frame, and when start_cnt reaches 0 falls through to
                    // start running in the same frame.
                    if (--start_cnt == 0) {
                        stat_cnt++;
                    } else {
                        draw_game();
                        return -1;
                    }
                    // fall through once the countdown ends
                case 3:
                    // run_game returns false only when time has run out, having already set phase
                    // 4, and continue then handles that phase at once.
                    if (run_game()) {
                        return -1;
                    }
                    continue;
                case 4:
                    // The game-over screen lasts 100 frames unless KEY_A cuts it short.
                    if ((--over_cnt == 0) || ((key_push & KEY_A) != 0)) {
                        stat_cnt = 6;
                        continue;
                    } else {
                        draw_game();
                        return -1;
                    }
                case 5:
                    if ((--goal_cnt == 0) || ((key_push & KEY_A) != 0)) {
                        stat_cnt = 6;
                        continue;
                    } else {
                        draw_game();
                        return -1;
                    }
                case 6:
                    // Writes the best times, which the goal code in run_game may have lowered,
                    // before returning to the title.
                    save_config(false);
                    return TITLE_INIT;
                default:
                    continue;
            }
        }
    }

    /**
     * Steps the race one frame: the time check, then timers, rivals, collision or crash recovery,
     * movement along the road and curve drift, segment advance with branch and goal choice, the
     * goal sequence, car control, lane limits and the speed cap, then drawing. It returns false
     * only when time has run out.
     */
    public static boolean run_game() {
        int nextStage = -1;
        // The test is below zero, so the race continues through the frame in which rest_time is
        // exactly 0.
        if (rest_time < 0) {
            stat_cnt = 4;
            over_cnt = 100;
            return false;
        }
        // The race time stops and the clock stops falling once the goal sequence has begun.
        if (goal_cnt == 0) {
            ++lap;
            --rest_time;
        }
        if (extend_cnt > 0) {
            --extend_cnt;
        }
        move_rival();
        if (crash_cnt == 0) {
            check_crash();
        } else {
            speed = 0;
            // During the last 30 crash frames view_x eases 1/8 per frame toward the road centre,
            // or toward the centre of the car's lane on a split road. For example, on a single
            // road a view_x of 400 becomes 350.
            if (--crash_cnt < 30) {
                view_x = ((road[0].type == 0 ? 0
                        : (view_x > 0) ? road[0].width - 200 : -road[0].width + 200) + view_x * 7) / 8;
            }
        }
        // At the top speed of 2500 this is 156 units, so at most one segment boundary is crossed
        // per frame.
        road_z += speed / 16;
        // Centrifugal push outward on curves grows with the square of speed. For example, curve 10
        // at speed 2500 gives 10*2500*3400/2688000, which is 31.
        view_x += road[1].curve * speed * (speed + 900) / 2688000;
        if (road[0].type > 0) {
            // On split roads, a widening road carries the car outward with its lane.
            int drift = (road[1].width - road[0].width) * speed / 4096;
            view_x += view_x > 0 ? +drift : -drift;
        }
        // Adding 30720 keeps the left side of % positive when a left curve scrolls the background
        // backward.
        back_x = (back_x + 30720 + road[1].curve * speed / 16) % 30720;
        // next stage for the left/right branch; values <= 0 are goals
        int[][] stageJumps = {{1, 3}, {4, 2}, {-1, -1}, {2, 5}, {-2, -2}, {0, 0}};
        if (road_z >= 256) {
            if (inc_road()) {
                int next;
                if ((next = stageJumps[stage][((view_x < 0) ? 0 : 1)]) <= 0) {
                    goal_cnt = -1;
                    // A best time is kept only if it is strictly lower, so ties keep the older
                    // record.
                    if (lap < hi_score[-next]) {
                        hi_score[-next] = lap;
                    }
                } else {
                    // The new stage takes effect only after draw_game, so this frame still uses
                    // the old stage's colours; phase 1 then loads it on the next frame.
                    nextStage = next;
                    stat_cnt = 1;
                    extend_cnt = 64;
                    prev_lap = lap;
                }
            }
        }
        // After the finish, goal_cnt runs from -1 down to -16 to slide the goal banner; reaching a
        // type 3 segment starts a 40-frame stop, and when that ends phase 5 waits 120 frames.
        if (goal_cnt != 0) {
            if (goal_cnt > 0) {
                if (--goal_cnt == 0) {
                    stat_cnt = 5;
                    goal_cnt = 120;
                }
            } else {
                if (road[0].type == 3) {
                    goal_cnt = 40;
                } else {
                    if (goal_cnt > -16) {
                        --goal_cnt;
                    }
                }
            }
        }
        if (crash_cnt == 0) {
            control_car();
        }
        // The road's half-width at the car is blended from road[0] to road[1] by road_z. For
        // example, widths 200 and 400 at road_z 128 give 300.
        int roadWidth = (road[0].width * (256 - road_z) + road[1].width * road_z) / 256;
        boolean inRange = true;
        // Off the road the top speed drops, and the car can run at most 100 units past the edge.
        if (view_x < -roadWidth) {
            inRange = false;
            if (view_x < -roadWidth - 100) {
                view_x = -roadWidth - 100;
            }
        } else if (view_x > roadWidth) {
            inRange = false;
            if (view_x > roadWidth + 100) {
                view_x = roadWidth + 100;
            }
        }
        // On a split road the car must stay inside its lane, from 400 inside the outer edge out to
        // the edge itself; it can drift at most 50 further toward the middle.
        if (road[0].type > 0) {
            if (view_x > 0) {
                if (view_x < roadWidth - 400) {
                    inRange = false;
                    if (view_x < roadWidth - 450) {
                        view_x = roadWidth - 450;
                    }
                }
            } else {
                if (view_x > -roadWidth + 400) {
                    inRange = false;
                    if (view_x > -roadWidth + 450) {
                        view_x = -roadWidth + 450;
                    }
                }
            }
        }
        max_speed = inRange ? 2500 : 1200;
        // On narrow roads the top speed changes with curve times lateral position. For example,
        // curve 20 and view_x 100 take 38 off 2500.
        if (road[0].width < 450) {
            max_speed -= (max_speed * road[0].curve * view_x) / 131072;
        }

        draw_game();
        if (nextStage != -1) {
            stage = nextStage;
        }
        return true;
    }

    /**
     * Moves the active rivals by their speed relative to the car's speed and steers them within
     * the road. It then may spawn a rival in the last free slot found.
     */
    public static void move_rival() {
        int[] freeRival = null;
        int maxY = 0;
        for (int r = 0; r < 3; r++) {
            int[] rv;
            if ((rv = rival[r])[1] >= 0) {
                rv[1] += (rv[3] - speed) / 16;
                int seg;
                // seg is the window segment the rival is in; rivals beyond the window keep moving
                // in depth but are not steered.
                if ((seg = (rv[1] - projectionDepth) / 256) < 10) {
                    // A rival already past an edge and still moving outward has its lateral
                    // velocity cancelled.
                    if ((rv[0] < -road[seg].width && rv[2] < 0)
                            || (rv[0] > road[seg].width && rv[2] > 0)) {
                        rv[2] = 0;
                    }
                    rv[0] += rv[2] / 16;
                    // Two inverse-distance terms push the rival away from whichever edge is
                    // nearer, so it drifts back toward the centre.
                    rv[2] += 6144 / (road[seg].width + rv[0] + 448)
                            - 6144 / (road[seg].width - rv[0] + 448);
                    if (road[seg].type > 0) {
                        if (seg < 9) {
                            int slope = (road[seg + 1].width - road[seg].width) * rv[3] / 4096;
                            rv[0] += (rv[0] > 0 ? +slope : -slope);
                        }
                        rv[2] -= rv[0] > 0 ? (rv[0] - road[seg].width + 50) / 16
                                : (rv[0] + road[seg].width - 50) / 16;
                    }
                }
                // Rivals nearer than 48 or at least ten segments away are freed.
                if ((rv[1] < 48 || rv[1] >= 2560)) {
                    rv[1] = -1;
                }
                if (rv[1] > maxY) {
                    maxY = rv[1];
                }
            } else {
                freeRival = rv;
            }
        }
        // Spawns at most one rival per frame: 1 chance in 16, only when the car is above speed
        // 2000, a slot is free and the furthest rival is nearer than the spawn limit; stages 1 and
        // 4 use a shorter limit.
        if ((maxY < (stage == 1 || stage == 4 ? 1024 : 1184))
                && rnd(16) == 0 && speed > 2000 && freeRival != null) {
            if (road[7].type < 2) {
                int w = road[7].width;
                // On a single road the rival starts within half the road width of centre; on a
                // split road it is placed in one lane picked at random.
                freeRival[0] = road[7].type == 0 ? +rnd(w) - w / 2 : rnd(400)
                        + (rnd(2) == 0 ? w - 200 : -w + 200);
                freeRival[1] = 2048;
                freeRival[2] = 0;
                freeRival[3] = rnd(300) + 2000;
                // Faster rivals use sprite kind 1 and the rest use kind 0.
                freeRival[4] = freeRival[3] > 2150 ? 1 : 0;
            }
        }
    }

    /**
     * Finds at most one collision this frame, with a roadside object or a rival, and turns its
     * force into a spin.
     */
    public static void check_crash() {
        int force = 0;
        int objIdx;
        // An object on road[1] is hit only in the frame in which road_z crosses 224; its hit
        // half-width is its largest pattern width scaled by 6/8, plus 24. If this test fails for
        // any reason, the rivals are checked instead.
        if ((objIdx = road[1].objectIndex) >= 0 && objIdx < 13 && road_z < 224 && road_z + speed / 16 >= 224) {
            int half = (obj_pat[objIdx][0][0][0] / 8) * 6;
            half += 24;
            if (-view_x > road[1].objectOffset - half && -view_x < road[1].objectOffset + half) {
                force = speed;
                spin_speed = -view_x > road[1].objectOffset ? -force / 32 : force / 32;
            }
        } else {
            for (int r = 0; r < 3; r++) {
                int[] rv;
                // A rival is hit when it is in front within this frame's travel, less 40, and
                // within 48 units sideways; a faster rival gives a negative force and no spin.
                if ((rv = rival[r])[1] > 48 && rv[1] <= speed / 16 - 40
                        && (-view_x) + 48 > rv[0]
                        && (-view_x) - 48 < rv[0]) {
                    force = speed - rv[3];
                    spin_speed = -view_x > rv[0] ? -force / 32 : force / 32;
                    break;
                }
            }
        }
        // Spin strength grows with force. For example, force 2500 gives 35 frames, speed kept at
        // 162/256 per frame, a rotation step of 78 and handle 190.
        if (force > 0) {
            spin_r = spin_speed > 0 ? 32 : 224;
            spin_cnt = 16 + force / 128;
            spin_down = 240 - force / 32;
            handle = spin_speed * force / 1024;
        }
    }

    /**
     * Shifts the window one segment forward, copying each entry down, and loads the next segment
     * into road[9]. It returns true when the new road[0] has type 2, which run_game treats as a
     * checkpoint.
     */
    public static boolean inc_road() {
        road_z -= 256;
        road_f = !road_f;
        for (int k = 0; k < 9; k++) {
            road[k].copyFrom(road[k + 1]);
        }
        road[9].loadSegment(road_addr, road_p, view_x > 0);
        ++road_p;
        if (road[0].type == 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Updates speed, pose and steering in one of three modes: the goal run-out, normal driving or
     * spinning.
     */
    public static void control_car() {
        speed_down = false;
        if (goal_cnt != 0) {
            if (goal_cnt > 0) {
                // Stopping at the goal: speed falls by 63 per frame, the pose changes as speed
                // drops, and the car is drawn toward the centre.
                speed -= 63;
                if (speed < 0) {
                    speed = 0;
                }
                act = speed > 500 ? 0 : speed > 350 ? 3 : 4;
            } else {
                speed += (1500 - speed) / 32;
                act = 0;
            }
            view_x = view_x * 31 / 32;
        } else if (spin_cnt == 0) {
            if ((key_data & KEY_DOWN) != 0) {
                // Braking is stronger when the cap is lower: 27 per frame at 2500 and 47 off the
                // road.
                speed -= 85000 / (max_speed + 600);
                if (speed < 0) {
                    speed = 0;
                }
                speed_down = true;
            } else {
                // Below half the cap less 80, speed grows by 1/32 plus 5; above it, speed closes
                // 1/32 of the gap to the cap, which also slows a car over a lowered cap. For
                // example, speed 2000 at cap 2500 gains 15.
                speed += (speed < max_speed / 2 - 80) ? speed / 32 + 5 : (max_speed - speed) / 32;
            }
            if ((key_data & KEY_LEFT) != 0) {
                // Holding a direction settles handle at 33, since (33+11)*3/4 is 33, which moves
                // the car about 40 units per frame at speed 2500.
                handle += 11;
                act = 1;
            } else if ((key_data & KEY_RIGHT) != 0) {
                handle -= 11;
                act = 2;
            } else {
                act = 0;
            }
        } else {
            speed = speed * spin_down / 256;
            act = spin_r / 64 + 3;
            spin_r = (spin_r + 256 + spin_speed) % 256;
            spin_speed = spin_speed * 7 / 8;
            // A spin that ends below speed 100 turns into a 32-frame crash.
            if (--spin_cnt == 0) {
                if (speed < 100) {
                    crash_cnt = 32;
                    crash_x = view_x;
                }
            }
        }
        handle = handle * 3 / 4;
        view_x += speed * handle / 2048;
    }

    /**
     * Paints sky, background, road bands, objects and rivals from far to near, then the car,
     * smoke, banners and HUD.
     */
    public static void draw_game() {
        int backY = Y_BACK + (road[9].slopeOffset + road[1].height - road[1].slopeOffset) / 4;
        _gc.setColor(stage_color[stage][5]);
        _gc.fillRect(0, 16, SCREEN_WIDTH, backY - 16);
        int backOffset = back_x / 256;
        // Two copies of the background sit side by side at 120 - back_x/256 so the scroll wraps
        // without a gap.
        _gc.drawImage(img[IMG_BACK], SCREEN_WIDTH - backOffset - img[IMG_BACK].getWidth() - (SCREEN_WIDTH - 120),
                backY, 20);
        if (backOffset >= 0) {
            _gc.drawImage(img[IMG_BACK], SCREEN_WIDTH - backOffset - (SCREEN_WIDTH - 120),
                    backY, 20);
        }
        int edgeBias = 0;
        int edgeSlope = 0;
        // A local copy of the stripe phase, flipped per band, so the field keeps its value for the
        // next frame.
        boolean road_f = OutRun.road_f;
        RoadSegment cur;
        (cur = road[1]).depth = 298 - road_z;
        cur.slopeOffset = cur.height * (256 - road_z) / 256;
        cur.screenY = Y_HORIZON + 1974 / cur.depth + cur.slopeOffset / 4;
        cur.screenX = cur.curve * (256 - road_z) / 256;
        for (int s = 2; s < 10; s++) {
            RoadSegment prev = cur;
            (cur = road[s]).depth = prev.depth + 256;
            cur.slopeOffset = prev.slopeOffset + cur.height;
            cur.screenY = Y_HORIZON + 1974 / cur.depth + cur.slopeOffset / 4;
            cur.screenX = prev.screenX + cur.curve;
        }

        // draw segments from far to near
        for (int s = 9; s > 0; s--) {
            RoadSegment farSeg = road[s];
            RoadSegment nearSeg = road[s - 1];
            // A band is drawn only when the far edge is above the near one; otherwise a hill hides
            // it, but its objects and rivals are still drawn.
            if (farSeg.screenY < nearSeg.screenY) {
                int bandH = nearSeg.screenY - farSeg.screenY;
                _gc.setColor(stage_color[stage][(road_f ? 0 : 1)]);
                _gc.fillRect(0, farSeg.screenY, SCREEN_WIDTH, bandH);
                if (farSeg.type == 2) {
                    _gc.setColor(stage_color[stage][4]);
                    _gc.fillRect(0, farSeg.screenY, SCREEN_WIDTH, 1);
                }

                int leftX, rightX;
                if (s > 1) {
                    leftX = (view_x - nearSeg.width) * projectionDepth / nearSeg.depth + nearSeg.screenX;
                    rightX = (view_x + nearSeg.width) * projectionDepth / nearSeg.depth + nearSeg.screenX;
                } else {
                    // The nearest band uses the width blended by road_z directly, without
                    // perspective.
                    leftX = view_x - (nearSeg.width * (256 - road_z) + farSeg.width * road_z) / 256;
                    rightX = view_x + (nearSeg.width * (256 - road_z) + farSeg.width * road_z) / 256;
                }
                int farLeft = ((view_x - farSeg.width) * projectionDepth) / farSeg.depth + farSeg.screenX;
                int farRight = ((view_x + farSeg.width) * projectionDepth) / farSeg.depth + farSeg.screenX;
                int dLeft = leftX - farLeft;
                int dRight = rightX - farRight;
                // These constants make (c + d*y)/bandH equal the far edge x at farSeg.screenY and
                // the near edge x at nearSeg.screenY, interpolating the edges linearly per
                // scanline.
                int cLeft = farLeft * nearSeg.screenY - leftX * farSeg.screenY;
                int cRight = farRight * nearSeg.screenY - rightX * farSeg.screenY;
                if (nearSeg.type > 0) {
                    // The median on a split road is inset by 16800/depth on each side,
                    // interpolated in the same way.
                    int nearScale = (16800 / nearSeg.depth);
                    int farScale = (16800 / farSeg.depth);
                    edgeSlope = nearScale - farScale;
                    edgeBias = farScale * nearSeg.screenY - nearScale * farSeg.screenY;
                }
                _gc.setColor(stage_color[stage][(road_f ? 2 : 3)]);
                for (int y = nearSeg.screenY > SCREEN_HEIGHT
                        ? SCREEN_HEIGHT - 1 : nearSeg.screenY - 1; y >= farSeg.screenY; y--) {
                    int xl = (cLeft + (dLeft * y)) / bandH + SCREEN_WIDTH / 2;
                    int xr = (cRight + (dRight * y)) / bandH + SCREEN_WIDTH / 2;
                    // Everything left of the left edge and right of the right edge is painted in
                    // the roadside colour over the band.
                    if (xl > 0) {
                        _gc.fillRect(0, y, xl < SCREEN_WIDTH ? xl : SCREEN_WIDTH, 1);
                    }
                    if (xr < SCREEN_WIDTH) {
                        if (xr > 0) {
                            _gc.fillRect(xr, y, SCREEN_WIDTH - xr, 1);
                        } else {
                            _gc.fillRect(0, y, SCREEN_WIDTH, 1);
                        }
                    }
                    if (nearSeg.type > 0) {
                        int edgeOff = (edgeBias + y * edgeSlope) / bandH;
                        int edgeL = xl + edgeOff;
                        int edgeR;
                        if ((edgeR = xr - edgeOff) > edgeL) {
                            if (edgeR > 0) {
                                if (edgeL < SCREEN_WIDTH) {
                                    if (edgeL < 0) {
                                        edgeL = 0;
                                    }
                                    if (edgeR > SCREEN_WIDTH) {
                                        edgeR = SCREEN_WIDTH;
                                    }
                                    _gc.fillRect(edgeL, y, edgeR - edgeL, 1);
                                }
                            }
                        }
                    }
                }
            }
            if (farSeg.objectIndex >= 0) {
                draw_object(farSeg.objectIndex, farSeg.objectOffset,
                        farSeg.screenY, farSeg.depth, farSeg.screenX, farSeg.objectOffset > 0);
            }
            for (int r = 0; r < 3; r++) {
                int rd;
                if ((rd = rival[r][1]) >= 0) {
                    // A rival is drawn in the band whose depth range holds it, after that band's
                    // ground, with row and curve offset interpolated by its place in the band.
                    if (rd > nearSeg.depth && rd <= farSeg.depth) {
                        int rOff = rd - nearSeg.depth;
                        draw_enemy(rival[r][4],
                                rival[r][0],
                                Y_HORIZON + 1974 / rd + (farSeg.slopeOffset * rOff + nearSeg.slopeOffset * (256 - rOff)) / 1024,
                                rd,
                                (farSeg.screenX * rOff + nearSeg.screenX * (256 - rOff)) / 256,
                                (farSeg.screenX * rd / 16) < (rival[r][0] + view_x));
                    }
                }
            }
            road_f = !road_f;
        }
        if (pause_flag == false) {
            draw_soft_button("Pausar", "Sair");
        } else {
            draw_soft_button("Continuar", "Sair");
        }
        int carX = (SCREEN_WIDTH / 2);
        if (crash_cnt > 0) {
            carX += (view_x - crash_x);
        }
        // Braking poses follow the normal ones at an offset of 7.
        draw_car(act + (speed_down ? 7 : 0), carX, SCREEN_HEIGHT - 20);
        // Smoke shows when accelerating from low speed, cornering hard above 1400 with handle near
        // its 33 limit, or spinning above 300.
        if ((speed < max_speed / 2 - 80 && speed > 0 && !speed_down
                && spin_cnt == 0 && goal_cnt == 0 && over_cnt == 0)
                || (speed > 1400 && (handle >= 30 || handle <= -30)) || (speed > 300 && spin_cnt > 0)) {
            int smokeIdx = (common_counter % 3) * 2;
            _gc.drawImage(smoke_img[smokeIdx], carX - 2 - 32, SCREEN_HEIGHT - 26, 20);
            _gc.drawImage(smoke_img[smokeIdx + 1], carX + 2, SCREEN_HEIGHT - 26, 20);
        }
        // During the first 20 frames the start banner rises 2 pixels per frame and the signal
        // slides left.
        if (lap < 20) {
            _gc.drawImage(img[IMG_START], (SCREEN_WIDTH - img[IMG_START].getWidth()) / 2,
                    Y_START - lap * 2, 20);
            int signalX = 4 - lap;
            _gc.drawImage(img[IMG_SIGNAL], signalX, Y_SIGNAL, 20);
            if (start_cnt < 32) {
                // The light steps with the countdown: start_cnt 31..17 puts it 4 below Y_SIGNAL,
                // 16..1 puts it 14 below, and 0 shows the other sprite 24 below.
                _gc.drawImage(font_img[start_cnt == 0 ? SPR_SIGNAL + 1 : SPR_SIGNAL],
                        signalX + 5, Y_SIGNAL + 24 - ((start_cnt + 15) / 16) * 10, 20);
            }
        } else if (goal_cnt != 0) {
            // The goal banner slides down with goal_cnt from -1 to -16 and holds at 16 during the
            // stop.
            int goalOff = (goal_cnt < 0) ? -goal_cnt : 16;
            _gc.drawImage(img[IMG_GOAL], 28, Y_GOAL + 16 - goalOff, 20);
        } else if (over_cnt > 0) {
            draw_eng("FIM DE JOGO", 33, 56);
        } else if (extend_cnt > 0) {
            // The extra-time text blinks in 8-frame steps.
            if ((extend_cnt / 8) % 2 == 0) {
                draw_eng("TEMPO EXTRA", 32, 48);
            }
            draw_eng("VOLTA", 26, 58);
            draw_lap(prev_lap, 112, 58);
        } else {
            // The split-road sign shows only on a single road when this road_data byte for the
            // current group of 16 segments equals -2.
            if (road[0].type == 0 && road_data[road_addr + (road_p / 16 * 4) + 8 + 3] == -2) {
                _gc.drawImage(img[IMG_2WAY], 52, Y_2WAY, 20);
            }
        }

        _gc.setColor(stage_color[stage][6]);
        _gc.fillRect(0, 0, SCREEN_WIDTH, 16);
        draw_eng("VOLTA", 49, 6);
        draw_eng("TEMPO", 0, 6);

        if (lap > 0) {
            draw_lap(lap, 125, 6);
        }
        // Time left is shown in whole seconds rounded up.
        draw_value(((rest_time * FRAME_RATE + (1000 - 1)) / 1000), 45, 6, 0);
        if (pause_flag) {
            draw_center(0xff00ff, "PAUSA", 78);
        }
    }

    /**
     * On the five title pages, RIGHT and LEFT cycle the pages with wrap-around and reset the
     * scroll, and UP and DOWN scroll within a page. A scroll change is not painted until the next
     * forced redraw, which comes every 12 frames and also blinks the side arrows. KEY_A opens
     * music selection and SOFT_R quits.
     */
    public static int title() {
        if (stat_cnt < 5) {
            if ((key_repeat & KEY_A) != 0) {
                return SOUND_SELECT;
            }
            if ((key_repeat & KEY_RIGHT) != 0) {
                stat_cnt = (stat_cnt + 1) % 5;
                menu_current_page = 0;
                draw_flag = true;
            } else if ((key_repeat & KEY_LEFT) != 0) {
                stat_cnt = (stat_cnt + 4) % 5;
                menu_current_page = 0;
                draw_flag = true;
            }
            if ((key_repeat & KEY_DOWN) != 0) {
                menu_current_page = Math.min(menu_current_page + 1, menu_max_page);
            }
            if ((key_repeat & KEY_UP) != 0) {
                menu_current_page = Math.max(menu_current_page - 1, 0);
            }
            if ((common_counter % 12) == 0) {
                draw_flag = true;
            }
        }
        draw_title();
        if ((key_repeat & SOFT_R) != 0) {
            return QUIT;
        }
        return -1;
    }

    /**
     * Six lines of width 10, 8, ..., 0 form a downward triangle left of centre in the soft-key
     * bar.
     */
    public static void drawDownArrow() {
        _gc.setColor(0xffffff);
        for (int k = 0; k < 6; k++) {
            _gc.drawLine(SCREEN_WIDTH / 2 - 19 + k, SCREEN_HEIGHT - 16 + 5 + k,
                    SCREEN_WIDTH / 2 - 9 - k, SCREEN_HEIGHT - 16 + 5 + k);
        }
    }

    /**
     * Six lines of growing width form an upward triangle right of centre.
     */
    public static void drawUpArrow() {
        _gc.setColor(0xffffff);
        for (int k = 0; k < 6; k++) {
            _gc.drawLine(SCREEN_WIDTH / 2 + 14 - k, SCREEN_HEIGHT - 16 + 5 + k,
                    SCREEN_WIDTH / 2 + 14 + k, SCREEN_HEIGHT - 16 + 5 + k);
        }
    }

    /**
     * The right label is right-aligned 2 pixels from the edge, and both labels are vertically
     * centred in the 16-pixel bar.
     */
    public static void draw_soft_button(String left, String right) {
        _gc.setColor(0x000000);
        _gc.fillRect(0, SCREEN_HEIGHT - 16, SCREEN_WIDTH, 16);
        int stringWidth = Font.getDefaultFont().stringWidth(right);
        if (right != null) {
            draw_string(0xffffff, right, SCREEN_WIDTH - stringWidth - 2,
                    2 + (SCREEN_HEIGHT - 16) + (16 - fontHeight) / 2);
        }
        if (left != null) {
            draw_string(0xffffff, left, 0, 2 + (SCREEN_HEIGHT - 16) + (16 - fontHeight) / 2);
        }
    }

    public static void draw_select_sound() {
        if (draw_flag) {
            draw_flag = false;
            _gc.setColor(0x806020);
            _gc.drawRect(1, 1, SCREEN_WIDTH - 2, SCREEN_HEIGHT - 16);
            _gc.setColor(0xC0A040);
            _gc.drawRect(0, 0, SCREEN_WIDTH - 2, SCREEN_HEIGHT - 16);
            _gc.setColor(0x40A0A0);
            _gc.fillRect(2, 2, SCREEN_WIDTH - 4, SCREEN_HEIGHT - 18);
            draw_soft_button("Voltar", "Sair");

            draw_center(0xFFFF80, "Selecione a música", 2);
            int lineY = 30;

            // Centres the four choices, four font lines plus three 5-pixel gaps, between row 30
            // and the bottom bar.
            lineY = lineY + (SCREEN_HEIGHT - lineY - 18 - (_font.getHeight() * 4 + 15)) / 2;
            draw_center((sound_select == 0 ? 0xFFFFCC : 0x999999),
                    "Magical Sound Shower", lineY);
            lineY += (_font.getHeight() + 5);
            draw_center((sound_select == 1 ? 0xFFFFCC : 0x999999),
                    "Passing Breeze", lineY);
            lineY += (_font.getHeight() + 5);
            draw_center((sound_select == 2 ? 0xFFFFCC : 0x999999),
                    "Splash Wave", lineY);
            lineY += (_font.getHeight() + 5);
            draw_center((sound_select == 3 ? 0xFFFFCC : 0x999999),
                    "Música desligada", lineY);

            _gc.setColor(0x806020);
            _gc.drawLine(0, SCREEN_HEIGHT - 16, SCREEN_WIDTH, SCREEN_HEIGHT - 16);
            _gc.setColor(0xC0A040);
            _gc.drawLine(0, SCREEN_HEIGHT - 17, SCREEN_WIDTH, SCREEN_HEIGHT - 17);
        }
    }

    /**
     * Repaints the title only when draw_flag is set: tiled backdrop, a panel on pages after the
     * first, blinking side arrows, scroll arrows on the text pages, then the page content. Leaving
     * pause also forces a repaint.
     */
    public static void draw_title() {
        if (pause_flag) {
            pause_flag = false;
            draw_flag = true;
        }
        if (draw_flag) {
            draw_flag = false;
            // Tiles start at (-20, -10), so the pattern is offset and still covers the whole
            // screen.
            for (int y = -10; y < SCREEN_HEIGHT; y += img[IMG_AGES].getHeight()) {
                for (int x = -20; x < SCREEN_WIDTH; x += img[IMG_AGES].getWidth()) {
                    _gc.drawImage(img[IMG_AGES], x, y, 20);
                }
            }
            if (stat_cnt > 0) {

                _gc.setColor(0x806020);
                _gc.drawRect(1, 1, SCREEN_WIDTH - 2, SCREEN_HEIGHT - 18);
                _gc.setColor(0xC0A040);
                _gc.drawRect(0, 0, SCREEN_WIDTH - 2, SCREEN_HEIGHT - 18);
                _gc.setColor(0x40A0A0);
                _gc.fillRect(2, 2, SCREEN_WIDTH - 4, SCREEN_HEIGHT - 20);
            }
            if (stat_cnt < 5 && ((common_counter / 12) % 2) != 0) {
                _gc.setColor(0xffffff);
                for (int k = 0; k < 6; k++) {
                    _gc.drawLine(k, SCREEN_HEIGHT / 2 - k, k, SCREEN_HEIGHT / 2 + k);
                    _gc.drawLine(SCREEN_WIDTH - 1 - k, SCREEN_HEIGHT / 2 - k,
                            SCREEN_WIDTH - 1 - k, SCREEN_HEIGHT / 2 + k);
                }
            }
            draw_soft_button(null, "Sair");
            if (stat_cnt > 1) {
                if (menu_current_page < menu_max_page) {
                    drawDownArrow();
                }
                if (menu_current_page > 0) {
                    drawUpArrow();
                }
            }
            int logoY;
            switch (stat_cnt) {
                case 0:
                    // The logo is centred in the space left above the prompt and the 16-pixel
                    // strip.
                    logoY = (SCREEN_HEIGHT - (42 + fontHeight) - img[IMG_TITLE_LOGO].getHeight()) / 2;
                    // draw title logo
                    _gc.drawImage(img[IMG_TITLE_LOGO], (SCREEN_WIDTH - img[IMG_TITLE_LOGO].getWidth()) / 2,
                            logoY, 20);
                    draw_center(0xffffff, "Pressione 5 para jogar", logoY + 5 + img[IMG_TITLE_LOGO].getHeight());
                    _gc.setColor(0xF040A0);
                    _gc.fillRect(0, SCREEN_HEIGHT - 32, SCREEN_WIDTH, 16);
                    draw_center(0xFFFFFF, 24, SCREEN_HEIGHT - 32 + (16 - _font.getHeight()) / 2);
                    break;
                case 1:
                    draw_center(0xffff80, "Melhores Voltas", 6);
                    int lineStep = (2 * _font.getHeight() + 4);
                    for (int idx = 0, y = 6 + _font.getHeight() + 4; idx < 3; idx++, y += lineStep) {
                        draw_string(0xffc040, (idx + 26), 16, y);
                        draw_lap_bg(0xffffff, hi_score[idx], 60, y + _font.getHeight() + 2);
                    }
                    break;
                case 2: // story
                    draw_center(0xffff80, "OBJETIVO", 4);
                    // draw_vertical_center returns the last page index, which limits scrolling in
                    // title.
                    menu_max_page = draw_vertical_center(0xffffff, "Atravesse o país em alta velocidade, passando por "
                            + "todos checkpoints na sua jornada para ser o melhor! "
                            + "Quão longe poderá você ir?\n Só o tempo irá dizer...", 20, menu_current_page);
                    break;
                case 3: // controls
                    draw_center(0xffff80, "INSTRUÇÕES", 4);
                    menu_max_page = draw_vertical_center(0xffffff, "Seu carro sempre irá acelerar até a velocidade máxima. "
                            + "DIREITA:Virar p/ direita\nESQUERDA: Virar p/ esquerda\nBAIXO: frear", 20, menu_current_page);
                    break;
                case 4: // about
                    menu_max_page = draw_vertical_center(0xffffff, "NORTHWIND GAMES\nVersão 1.0\nwww.northwindgames.example "
                            + "(c) 2006 NORTHWIND GAMES.\nTodos direitos reservados\n"
                            + "O uso deste programa está sujeito aos termos da licença de software descritos integralmente em: "
                            + "www.northwindgames.example\nDistribuído e localizado por BLUEHARBOR DIGITAL\nAtendimento:\n"
                            + "sac@blueharbor.example", 4, menu_current_page);
                    break;
            }
            System.gc();
        }
    }

    /**
     * Draws a frame count as minutes, seconds and hundredths from right to left, x being the right
     * edge. For example, 1000 frames at FRAME_RATE 80 are 8000 hundredths, drawn as 1, separator,
     * 20, separator, 00.
     */
    public static void draw_lap(int value, int x, int y) {
        int hundredths;
        int xHundredths = draw_value((hundredths = value * FRAME_RATE / 10) % 100, x, y, 2) - 6;
        int seconds = hundredths / 100;
        _gc.drawImage(font_img[38], xHundredths, y, 20);
        int xSec = draw_value(seconds % 60, xHundredths, y, 2) - 5;
        int minutes = seconds / 60;
        _gc.drawImage(font_img[37], xSec, y, 20);
        draw_value(minutes, xSec, y, 0);
    }

    /**
     * Text form of the same time, M'SS"hh. For example, 8000 hundredths gives 1'20"00.
     */
    public static void draw_lap_bg(int color, int time, int x, int y) {
        StringBuffer buffer = new StringBuffer();
        int hundredths = time * FRAME_RATE / 10;
        buffer.append(hundredths / 6000);
        int rem = hundredths % 6000;
        buffer.append("'" + (rem / 1000));
        int rem2 = (rem % 1000);
        buffer.append(rem2 / 100);
        int rem3 = (rem2 % 100);
        buffer.append("\"" + (rem3 / 10));
        buffer.append(rem3 % 10);
        draw_string(color, buffer.toString(), x, y);
    }

    /**
     * Bitmap text: each character code minus 54 picks a glyph, so 'A' lands on 11, just after the
     * digit glyphs at 1..10 that draw_value uses. Letters advance 6 pixels and spaces 4.
     */
    public static void draw_eng(String text, int x, int y) {
        int width = 6;
        for (int k = 0; k < text.length(); k++) {
            if (text.charAt(k) != ' ') {
                _gc.drawImage(font_img[text.charAt(k) - 54], x, y, 20);
                x += width;
            } else {
                x += 4;
            }
        }
    }

    /**
     * Draws digits right to left ending at x, with at least count digits zero-padded and at least
     * one; it returns the left x. For example, value 7 with count 2 draws 07 and returns x-12.
     */
    public static int draw_value(int value, int x, int y, int count) {
        do {
            x -= 6;
            _gc.drawImage(font_img[(value % 10) + 1], x, y, 20);
            value /= 10;
        } while (--count > 0 || value > 0);
        return x;
    }

    public static void draw_car(int idx, int x, int y) {
        int[][] pat;
        // The pattern is centred on x, with its bottom at y.
        int halfW = (pat = car_pat[idx])[0][0] / 2;
        int baseH = pat[0][1];
        for (int k = 1; k < pat.length; k++) {
            _gc.drawImage(car_img[pat[k][0]], x - halfW + pat[k][1], y - baseH + pat[k][2], 20);
        }
    }

    public static void draw_enemy(int kind, int offX, int y, int depth, int baseX, boolean mirror) {
        _draw_obj(enemy_img[kind], enemy_pat[kind], offX, y, depth, baseX, mirror);
    }

    public static void draw_object(int objIndex,
            int offset, int screenY, int depth, int screenX, boolean mirror) {
        // Maps the segment's object index to an image slot; several indices share or move slots.
        int kind = new int[]{0, 1, 2, 3, 4, 5, 6, 11, 12, 9, 10, 2, 13, 7, 8, 14}[objIndex];
        _draw_obj(obj_img[kind], obj_pat[kind], offset, screenY, depth, screenX, mirror);
    }

    public static void _draw_obj(Image[] images, int[][][] pats, int offX, int y,
            int depth, int baseX, boolean mirror) {
        // Sprites nearer than 48 are not drawn.
        if (depth < 48) {
            return;
        }
        // sprite size level by distance
        int sizeIdx = (depth < 128 ? 0 : (depth < 200 ? 1 : (depth < 394 ? 2 : (depth < 821 ? 3 : 4))));

        // Tables hold two entries per size level, plain then mirrored. For example, depth 300 is
        // level 2, giving entry 4 or 5.
        int[][] sprite = pats[sizeIdx * 2 + (mirror ? 1 : 0)];
        // Projects the world offset like the road edges, then centres the sprite on it.
        int x = (view_x + offX) * projectionDepth / depth + baseX + SCREEN_WIDTH / 2 - sprite[0][0] / 2;
        int top = y - sprite[0][1];
        for (int k = 1; k < sprite.length; k++) {
            _gc.drawImage(images[sprite[k][0]], x + sprite[k][1], top + sprite[k][2], 20);
        }
    }
}
