/**

Thread that sends 'tick' messages to a listening object from time to time.

*/

public final class TickThread implements Runnable
{
    /**
     * Identifies the current loop thread; a loop exits as soon as this no longer refers to it.
     */
    private volatile Thread t;
    public int tickCount;              // Current 'tick' number
    public int sleepMillis = 1;        // Time delay between 'tick' generation
    public volatile boolean running = false;    // Set by start(), cleared by stopLoop()
    public int threadPriority = Thread.MIN_PRIORITY;
    public CallbackRegistry listeners = new CallbackRegistry("TimerClient");

    /**
     * Also disposes the listener registry, so this object cannot be restarted usefully afterward.
     */
    public synchronized void stop()
    {
        stopLoop();

        if (listeners != null)
        {
            listeners.dispose();
            listeners = null;
        }
    }

    public synchronized void start()
    {
        // Repeated start() calls while running create no extra thread.
        if (!running)
        {
            running = true;
            t = new Thread(this);
            t.setPriority(threadPriority);
            t.start();
        }
    }

    public synchronized void stopLoop()
    {
        running = false;
    }

    public final void run()
    {
        // After stopLoop() then start(), the old loop sees a new t and ends, so only one thread
        // ticks.
        while (running && t == Thread.currentThread())
        {
            // Counts 1, 2, and so on up to 10000000, then wraps to 0 on the next tick.
            if (tickCount == 10000000)
                tickCount = 0;
            else
                ++tickCount;

            try
            {
                listeners.dispatchInt( "Tick", tickCount );
                Thread.sleep(sleepMillis);
            }
            catch (Exception e) {}
        }

        synchronized (this)
        {
            // Clears t only if no newer thread has replaced it.
            if (t == Thread.currentThread())
                t = null;
        }
    }
}
