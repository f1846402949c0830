/*
 * Exercises the canvas's script interpreter, actor and breakable records, win and loss conditions,
 * box test, resource loading, key mapping, music player and loading ramp directly, through Phone's
 * reflective calls and field writes. The @Before hook puts in empty actor, event and breakable
 * lists and fresh layer counts, so each test builds only the records it needs. Scripts are given
 * to runScript as a table of one script. The key test pauses the MIDlet first so the game loop
 * does not act on its presses.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;

/**
 * The rules that the jobs rest on, reached through the running game's private members. One phone
 * for the class, kept on the main menu, whose ticks touch none of the play state used here.
 */
public class RulesTest
{
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception
    {
        phone = Phone.atMenu();
    }

    @Before
    public void onMenu()
    {
        phone.await("state", 3);
        phone.set("actors", new Vector());
        phone.set("actorLayerCounts", new int[6]);
        phone.set("events", new Vector());
        phone.set("breakables", new Vector());
    }

    private void run(int... script)
    {
        // Values are narrowed to bytes, so negative opcodes such as -20 keep their signed value,
        // while anything above 127 would wrap.
        byte[] bytes = new byte[script.length];
        for (int n = 0; n < script.length; n++)
        {
            bytes[n] = (byte) script[n];
        }
        // Replacing the script table with a single entry lets runScript(0) run exactly this
        // script.
        phone.set("scripts", new byte[][] {bytes});
        phone.call("runScript", 0);
    }

    private boolean condition(int condition)
    {
        return ((Boolean) phone.call("checkCondition", condition)).booleanValue();
    }

    private static boolean intersects(int... box)
    {
        // Eight ints, used by the tests as x, y, width and height of the first box, then of the
        // second.
        Object[] args = new Object[8];
        for (int n = 0; n < 8; n++)
        {
            args[n] = box[n];
        }
        return ((Boolean) Phone.call(phone.canvas, "intersects", args)).booleanValue();
    }

    @Test
    public void scriptConditionalBlocksRunTheirTakenPartOrTheirElsePart()
    {
        // Both fields start from known values, so each assertion shows which branch ran.
        phone.set("darkenMarkedTiles", false);
        phone.set("layerCount", 3);
        // Condition 1 is true: the block runs (32 1) and its else part (31 5) is skipped.
        run(-20, 1, 1, 32, 1, -22, 31, 5, -21);
        assertTrue(phone.z("darkenMarkedTiles"));
        assertEquals(3, phone.i("layerCount"));
        // conditionMet is still false after the taken block.
        assertFalse(phone.z("conditionMet"));
        // Condition 0 is false: the block (32 0) is skipped and the else part runs.
        run(-20, 0, 1, 32, 0, -22, 31, 5, -21);
        assertTrue(phone.z("darkenMarkedTiles"));
        assertEquals(5, phone.i("layerCount"));
        // An unknown opcode is skipped as one byte, and what follows runs as opcodes.
        run(99, 31, 4);
        assertEquals(4, phone.i("layerCount"));
    }

    @Test
    public void actorRecordsCountOnlyAutomaticIdsAndStayGroupedByLayer()
    {
        // Records: type, state, flags, facing, x tile and pixel, y tile and pixel, layer, anim, id.
        run(29, 9, 3,
            0, 0, 4, 1, 5, 8, 2, 0, 2, 0, -1,
            8, 0, 0x18, 1, 1, 0, 3, 4, 1, 0, -1,
            1, 0, 4, 1, 2, 0, 2, 0, 2, 0, 7);
        // Only records with id -1 get automatic ids and are counted: the soldier gets 0 and the
        // vehicle 1, leaving nextActorId at 2. The type-1 record with fixed id 7 adds to no total.
        assertEquals(1, phone.i("soldierTotal"));
        assertEquals(1, phone.i("soldiersAlive"));
        assertEquals(1, phone.i("vehicleTotal"));
        assertEquals(1, phone.i("vehicleTargetTotal"));
        assertEquals(0, phone.i("soldierTargetTotal"));
        assertEquals(2, phone.i("nextActorId"));
        // The layer-1 vehicle comes first; each layer-2 actor goes after the last of its layer.
        assertEquals(8, phone.actor(0)[0]);
        assertEquals(1, phone.actor(0)[10]);
        assertEquals(0, phone.actor(1)[10]);
        // The x of 88 is tile 5 and pixel 8, 5 * 16 + 8; y tile 2 with pixel 0 gives 32.
        assertEquals(88, phone.actor(1)[4]);
        assertEquals(32, phone.actor(1)[5]);
        assertEquals(7, phone.actor(2)[10]);
        // Counts are indexed by layer: one actor on layer 1 and two on layer 2.
        assertArrayEquals(new int[] {0, 1, 2, 0, 0, 0}, (int[]) phone.get("actorLayerCounts"));
        // Models: types 0 and 1 share model 0, and other types use model type - 1.
        assertEquals(7, phone.actor(0)[14]);
        assertEquals(0, phone.actor(2)[14]);
    }

