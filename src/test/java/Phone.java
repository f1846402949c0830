/*
 * Starts the game in MicroEmulator's headless host and gives the tests waits, key presses and
 * reflective access to the canvas's private fields and methods. Everything is paced by the
 * canvas's frameCount: frame waits for it to change, press spaces the key down and up across
 * frames, and await polls a condition until a deadline. The higher steps (choose, startLevel0,
 * saveLevel, continueAt, backToMenuFromPlay) assume the menu cursor is on entry 0. They chain
 * these primitives and return only once the game has reached the state they name.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet as the phone does, through MicroEmulator's headless host, and plays
 * its GameCanvas with key presses. Each start is a new phone with an empty record store.
 */
final class Phone
{
    /**
     * Key code sent for the left soft key, which the tests use to open the pause menu and to leave
     * Help.
     */
    static final int SOFT_LEFT = -6;

    final Sniper midlet;
    final GameCanvas canvas;
    final int up;
    final int down;
    final int left;
    final int right;
    final int fire;

    Phone() throws Exception
    {
        // The static defaults of a freshly loaded Sniper class.
        Sniper.soundEnabled = true;
        Sniper.musicOn = false;
        Sniper.savedLevel = -1;
        // The system class loader option makes the MIDlet use the same Sniper class whose statics
        // were just reset, which the cast on the next line also needs.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Sniper"});
        midlet = (Sniper) MIDletBridge.getCurrentMIDlet();
        Display display = Display.getDisplay(midlet);
        // The loop polls up to 500 times at 10 ms, about five seconds. If no screen appears in
        // that time, canvas is null and the getKeyCode calls below throw.
        for (int n = 0; n < 500 && display.getCurrent() == null; n++)
        {
            Thread.sleep(10);
        }
        canvas = (GameCanvas) display.getCurrent();
        // Key codes are read from the canvas, so presses match the device's own mapping for each
        // game action.
        up = canvas.getKeyCode(Canvas.UP);
        down = canvas.getKeyCode(Canvas.DOWN);
        left = canvas.getKeyCode(Canvas.LEFT);
        right = canvas.getKeyCode(Canvas.RIGHT);
        fire = canvas.getKeyCode(Canvas.FIRE);
    }

    /** A started phone on the main menu. */
    static Phone atMenu() throws Exception
    {
        Phone phone = new Phone();
        phone.await("state", 3);
        return phone;
    }

    /** Waits until the game loop has finished its current pass and sleeps before the next. */
    void frame()
    {
        // Waits up to 2 s. A change in frameCount means the loop has run at least one more pass.
        final int seen = i("frameCount");
        await(() -> i("frameCount") != seen, 2000);
    }

    /** A short press: the key is down for one pass of the game loop, then one idle pass follows. */
    void press(int key)
    {
        // Every step waits on frameCount, so one press costs about four loop passes; a call such
        // as press(right, 14) costs fourteen times that.
        frame();
        canvas.keyPressed(key);
        frame();
        canvas.keyReleased(key);
        frame();
        frame();
    }

    void press(int key, int times)
    {
        for (int n = 0; n < times; n++)
        {
            press(key);
        }
    }

    /** Moves the menu cursor to an entry and confirms it. */
    void choose(int entry)
    {
        press(down, entry);
        press(fire);
    }

    void await(String field, int value)
    {
        // The extra frame lets the game run one whole pass in the new state before the caller
        // sends keys.
        await(() -> i(field) == value, 10000);
        frame();
    }

