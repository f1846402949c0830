/*
 * Plays level 0 through the real key path: loading and dialog, scope movement, shots at soldiers
 * and a tile, the pause menu, and pausing the MIDlet. Each test calls startLevel0 or walks the
 * same route by hand, then reads the canvas's private fields through Phone. The @After hook
 * returns to the menu from play and does nothing when a test has already ended there. One test
 * replaces the actors and events while the MIDlet is paused, so the loop stands still while its
 * scene is built.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * One phone for the class: each test starts on the menu, plays level 0 from New game and ends back
 * on the menu. After the opening pan the scope is at (129, 49), its crosshair on the guard.
 */
public class PlayTest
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
        assertEquals(3, phone.i("state"));
    }

    @After
    public void backToMenu()
    {
        phone.backToMenuFromPlay();
    }

    @Test
    public void newGameShowsTheLoadingBarAndLevel0AndItsDialogPagesAndCloses()
    {
        phone.choose(0);
        // The wait needs loadProgress above 0 while loading holds, which shows the bar advancing
        // before the level appears.
        phone.await(() -> phone.z("loading") && phone.i("loadProgress") > 0, 5000);
        phone.await("subState", 6);
        assertEquals(0, phone.i("level"));
        phone.await(() -> phone.z("dialogPageFull"), 5000);
        // The first page fills at 20 characters. The next fire moves on, and the one after shows
        // the whole first dialog, so dialogChars equals its full length.
        assertEquals(20, phone.i("dialogChars"));
        phone.press(phone.fire);
        assertFalse(phone.z("dialogPageFull"));
        phone.press(phone.fire);
        assertTrue(phone.z("dialogComplete"));
        assertEquals(((String[]) phone.get("dialogs"))[0].length(), phone.i("dialogChars"));
        phone.press(phone.fire);
        phone.await("subState", 0);
        // The opening pan runs with its scouting label, then ends on its target.
        phone.await(() -> phone.z("scouting"), 2000);
        phone.await(() -> !phone.z("panning"), 5000);
        assertEquals(129, phone.i("cameraX"));
        assertEquals(49, phone.i("cameraY"));
    }

    @Test
    public void arrowsMoveTheScopeAndStopAtTheMapEdges()
    {
        phone.startLevel0();
        phone.press(phone.left);
        // One press moves the scope 19 pixels: 129 - 19 = 110 and 49 + 19 = 68.
        assertEquals(110, phone.i("cameraX"));
        phone.press(phone.down);
        assertEquals(68, phone.i("cameraY"));
        // Seven more left presses would give 110 - 133 = -23, and five up presses 68 - 95 = -27,
        // so both coordinates stop at 0.
        phone.press(phone.left, 7);
        phone.press(phone.up, 5);
        assertEquals(0, phone.i("cameraX"));
        assertEquals(0, phone.i("cameraY"));
        phone.press(phone.right, 14);
        phone.press(phone.down, 7);
        int x = phone.i("cameraX");
        int y = phone.i("cameraY");
        phone.press(phone.right);
        phone.press(phone.down);
        assertEquals(x, phone.i("cameraX"));
        assertEquals(y, phone.i("cameraY"));
        // At rest, the point 143 pixels in lies short of 384 but would pass it with one more
        // 19-pixel step, so the scope stops within one step of the far edge; the same holds for
        // 256 vertically.
        assertTrue(x + 143 < 384 && x + 143 + 19 >= 384);
        assertTrue(y + 143 < 256 && y + 143 + 19 >= 256);
    }

    @Test
    public void shootingBothSoldiersLoadsLevel1AndSavesItForContinue() throws Exception
    {
        phone.startLevel0();
        phone.press(phone.fire);
        // Actor 0 is the guard under the crosshair; its field 1 reaching -1 goes with
        // soldiersKilled becoming 1.
        phone.await(() -> phone.actor(0)[1] == -1, 3000);
        assertEquals(1, phone.i("soldiersKilled"));
        // The patrol walks a strip at x 48..108 on row 12; the crosshair goes to (86, 177).
        phone.press(phone.left, 6);
        phone.press(phone.down, 3);
        final int[] patrol = phone.actor(1);
        // Fire is pressed only while the patrol's field 4 is within 2 of 86, so the moving soldier
        // is under the crosshair when the shot lands.
        phone.await(() -> patrol[4] >= 84 && patrol[4] <= 88, 5000);
        phone.press(phone.fire);
        phone.await("level", 1);
        // Byte 2 of the record is the level, so reaching level 1 saved it, and Continue (entry 1)
        // then opens level 1.
        assertEquals(1, Phone.savedRecord()[2]);
        phone.backToMenuFromPlay();
        phone.choose(1);
        phone.await("state", 4);
        assertEquals(1, phone.i("level"));
    }

    @Test
    public void missedShotBesideTheGuardDrawsFireUntilTheFailureScreen()
    {
        phone.startLevel0();
        // One step right takes the crosshair off the guard. The miss sets the guard's field 2 to
        // 3, and play goes on until subState 4, whose confirm returns to the menu.
        phone.press(phone.right);
        phone.press(phone.fire);
        assertEquals(3, phone.actor(0)[2]);
        phone.await("subState", 4);
        assertTrue(phone.i("health") <= 0);
        phone.press(phone.fire);
        phone.await("state", 3);
    }

    @Test
    public void pauseMenuResumesOpensSettingsAndHelpInTheSameLevelAndQuitsToTheMenu()
    {
        phone.startLevel0();
        // The actors Vector is kept to show that visiting Settings and Help leaves the level in
        // place rather than reloading it.
        Object actors = phone.get("actors");
        phone.press(Phone.SOFT_LEFT);
        assertEquals(1, phone.i("subState"));
        // Fire on the first pause row resumes, taking subState from 1 back to 0.
        phone.press(phone.fire);
        assertEquals(0, phone.i("subState"));
        phone.press(Phone.SOFT_LEFT);
        phone.press(phone.down);
        phone.press(phone.fire);
        phone.await("state", 5);
        phone.press(phone.fire);
        phone.await("state", 4);
        // The pause menu comes back with its cursor still on Settings, so one down reaches Help.
        // After Help, one more down reaches the quit row.
        phone.press(phone.down);
        phone.press(phone.fire);
        phone.await("state", 6);
        phone.press(phone.fire);
        phone.await("state", 4);
        assertEquals(1, phone.i("subState"));
        assertSame(actors, phone.get("actors"));
        assertEquals(2, ((java.util.Vector) actors).size());
        phone.press(phone.down);
        phone.press(phone.fire);
        phone.await("state", 3);
    }

    @Test
    public void shotAtTheBreakableTileBreaksIt()
    {
        phone.startLevel0();
        phone.press(phone.right, 5);
        phone.press(phone.fire);
        // Five steps right put the crosshair on the tile at column 18, row 7 of the 24-column
        // layer 0. It turns to 11 and no breakables are left.
        assertEquals(11, ((byte[][]) phone.get("tileLayers"))[0][7 * 24 + 18]);
        assertEquals(0, phone.i("breakableCount"));
    }

    @Test
    public void pausingTheMidletStopsPlayAndMusicAndStartingItAgainResumes() throws Exception
    {
        phone.startLevel0();
        // frameCount keeps counting while the MIDlet is paused, so two frames pass while tick
        // stays the same. The player is gone until startApp brings track 4 back.
        phone.await(() -> phone.playing(4), 5000);
        MIDletAccess access = MIDletBridge.getMIDletAccess(phone.midlet);
        access.pauseApp();
        assertTrue(phone.z("paused"));
        assertNull(Sniper.getPlayer(phone.midlet));
        int tick = phone.i("tick");
        phone.frame();
        phone.frame();
        assertEquals(tick, phone.i("tick"));
        access.startApp();
        assertFalse(phone.z("paused"));
        phone.await(() -> phone.playing(4), 5000);
        phone.frame();
        assertTrue(phone.i("tick") > tick);
    }

    @Test
    public void aSoldierThatSpotsABodyJoinsTheBodysLayer() throws Exception
    {
        phone.startLevel0();
        MIDletAccess access = MIDletBridge.getMIDletAccess(phone.midlet);
        access.pauseApp();
        phone.frame();
        phone.set("actors", new java.util.Vector());
        phone.set("actorLayerCounts", new int[6]);
        phone.set("events", new java.util.Vector());
        // A body (id 5) on layer 1, its event in the sight of a type-1 soldier on layer 2 facing left.
        phone.call("addActor", 0, -1, 4, 1, 60, 100, 1, 0, 5);
        phone.call("addActor", 1, 0, 4, 1, 100, 100, 2, 0, 6);
        // The packed values put x or width in the high 16 bits and y or height in the low ones, so
        // the event spans x 52 to 72 and y 80 to 104.
        phone.call("postEvent", 3, -1, 4, 5, 52 << 16 | 80, 20 << 16 | 24);
        final int[] soldier = phone.actor(1);
        access.startApp();
        // The same array stays at index 1, and the counts show layer 1 holding both actors and
        // layer 2 none, so the soldier's record was moved rather than copied.
        phone.await(() -> soldier[8] == 1, 2000);
        assertSame(soldier, phone.actor(1));
        assertEquals(2, soldier[1]);
        assertArrayEquals(new int[] {0, 2, 0, 0, 0, 0}, (int[]) phone.get("actorLayerCounts"));
    }
}