    @Test
    public void breakableAndEventRecordsAreStoredAsTheScriptGivesThem()
    {
        phone.set("breakableCount", 0);
        // Opcode 17 takes a count of 2 and then four bytes per breakable. Opcode 22 takes a count
        // of 1 and then eight bytes per event, whose second and third bytes appear swapped in the
        // stored record.
        run(17, 2, 2, 3, 4, 1, 2, 5, 6, -1, 22, 1, 10, 1, 2, 9, 3, 4, 5, 6);
        assertEquals(2, phone.i("breakableCount"));
        assertArrayEquals(new int[] {2, 5, 6, -1}, (int[]) ((Vector) phone.get("breakables")).elementAt(1));
        // Event: type, flags, status, source, packed position and size in pixels.
        int[] event = (int[]) ((Vector) phone.get("events")).elementAt(0);
        // Tile units 3, 4, 5 and 6 become 48, 64, 80 and 96 pixels, sixteen pixels each.
        assertArrayEquals(new int[] {10, 2, 1, 9, 48 << 16 | 64, 80 << 16 | 96}, event);
    }

    @Test
    public void destroyingABreakableFollowsItsLinkOnceAndALoopOfLinksEnds()
    {
        // A 24 by 16 map where index row * 24 + column puts tile 3 at (3, 4) and tile 27 at (5,
        // 6).
        byte[] tiles = new byte[24 * 16];
        tiles[4 * 24 + 3] = 3;
        tiles[6 * 24 + 5] = 27;
        phone.set("tileLayers", new byte[][] {tiles, new byte[24 * 16]});
        phone.set("mapColumns", 24);
        phone.set("tilesetColumns", 8);
        phone.set("tilesetRows", 4);
        Vector breakables = (Vector) phone.get("breakables");
        // Each record's last field links to another index: the first points to 1 and the second
        // back to 0, forming a loop.
        breakables.addElement(new int[] {2, 3, 4, 1});
        breakables.addElement(new int[] {2, 5, 6, 0});
        phone.set("breakableCount", 2);
        // Destroying record 0 also destroys record 1 and then stops. Both end with first field 0
        // and link -1, and breakableCount falls by 2.
        phone.call("destroyBreakable", 0);
        assertEquals(0, phone.i("breakableCount"));
        // The broken look is one tileset row down, where the tileset has that row.
        assertEquals(11, tiles[4 * 24 + 3]);
        assertEquals(27, tiles[6 * 24 + 5]);
        assertArrayEquals(new int[] {0, 3, 4, -1}, (int[]) breakables.elementAt(0));
        assertArrayEquals(new int[] {0, 5, 6, -1}, (int[]) breakables.elementAt(1));
    }

    @Test
    public void countConditionsHoldAtOnceForATotalOfZeroAndCombinedOnesJoinThem()
    {
        // Opcode 29 with no records starts the counts from zero totals, and the closing run(29)
        // puts them back for later tests.
        run(29);
        phone.set("health", 100);
        // With every total at zero and health 100, conditions 4, 5, 10, 11, 14 and 15 already
        // hold, and the listed others do not.
        for (int total : new int[] {4, 5, 10, 11, 14, 15})
        {
            assertTrue("condition " + total, condition(total));
        }
        for (int any : new int[] {0, 2, 3, 8, 9, 12, 13, 16, 18, 19, 20, 21})
        {
            assertFalse("condition " + any, condition(any));
        }
        phone.set("vehicleTargetTotal", 1);
        assertFalse(condition(10));
        phone.set("soldierTargetTotal", 1);
        phone.set("soldierTargetsHit", 1);
        // One soldier target hit out of one makes 22 and 21 hold; one target escaping then makes
        // 22 fail.
        assertTrue(condition(22));
        assertTrue(condition(21));
        phone.set("soldierTargetsEscaped", 1);
        assertFalse(condition(22));
        // Health 0 makes conditions 18, 19 and 20 true.
        phone.set("health", 0);
        assertTrue(condition(18));
        assertTrue(condition(19));
        assertTrue(condition(20));
        run(29);
    }

