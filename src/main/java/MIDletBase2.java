/*
 * Runs a fixed-rate game loop on a full-screen canvas and gives the subclass static helpers for
 * input, text, resources and saves. startApp builds the canvas, an off-screen image with its
 * Graphics, and a thread that calls frame until quitApp is set. Each frame snapshots the key bits
 * that the canvas callbacks gathered and lets the subclass draw into the buffer through
 * draw_synch. It then requests a repaint that copies the buffer to the screen and calls
 * game_synch, whose result sets how long the frame lasts. The file helpers share one open stream
 * and a failure flag that file_close reports.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/*
 * The base of the MIDlet: a full-screen canvas with an off-screen buffer, the frame loop,
 * the keys, text, the resource files and the record store.
 *
 * A resource file is a run of resources, each an int length and that many bytes. An image is a PNG;
 * a divided image is a short count n, n pieces (x, y, width, height as shorts) and the PNG they cut.
 */
public abstract class MIDletBase2
        extends MIDlet implements Runnable {

    // frame period in ms
    public static int FRAME_RATE = 80;
    /**
     * Set in startApp after full-screen mode is switched on, so both stay zero until the canvas
     * exists.
     */
    public static int SCREEN_WIDTH, SCREEN_HEIGHT;
    /**
     * Draws into the off-screen buffer, so text and bars appear only when paint copies the buffer.
     */
    public static Graphics _gc;
    public static Font _font;
    public static int fontHeight;
    public static boolean paint_flag, pause_flag, quitApp;
    public static int common_counter;
    /**
     * Each key is a single bit, so several held keys combine in one int with OR.
     */
    public static final int KEY_UP = 1;
    public static final int KEY_DOWN = 2;
    public static final int KEY_LEFT = 4;
    public static final int KEY_RIGHT = 8;
    public static final int KEY_A = 16;
    public static final int SOFT_L = 32;
    public static final int SOFT_R = 64;
    // key: held now; key_data: held this frame; key_push: pressed since the last frame; key_repeat: pushed or auto-repeated
    public static int key, key_data, key_push, key_repeat;
    public static Random random = new Random();
    /**
     * key_hit keeps bits pressed since the last frame even if the key was already released;
     * key_time counts frames with the same keys held; progress accumulates add_progress.
     */
    static int key_hit, key_time, progress;
    static Canvas canvas;
    static Image buffer;
    static DataInputStream file;
    static boolean file_ok;
    /**
     * Indexed by the int overloads of draw_string and draw_center; an entry not set here stays
     * null.
     */
    static String[] string_data = new String[29];

    static {
        string_data[24] = "(c) 2006 NORTHWIND GAMES";
        string_data[26] = "Meta 1";
        string_data[27] = "Meta 2";
        string_data[28] = "Meta 3";
    }

    private Thread loop;

    public abstract int game_synch();

    public abstract void draw_synch(Graphics graphics);

    protected void startApp() {
        // startApp can run again after a pause, and this guard stops it making a second canvas and
        // thread.
        if (loop == null) {
            canvas = new Canvas() {
                protected void paint(Graphics g) {
                    g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                }

                protected void keyPressed(int code) {
                    int bit = key_bit(code);
                    key |= bit;
                    key_hit |= bit;
                }

                protected void keyReleased(int code) {
                    key &= ~key_bit(code);
                }
            };
            // Full-screen mode is set before the size is read so the buffer covers the whole
            // display.
            canvas.setFullScreenMode(true);
            SCREEN_WIDTH = canvas.getWidth();
            SCREEN_HEIGHT = canvas.getHeight();
            buffer = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
            _gc = buffer.getGraphics();
            _font = Font.getDefaultFont();
            fontHeight = _font.getHeight();
            paint_flag = true;
            quitApp = false;
            Display.getDisplay(this).setCurrent(canvas);
            loop = new Thread(this);
            loop.start();
        }
    }

    protected void pauseApp() {
        pause_flag = true;
    }

    protected void destroyApp(boolean unconditional) {
        quitApp = true;
    }

    public void run() {
        while (!quitApp) {
            long start = System.currentTimeMillis();
            // The time frame took is subtracted from the period it asked for: 80 requested and 30
            // spent sleeps 50, while an overrun still sleeps 1 ms.
            long rest = frame() - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
        notifyDestroyed();
    }

    // one frame: read the keys, run the game on the buffer, show it; answers the ms to wait
    final int frame() {
        // The loop thread holds the class lock for a whole frame, so other code synchronized on
        // this class waits until the frame ends.
        synchronized (MIDletBase2.class) {
            // OR-ing in key_hit makes a key that was pressed and released between two frames still
            // count as held for one frame.
            key_data = key | key_hit;
            key_push = key_hit;
            key_hit = 0;
            // A new press or releasing every key restarts the count at 0; otherwise it grows by
            // one per frame.
            key_time = (key_push != 0 || key_data == 0) ? 0 : key_time + 1;
            // Holding one key gives a push at key_time 0, nothing for frames 1 to 9, then a repeat
            // at 10, 12, 14 and so on.
            key_repeat = key_push | ((key_time > 8 && key_time % 2 == 0) ? key_data : 0);
            // Drawing happens before game_synch, so each frame shows the state left by the
            // previous frame's logic.
            draw_synch(_gc);
            canvas.repaint();
            common_counter++;
            return game_synch();
        }
    }

    /**
     * Codes -6 and -7 and the 5 key are checked before game actions, so they win over whatever
     * action the device gives them; an unknown code gives 0 and leaves key unchanged.
     */
    static int key_bit(int code) {
        if (code == -6) {
            return SOFT_L;
        }
        if (code == -7) {
            return SOFT_R;
        }
        if (code == Canvas.KEY_NUM5) {
            return KEY_A;
        }
        switch (canvas.getGameAction(code)) {
            case Canvas.UP:
                return KEY_UP;
            case Canvas.DOWN:
                return KEY_DOWN;
            case Canvas.LEFT:
                return KEY_LEFT;
            case Canvas.RIGHT:
                return KEY_RIGHT;
            case Canvas.FIRE:
                return KEY_A;
        }
        return 0;
    }

    // loading bar; init_data's steps add up to 224
    public static void add_progress(int n) {
        // Progress is cumulative and the fill is clamped at 224. With a width of 176 and a
        // progress of 112, the fill is 112 * 160 / 224 = 80 pixels. The outline is one pixel
        // narrower because drawRect covers width+1 pixels.
        progress += n;
        _gc.setColor(0xffffff);
        _gc.drawRect(8, SCREEN_HEIGHT / 2 - 4, SCREEN_WIDTH - 17, 8);
        _gc.fillRect(8, SCREEN_HEIGHT / 2 - 4, Math.min(progress, 224) * (SCREEN_WIDTH - 16) / 224, 8);
    }

    public static int rnd(int n) {
        return random.nextInt(n);
    }

    public static void draw_string(int color, String text, int x, int y) {
        _gc.setColor(color);
        _gc.setFont(_font);
        _gc.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void draw_string(int color, int text, int x, int y) {
        draw_string(color, string_data[text], x, y);
    }

    public static void draw_center(int color, String text, int y) {
        // When the text is wider than the screen, x goes negative and both ends are clipped.
        draw_string(color, text, (SCREEN_WIDTH - _font.stringWidth(text)) / 2, y);
    }

    public static void draw_center(int color, int text, int y) {
        draw_center(color, string_data[text], y);
    }

    // draws page `page` of the text, broken into lines that fit the screen, centred between y and the soft keys;
    // answers the last page index
    public static int draw_vertical_center(int color, String text, int y, int page) {
        Vector lines = new Vector();
        String line = "";
        int k = 0;
        while (k < text.length()) {
            int end = k;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
                end++;
            }
            String word = text.substring(k, end);
            // Breaks only when the line already holds text, so a word wider than the screen keeps
            // a line of its own, unbroken.
            if (line.length() > 0 && _font.stringWidth(line + " " + word) > SCREEN_WIDTH - 8) {
                lines.addElement(line);
                line = word;
            } else {
                line = line.length() > 0 ? line + " " + word : word;
            }
            // A newline ends the line even if more words would fit.
            if (end < text.length() && text.charAt(end) == '\n') {
                lines.addElement(line);
                line = "";
            }
            k = end + 1;
        }
        lines.addElement(line);
        int lineHeight = fontHeight + 2;
        // 18 pixels are kept free at the bottom. With a height of 208, y of 20 and a font of 16,
        // lineHeight is 18 and perPage is 9, so 20 lines make pages 0 to 2.
        int perPage = (SCREEN_HEIGHT - 18 - y) / lineHeight;
        int first = page * perPage;
        int count = Math.min(perPage, lines.size() - first);
        // A short page is centred in the space. For example, 3 lines out of 9 move down by 6 * 18
        // / 2 = 54 pixels.
        y += (perPage - count) * lineHeight / 2;
        for (int n = 0; n < count; n++, y += lineHeight) {
            draw_center(color, (String) lines.elementAt(first + n), y);
        }
        return (lines.size() - 1) / perPage;
    }

    public static void file_open(String name) {
        // The name is looked up as a resource of this class; a missing file leaves file null and
        // file_ok false.
        InputStream in = MIDletBase2.class.getResourceAsStream(name);
        file = in == null ? null : new DataInputStream(in);
        file_ok = in != null;
    }

    // numbered file n of the jar: /n.bin
    public static void file_open(int number) {
        file_open("/" + number + ".bin");
    }

    public static byte[] load_resource() {
        try {
            // The length is a big-endian int, as DataInputStream reads it.
            byte[] data = new byte[file.readInt()];
            file.readFully(data);
            return data;
        } catch (Exception e) {
            // Any failure, including no open file or a truncated resource, clears file_ok until
            // the next file_open.
            file_ok = false;
            return null;
        }
    }

    public static void skip_resource(int count) {
        while (count-- > 0) {
            // Whole resources are read and discarded; a failure shows only in file_ok.
            load_resource();
        }
    }

    public static Image load_image() {
        try {
            byte[] data = load_resource();
            // A null from load_resource throws here and is caught, so the result is null.
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            file_ok = false;
            return null;
        }
    }

    public static Image[] load_divide_image() {
        try {
            byte[] data = load_resource();
            DataInputStream table = new DataInputStream(new ByteArrayInputStream(data));
            Image[] pieces = new Image[table.readShort()];
            // The PNG begins after the 2-byte count and 8 bytes per piece, so 3 pieces put it at
            // byte 26.
            int png = 2 + pieces.length * 8;
            Image sheet = Image.createImage(data, png, data.length - png);
            for (int k = 0; k < pieces.length; k++) {
                // Java evaluates arguments left to right, so the four shorts are read as x, y,
                // width and height in order.
                pieces[k] = Image.createImage(sheet, table.readShort(), table.readShort(),
                        table.readShort(), table.readShort(), Sprite.TRANS_NONE);
            }
            return pieces;
        } catch (Exception e) {
            file_ok = false;
            return null;
        }
    }

    // false when a read since file_open failed
    public static boolean file_close() {
        try {
            file.close();
        } catch (Exception e) {
        }
        // Later loads fail and clear file_ok until another file_open.
        file = null;
        return file_ok;
    }

    // the record `name`, or null when nothing is saved
    public static byte[] read_sram(String name) {
        try {
            // The store is opened without creating it, so a name never written throws and the
            // result is null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static void write_sram(String name, byte[] data, boolean energy) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // The first write adds the record, which gets ID 1 in a new store; later writes
            // overwrite ID 1, matching read_sram. Errors are swallowed, so the caller is never
            // told a save failed.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
