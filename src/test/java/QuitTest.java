/*
 * Tests that choosing entry 5 from the menu leaves MIDletBridge without a context for the midlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest
{
    @Test
    public void quitEndsTheMidlet() throws Exception
    {
        final Phone phone = Phone.atMenu();
        phone.choose(5);
        // Passes once the context lookup returns null, within a limit of 5000.
        phone.await(() -> MIDletBridge.getMIDletContext(phone.midlet) == null, 5000);
    }
}