    @Test
    public void boxesIntersectOnlyWhenTheyOverlapWithSidesAboveZero()
    {
        // Boxes 0..10 and 9..14 share one pixel and intersect. Boxes that only touch at an edge,
        // or that have a zero or negative side, do not.
        assertTrue(intersects(0, 0, 10, 10, 9, 9, 5, 5));
        assertFalse(intersects(0, 0, 10, 10, 10, 0, 5, 5));
        assertFalse(intersects(10, 0, 5, 5, 0, 0, 10, 10));
        assertFalse(intersects(0, 0, 10, 10, 0, 10, 5, 5));
        assertFalse(intersects(0, 0, 10, 10, 2, 2, 0, 5));
        assertFalse(intersects(0, 0, -10, 10, -5, 2, 3, 3));
    }

    @Test
    public void resEntriesStartAfterTheSizesBeforeThemAndTheParsedFileIsKeptForItsName()
    {
        // Entry 2 of menu is 12 by 10. Entry 0 of the same file reuses the parsed data, so resData
        // stays the same object, while common replaces it; releaseRes then clears resName.
        Image cursor = (Image) phone.call("loadResImage", 2, "menu");
        assertEquals(12, cursor.getWidth());
        assertEquals(10, cursor.getHeight());
        Object data = phone.get("resData");
        Image background = (Image) phone.call("loadResImage", 0, "menu");
        assertEquals(176, background.getWidth());
        assertSame(data, phone.get("resData"));
        Image flash = (Image) phone.call("loadResImage", 0, "common");
        assertEquals(17, flash.getWidth());
        assertNotSame(data, phone.get("resData"));
        phone.call("releaseRes");
        assertNull(phone.get("resName"));
    }

    @Test
    public void keysMapToTheGameActionsAndTheSoftKeys() throws Exception
    {
        MIDletAccess access = MIDletBridge.getMIDletAccess(phone.midlet);
        access.pauseApp();
        phone.frame();
        // Game keys map to actions 3 to 7, both -6 and 6 map to 1, both -7 and 7 map to 2, and any
        // other code, here 42, maps to 0; each press sets keyHeld and each release clears it.
        int[][] keys = {{phone.up, 3}, {phone.down, 4}, {phone.left, 5}, {phone.right, 6}, {phone.fire, 7},
            {-6, 1}, {6, 1}, {-7, 2}, {7, 2}, {42, 0}};
        for (int[] key : keys)
        {
            phone.canvas.keyPressed(key[0]);
            assertEquals("key " + key[0], key[1], phone.i("keyAction"));
            assertTrue(phone.z("keyHeld"));
            phone.canvas.keyReleased(key[0]);
            assertFalse(phone.z("keyHeld"));
        }
        access.startApp();
    }

    @Test
    public void sniperPlaysOnlyTracks0To4OnceEachAndReplaysOnlyALoopingTrack() throws Exception
    {
        Sniper midlet = phone.midlet;
        midlet.playTrack(0, true);
        phone.await(() -> phone.playing(0), 5000);
        // Lets a starter that an earlier resume left running finish first.
        phone.awaitMusicStarters();
        Player menu = Sniper.getPlayer(midlet);
        // Tracks 5 and -1, and a repeat of track 0, leave the same player and track: numbers out
        // of range are ignored, and a track already playing is not restarted.
        midlet.playTrack(5, false);
        midlet.playTrack(-1, false);
        midlet.playTrack(0, true);
        phone.awaitMusicStarters();
        assertSame(menu, Sniper.getPlayer(midlet));
        assertEquals(0, midlet.track);
        // A stopped looping track comes back on replay.
        midlet.stopPlayer(false);
        assertNull(Sniper.getPlayer(midlet));
        midlet.replay();
        phone.await(() -> phone.playing(0), 5000);
        // MusicStarter closes the earlier player and plays /sound/2.mid once.
        Player loop = Sniper.getPlayer(midlet);
        midlet.playTrack(2, false);
        phone.await(() -> Sniper.getPlayer(midlet) != loop && phone.playing(2), 5000);
        assertEquals(Player.CLOSED, loop.getState());
        // The sequencer is read out of the emulator's player by reflection, and its first NOTE_ON
        // pitch is compared with that of /sound/2.mid.
        Sequencer sequencer = (Sequencer) Phone.get(Sniper.getPlayer(midlet), "sequencer");
        assertEquals(note(MidiSystem.getSequence(getClass().getResourceAsStream("/sound/2.mid"))),
            note(sequencer.getSequence()));
        // A track played once does not come back, and stopPlayer(true) forgets the track.
        midlet.stopPlayer(false);
        midlet.replay();
        phone.awaitMusicStarters();
        assertNull(Sniper.getPlayer(midlet));
        midlet.playTrack(0, true);
        phone.await(() -> phone.playing(0), 5000);
        // stopPlayer(true) sets track to -1, so replay finds nothing to start.
        midlet.stopPlayer(true);
        assertEquals(-1, midlet.track);
        midlet.replay();
        phone.awaitMusicStarters();
        assertNull(Sniper.getPlayer(midlet));
    }

