/**
 * Raises a loading-bar value on its own thread every 10 ms and repaints, until loading is complete
 * and the value has reached 96; it then zeroes the value and calls stopLoading.
 */
final class RampThread
    extends Thread
{
    private final GameCanvas canvas;

    RampThread(GameCanvas canvas)
    {
        this.canvas = canvas;
    }

    public final void run()
    {
        while (!GameCanvas.isLoadComplete(canvas) || GameCanvas.getLoadProgress(canvas) < 96)
        {
            // Steps are 6 while loading runs and 20 after it completes; from 90, adding 20 gives
            // 110, which is clamped to 96 and ends the loop.
            GameCanvas.addLoadProgress(canvas, GameCanvas.isLoadComplete(canvas) ? 20 : 6);
            if (GameCanvas.getLoadProgress(canvas) > 96)
                GameCanvas.setLoadProgress(canvas, 96);
            GameCanvas.repaintOwner(canvas);
            try
            {
                Thread.sleep(10L);
            }
            catch (InterruptedException _) { }
        }

        GameCanvas.setLoadProgress(canvas, 0);
        GameCanvas.stopLoading(canvas, false);
        System.gc();
    }
}
