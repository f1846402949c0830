final class RampThread
    extends Thread
{
    private final GameCanvas ramp;

    RampThread(GameCanvas entitycanvas)
    {
        ramp = entitycanvas;
    }

    public final void run()
    {
        // Progress rises 6 per tick while loading and 20 once loading is done, capped at 96; for
        // example, 90 plus 20 clamps to 96 and ends the loop.
        while (!GameCanvas.isLoadComplete(ramp) || GameCanvas.getLoadProgress(ramp) < 96)
        {
            GameCanvas.addLoadProgress(ramp, GameCanvas.isLoadComplete(ramp) ? 20 : 6);
            if (GameCanvas.getLoadProgress(ramp) > 96)
                GameCanvas.setLoadProgress(ramp, 96);
            GameCanvas.repaintOwner(ramp);
            try
            {
                Thread.sleep(10L);
            }
            catch (InterruptedException _) { }
        }

        GameCanvas.setLoadProgress(ramp, 0);
        GameCanvas.stopLoading(ramp, false);
        System.gc();
    }
}
