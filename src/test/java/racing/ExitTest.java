package racing;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit, alone in its JVM: the emulator closes the MIDlet. */
public class ExitTest
{
    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        RaceMidlet m = Phone.start();
        assertNotNull(MIDletBridge.getMIDletContext(m));
        Phone.pickMain(4);
        assertNull(MIDletBridge.getMIDletContext(m));
    }
}