    @Test
    public void tracksAskedForTogetherLeaveOnlyTheMidletsPlayerOpen() throws Exception
    {
        Sniper midlet = phone.midlet;
        Field open = MIDletBridge.class.getDeclaredField("players");
        open.setAccessible(true);
        // Each of the five rounds asks for all five tracks at once in reverse order, so several
        // MusicStarter threads run together.
        for (int n = 0; n < 5; n++)
        {
            for (int track = 4; track >= 0; track--)
            {
                midlet.playTrack(track, true);
            }
            // Once every starter has ended, the host lists each player created and not closed.
            phone.awaitMusicStarters();
            // The host's static players list must hold exactly the MIDlet's current player, so
            // every player the other starters created was closed.
            assertEquals(Arrays.asList(Sniper.getPlayer(midlet)), open.get(null));
        }
        // Stopping with true forgets the track, so later tests start with no track to replay.
        midlet.stopPlayer(true);
    }

    private static int note(Sequence sequence)
    {
        // Only the first track is scanned, and -1 is returned when it has no NOTE_ON.
        for (int n = 0; n < sequence.getTracks()[0].size(); n++)
        {
            MidiEvent event = sequence.getTracks()[0].get(n);
            if (event.getMessage() instanceof ShortMessage
                && ((ShortMessage) event.getMessage()).getCommand() == ShortMessage.NOTE_ON)
            {
                return ((ShortMessage) event.getMessage()).getData1();
            }
        }
        return -1;
    }

    @Test
    public void rampRaisesTheProgressBy6WhileLoadingAnd20AfterCappedAt96ThenEndsTheLoad()
    {
        // From 1 with the load unfinished, each painted value is 6 higher up to 91, and the next
        // is capped at 96 instead of 97; loading stays on.
        assertArrayEquals(new int[] {7, 13, 19, 25, 31, 37, 43, 49, 55, 61, 67, 73, 79, 85, 91, 96}, ramp(1, false));
        assertTrue(phone.z("loading"));
        // Setting loadFinished lets the ramp that is still running end the load.
        phone.set("loadFinished", true);
        phone.await(() -> !phone.z("loading"), 3000);
        // From 3 with the load finished, steps are 20: 23, 43, 63, 83, then 96 instead of 103.
        // After that loading ends and loadProgress returns to 0.
        assertArrayEquals(new int[] {23, 43, 63, 83, 96}, ramp(3, true));
        phone.await(() -> !phone.z("loading"), 3000);
        assertEquals(0, phone.i("loadProgress"));
    }

    /** Runs a RampThread from a progress and returns the values that the screen is painted with, up to 96. */
    private int[] ramp(final int from, boolean loaded)
    {
        final Vector seen = new Vector();
        DisplayComponent screen = ((EmulatorContext) Phone.get(DeviceFactory.getDevice().getDeviceDisplay(), "context"))
            .getDisplayComponent();
        // Each tick's repaint waits for a paint, and the host reports that paint before the wait ends.
        DisplayRepaintListener painted = image -> {
            // Read as each frame is painted, skipping the starting value, a reset to 0 and
            // repeats, so the result lists each distinct step in order.
            int progress = phone.i("loadProgress");
            if (progress != from && progress != 0 && !seen.contains(Integer.valueOf(progress)))
            {
                seen.addElement(Integer.valueOf(progress));
            }
        };
        screen.addDisplayRepaintListener(painted);
        // The fields are set before the thread starts, so its first tick sees this starting point.
        phone.set("loadFinished", loaded);
        phone.set("loadProgress", from);
        phone.set("loading", true);
        new RampThread(phone.canvas).start();
        // Once 96 has been painted the listener is removed, so later paints are not recorded.
        phone.await(() -> seen.contains(Integer.valueOf(96)), 3000);
        screen.removeDisplayRepaintListener(painted);
        int[] values = new int[seen.size()];
        for (int n = 0; n < values.length; n++)
        {
            values[n] = ((Integer) seen.elementAt(n)).intValue();
        }
        return values;
    }
}
