/*
 * Runs the game as a MIDlet. Construction reads saved settings from a record store and shows the
 * game canvas; the first startApp starts the canvas thread, and later calls resume the game. Music
 * goes through playTrack, which hands each new track to a MusicStarter thread. That thread reaches
 * the shared player state through static accessors, and the MIDlet also listens for player events
 * so it can restart looping music.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class Sniper
    extends MIDlet
    implements PlayerListener
{
    /**
     * Separates the first startApp, which launches the game thread, from later calls after a
     * pause.
     */
    private boolean started = false;

    private Player player;
    private PlayerListener listener;
    private GameCanvas canvas;
    private Thread gameThread;

    /**
     * Index of the requested track, 0 to 4, or -1 when none is set; MusicStarter reads it to build
     * the resource name.
     */
    public int track;
    private boolean loop;
    public static boolean musicOn;
    public static int savedLevel;
    public static boolean soundEnabled;

    static
    {
        soundEnabled = true;
        musicOn     = false;
        savedLevel  = -1;
    }

    public Sniper()
    {
        super();
        track = -1;
        loop = false;
        player = null;
        listener = this;
        canvas = new GameCanvas(this);
        byte[] settings;
        if ((settings =  loadSettings()) != null)
        {
            // Record layout is byte 0 for sound, byte 1 for music and byte 2 for the saved level;
            // any non-zero byte counts as on.
            soundEnabled = settings[0] != 0;
            musicOn = settings[1] != 0;
            // A negative stored level becomes zero. Without a stored record, the static
            // defaults stay in place.
            savedLevel = settings[2] > 0 ? settings[2] : 0;
        }
        gameThread = new Thread(canvas);
        Display.getDisplay(this).setCurrent(canvas);
    }

    // Accessors used by MusicStarter
    static Player getPlayer(Sniper sniper)
    {
        return sniper.player;
    }

    static Player setPlayer(Sniper sniper, Player p)
    {
        sniper.player = p;
        return p;
    }

    static PlayerListener getListener(Sniper sniper)
    {
        return sniper.listener;
    }

    static boolean isLooping(Sniper sniper)
    {
        return sniper.loop;
    }

    protected void startApp() throws MIDletStateChangeException
    {
        if (!started)
        {
            started = true;
            gameThread.start();
        }
        else
        {
            canvas.resumeGame();
        }
    }

    protected void pauseApp()
    {
        canvas.pauseGame();
    }

    protected void destroyApp(boolean unconditional)
        throws MIDletStateChangeException
    {
    }

    public static byte[] loadSettings()
    {
        try
        {
            // Passing false does not create the store, so when none exists the open throws and the
            // catch returns null.
            RecordStore r = RecordStore.openRecordStore("savedata", false);
            if (r == null)
                return null;
            byte[] bytes = r.getRecord(1);
            r.closeRecordStore();
            return bytes;
        }
        catch (Exception _)
        {
            return null;
        }
    }

    public final void playTrack(int index, boolean looping)
    {
        if (!soundEnabled)
            return;
        // Valid indices are 0 to 4; any other value is ignored.
        if (index >= 5 || index < 0)
            return;
        // Requesting the track that is already playing does not restart it. The field is read once,
        // since a starter thread may set it to null meanwhile.
        Player p = player;
        if (p != null && p.getState() == Player.STARTED && track == index)
            return;
        // The starter thread reads track and loop when it runs, so both are set before it is
        // started.
        track = index;
        loop = looping;
        (new MusicStarter(this)).start();
    }

    public void playerUpdate(Player p, String event, Object act)
    {
        // When the audio device becomes available again, only looping music is restarted; one-shot
        // tracks are not.
        if (event == PlayerListener.DEVICE_AVAILABLE)
            replay();
    }

    public final void quit()
    {
        try
        {
            destroyApp(true);
            notifyDestroyed();
        }
        catch (Exception _)
        { }
    }

    public final void replay()
    {
        if (track != -1 && loop)
            playTrack(track, loop);
    }

    public final void stopPlayer(boolean clearTrack)
    {
        if (player != null)
            try
            {
                player.stop();
                player.close();
                player = null;
                System.gc();
                // Passing false keeps track and loop, so a later replay can restart the same
                // music.
                if (clearTrack)
                {
                    track = -1;
                    loop = false;
                }
            }
            catch (Exception _)
            { }
    }
}
