/*
 * Checks the main menu's cursor and the About, Help and Settings screens, each opened with choose
 * and left with a key press, on one phone shared by the class. The @Before check ties each test to
 * the one before it: a test must leave state 3 with the cursor on entry 0, or every test after it
 * fails.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** One phone for the class: each test starts and ends on the menu, its cursor on New game. */
public class MenuTest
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
        assertEquals(0, phone.i("menuSelection"));
    }

    /** After a screen returns to the menu, the menu stays open with its cursor on the first entry. */
    private void assertBackInMenu()
    {
        phone.await("state", 3);
        // A down and then an up press show that the menu answers keys again; if another screen
        // were still open, the cursor check below would fail.
        phone.press(phone.down);
        phone.press(phone.up);
        assertEquals(3, phone.i("state"));
        assertEquals(0, phone.i("menuSelection"));
    }

    @Test
    public void cursorMovesDownAndUpWrappingOverTheSixEntries()
    {
        // Up from entry 0 wraps to entry 5, the last of the six, and down from 5 wraps back to 0.
        phone.press(phone.up);
        assertEquals(5, phone.i("menuSelection"));
        phone.press(phone.down);
        assertEquals(0, phone.i("menuSelection"));
        phone.press(phone.down, 2);
        assertEquals(2, phone.i("menuSelection"));
        phone.press(phone.up, 2);
        assertEquals(0, phone.i("menuSelection"));
    }

    @Test
    public void aboutOpensAndItsConfirmReturns()
    {
        phone.choose(3);
        phone.await("state", 7);
        phone.press(phone.fire);
        assertBackInMenu();
    }

    @Test
    public void helpOpensOnPageOneSwitchesPagesAndReturns()
    {
        phone.choose(4);
        phone.await("state", 6);
        assertEquals(50, phone.i("infoPage"));
        phone.press(phone.down);
        assertEquals(51, phone.i("infoPage"));
        phone.press(phone.up);
        assertEquals(50, phone.i("infoPage"));
        phone.press(Phone.SOFT_LEFT);
        assertBackInMenu();
    }

    @Test
    public void settingsSwitchSoundEffectsAndTheNextStartReadsThemBack() throws Exception
    {
        // saveLevel writes 1 as the first byte. After effects are switched off in Settings the
        // record reads 0 there, while the level 5 in the last byte is kept.
        phone.saveLevel(5);
        phone.choose(2);
        phone.await("state", 5);
        assertTrue(phone.z("effectsOn"));
        phone.press(phone.right);
        assertFalse(phone.z("effectsOn"));
        assertFalse(Sniper.soundEnabled);
        // With effects off, playTrack leaves midlet.track unchanged, so a track asked for while
        // muted is dropped rather than remembered.
        int track = phone.midlet.track;
        phone.midlet.playTrack(3, false);
        assertEquals(track, phone.midlet.track);
        phone.press(phone.left);
        assertTrue(Sniper.soundEnabled);
        phone.midlet.playTrack(3, false);
        assertEquals(3, phone.midlet.track);
        phone.press(phone.right);
        phone.press(phone.fire);
        assertBackInMenu();
        // The record holds the setting beside the level reached, and the next start reads it back.
        assertArrayEquals(new byte[] {0, 0, 5}, Phone.savedRecord());
        // The static is set to true first, so only the constructor reading the record back can
        // make it false again.
        Sniper.soundEnabled = true;
        new Sniper();
        assertFalse(Sniper.soundEnabled);
    }
}