    void await(BooleanSupplier condition, long millis)
    {
        long end = System.currentTimeMillis() + millis;
        // Polls every millisecond. On timeout the error reports state and subState to show where
        // the game stalled, and an interrupt also becomes an AssertionError, so callers declare no
        // checked exception.
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out; state " + i("state") + "/" + i("subState"));
            }
            try
            {
                Thread.sleep(1);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until no MusicStarter thread is left: each track asked for has started, or failed to. */
    void awaitMusicStarters()
    {
        // Threads are matched by class, so this relies on MusicStarter being a Thread subclass;
        // the wait gives up after 5 s.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof MusicStarter), 5000);
    }

    /** New game from the menu, through its dialog and the opening pan, ready to aim. */
    void startLevel0()
    {
        // The two fire presses close level 0's opening dialog here. The pan must then finish
        // before aiming, because cameraX and cameraY still move during it.
        choose(0);
        await("subState", 6);
        press(fire);
        press(fire);
        await("subState", 0);
        await(() -> !z("panning"), 5000);
        frame();
    }

    /** True while the MIDlet's player has started the given track. */
    boolean playing(int track)
    {
        Player player = Sniper.getPlayer(midlet);
        // All three must hold: the right track number, a player, and the STARTED state, so a
        // player that is not yet started counts as not playing.
        return midlet.track == track && player != null && player.getState() == Player.STARTED;
    }

    /** Fires once the previous shot's muzzle flash has run out, as a second shot needs. */
    void shoot()
    {
        // The wait ends at once when no shot has been fired yet.
        await(() -> i("muzzleFlash") == 0, 2000);
        press(fire);
    }

    /** From play, the pause menu's last row returns to the menu; outside play, nothing is pressed. */
    void backToMenuFromPlay()
    {
        // State 4 is play. Returning early lets the @After hooks run after tests that have already
        // left play.
        if (i("state") != 4)
        {
            return;
        }
        // SOFT_LEFT opens the pause menu, and up from its first row reaches the last row.
        press(SOFT_LEFT);
        press(up);
        press(fire);
        await("state", 3);
    }

    /** Saves a level reached and reopens the menu, which reads the record as it opens. */
    void saveLevel(int level) throws Exception
    {
        // Byte 2 holds the level. A new store gets the record as ID 1 through addRecord, and later
        // saves overwrite that ID with setRecord.
        byte[] record = {1, 0, (byte) level};
        RecordStore store = RecordStore.openRecordStore("savedata", true);
        if (store.getNumRecords() == 0)
        {
            store.addRecord(record, 0, 3);
        }
        else
        {
            store.setRecord(1, record, 0, 3);
        }
        store.closeRecordStore();
        // The game reads the record only when the menu opens, so the helper opens About (entry 3)
        // and confirms back to make the menu open again.
        choose(3);
        await("state", 7);
        press(fire);
        await("state", 3);
    }

    /** Saves a level reached and starts it through Continue. */
    void continueAt(int level) throws Exception
    {
        saveLevel(level);
        choose(1);
        await("state", 4);
        // State 4 arrives before the level has finished loading, so the helper also waits for the
        // saved level, subState 0 and loading false.
        await(() -> i("level") == level && i("subState") == 0 && !z("loading"), 10000);
        frame();
    }

    static byte[] savedRecord() throws Exception
    {
        // The store is opened without create, so this throws when no record store exists yet.
        RecordStore store = RecordStore.openRecordStore("savedata", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    int[] actor(int index)
    {
        // The returned array is the game's live record, so later reads of it see the game's
        // updates.
        return (int[]) ((java.util.Vector) get("actors")).elementAt(index);
    }

    int i(String field)
    {
        return ((Integer) get(field)).intValue();
    }

    boolean z(String field)
    {
        return ((Boolean) get(field)).booleanValue();
    }

    Object get(String field)
    {
        return get(canvas, field);
    }

    void set(String field, Object value)
    {
        set(canvas, field, value);
    }

    Object call(String method, Object... args)
    {
        return call(canvas, method, args);
    }

    /**
     * Reflection errors become AssertionErrors, so tests fail with the cause and declare no
     * checked exceptions.
     */
    static Object get(Object target, String field)
    {
        try
        {
            return field(target, field).get(target);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String field, Object value)
    {
        try
        {
            field(target, field).set(target, value);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    static Object call(Object target, String name, Object... args)
    {
        // Takes the first declared method with that name and argument count. Overloads with the
        // same count are not told apart, and inherited methods are not searched.
        for (Method method : target.getClass().getDeclaredMethods())
        {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length)
            {
                method.setAccessible(true);
                try
                {
                    return method.invoke(target, args);
                }
                catch (java.lang.reflect.InvocationTargetException e)
                {
                    throw new AssertionError(e.getCause());
                }
                catch (IllegalAccessException e)
                {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    private static Field field(Object target, String name) throws NoSuchFieldException
    {
        // getDeclaredField sees only fields declared on the target's own class.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
