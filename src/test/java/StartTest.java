/*
 * Starts a Phone, waits for logoImage to read 33, then 34 with state 2, then state 3 and
 * playing(0) true, and asserts Sniper reports looping.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startsThroughBothLogosToTheMenuAndItsLoopingTrack() throws Exception
    {
        final Phone phone = new Phone();
        phone.await(() -> phone.i("logoImage") == 33, 5000);
        phone.await(() -> phone.i("logoImage") == 34 && phone.i("state") == 2, 5000);
        phone.await("state", 3);
        phone.await(() -> phone.playing(0), 5000);
        assertTrue(Sniper.isLooping(phone.midlet));
    }
}
