/*
 * Drives a saved game through levels 1 to 13 on one shared phone. It checks that each level waits
 * for its shot before loading the next, and that beating level 13 ends in credits and then the
 * menu. Each test enters play with continueAt, and the @After hook leaves play through the pause
 * menu so that the next test again starts on the menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One phone for the class; each test starts through Continue with a saved level. Every target of
 * levels 1 to 13 stands under the crosshair that its level opens with.
 */
public class LevelsTest
{
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception
    {
        phone = Phone.atMenu();
    }

    @After
    public void backToMenu()
    {
        phone.backToMenuFromPlay();
    }

    @Test
    public void eachLevelStaysUntilItsTargetIsHitThenItsTriggerLoadsTheNext() throws Exception
    {
        phone.continueAt(1);
        for (int level = 1; level < 13; level++)
        {
            final int next = level + 1;
            // Ten idle frames show that the level does not advance by itself before the shot.
            for (int n = 0; n < 10; n++)
            {
                phone.frame();
            }
            assertEquals(level, phone.i("level"));
            assertEquals(0, phone.i("subState"));
            phone.shoot();
            // The actor list must also be filled again, so the wait ends only once the next level
            // has loaded its actors and not merely changed its number.
            phone.await(() -> phone.i("level") == next && !((java.util.Vector) phone.get("actors")).isEmpty(), 5000);
        }
    }

    @Test
    public void winningTheLastLevelShowsTheCreditsWhoseConfirmReturnsToTheMenu() throws Exception
    {
        phone.continueAt(13);
        phone.shoot();
        phone.await("subState", 3);
        phone.await(() -> phone.z("creditsDone"), 15000);
        phone.press(phone.fire);
        phone.await("state", 3);
        phone.press(phone.up);
        phone.press(phone.down);
        assertEquals(3, phone.i("state"));
    }
}
