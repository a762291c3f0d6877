import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * <code>GameMidlet</code> runs the game loop in its own thread and forwards
 * the MIDlet life cycle to its subclasses.
 */
public abstract class GameMidlet extends MIDlet implements Runnable {
    /**
     * Time of the previous frame. startApp resets it on resume, so the paused gap does not count
     * as a frame.
     */
    private long lastTime;
    
    private int frameIndex;
    private int[] frameTimes;
    /**
     * Always equals the sum of the eight stored frame times, each capped at 500ms. It starts at 8
     * × 40 = 320.
     */
    private int frameBudget;
    
    /** flag to show that the application has been fully started up */
    private boolean started;
    
    /** flag to show whether the game loop has been initialized */
    private boolean initialized;
    
    /** flag to know if the applications is about to be terminated */
    protected boolean finished;
    
    /** flag to know if the application was destroyed unconditionally */
    private boolean destroyRequested;
    
    /** flag to show that the application as been paused */
    private boolean paused;
    
    /** flag to show that the application will be resumed */
    private boolean resumeRequested;
    
    /** reference to the game MIDlet */
    private static GameMidlet instance;
    
    /** reference to the game thread */
    private static Thread gameThread;
    
    /** skips the idle check once */
    private static boolean skipIdleCheck;
    
    /**
     * Set by skipNextScreenUpdate. It skips the timer update for one loop iteration.
     */
    private static boolean skipScreenUpdate;
    
    
    
    protected GameMidlet() {
        instance = this;
        Device.setController(this);
    }
    
    /**
     * Called whenever the game wants to render the screen.
     *
     * @param g the graphics to draw on
     */
    public abstract void render(Graphics g);
    
    /** Called once per loop with the averaged frame time. */
    public abstract void onTick(int ticks);
    
    public abstract void onKey(int key, int kind);
    
    /**
     * Called when the state has changed.
     *
     * @param state the new state.
     */
    public abstract void onState(int state);
    
    public UiListener createScreen() {
        return new Draw();
    }
    
    
    public void renderOverlay(Graphics g) {
    }
    
    /**
     * Gets the GameMidlet currently running (as only one can be in this implementation)
     *
     * @return the GameMidlet currently running.
     */
    public static GameMidlet getInstance() {
        return instance;
    }
    
    /** Runs the actual game loop. */
    public void run() {
        for (;;) {
            try {
                // Initialisation runs on the game thread, not in startApp.
                if (!initialized) {
                    frameTimes = new int[8];
                    resetTiming();
                    Device.initResources();
                    onState(STATE_GAME_LOOP_STARTED);
                    initialized = true;
                }
                if (resumeRequested) {
                    onState(STATE_RESUMED);
                    Device.setState(STATE_RESUMED);
                    paused = false;
                    resumeRequested = false;
                    Device.renderFrame();
                }
                if (!paused && !finished) {
                    // measureFrame and checkIdle must run before the timer update, because both
                    // read the frame just recorded.
                    int ticks = measureFrame();
                    checkIdle();
                    if (!skipScreenUpdate) {
                        Device.getScreen().update(lastFrameTime());
                    }
                    skipScreenUpdate = false;
                    
                    onTick(ticks);
                    Device.setState(STATE_GRAPHICS_END);
                    Device.renderFrame();
                }
                // An exception is reported and ends only the current iteration, except during
                // initialisation, which it ends with the MIDlet rather than trying it again.
                Thread.yield();
            } catch (Exception e) {
                e.printStackTrace();
                finished |= !initialized;
            }
            if (finished) {
                // Shutdown happens here only when destroyApp was not unconditional. The
                // unconditional path has already reported the finish itself.
                if (finished && !destroyRequested) {
                    Device.stopPlayer();
                    Device.closeCurrent();
                    onState(STATE_APPLICATION_FINISHED);
                    notifyDestroyed();
                }
                return;
            }
            
        }
    }
    
    protected void destroyApp(boolean unconditional) {
        Device.stopPlayer();
        Device.closeCurrent();
        
        // Setting finished stops the loop. An unconditional destroy also waits for the game thread
        // to exit.
        destroyRequested = unconditional;
        finished = true;
        if (unconditional) {
            onState(STATE_APPLICATION_FINISHED);
            
            try {
                if (gameThread != null) {
                    gameThread.join();
                    gameThread = null;
                }
            } catch (Exception e) {
            }
        }
    }
    
    /** Pauses the game.*/
    protected void pauseApp() {
        if (!paused) {
            Device.releaseAllKeys(0);
            Device.stopPlayer();
            onState(STATE_PAUSED);
            Device.setState(STATE_PAUSED);
            paused = true;
        }
    }
    
    /** Starts the game.  Unpauses the game if it has paused. */
    protected void startApp() {
        if (started && paused) {
            lastTime = System.currentTimeMillis();
            resumeRequested = true;
        } else if (!started) {
            Device.showScreen(true);
            if (gameThread == null) {
                gameThread = new Thread(this);
                gameThread.start();
            }
            started = true;
        }
    }
    
    protected void resetTiming() {
        lastTime = System.currentTimeMillis();
        frameIndex = 0;
        for (int i = 0; i < 8; i++) {
            frameTimes[i] = 40;
        }
        frameBudget = 320;
    }
    
    /** Records the last frame time and returns the average over the last eight frames. */
    protected int measureFrame() {
        long now = System.currentTimeMillis();
        int deltaTime = (int) (now - lastTime);
        lastTime = now;
        
        // Swaps the oldest frame out of the sum and the newest in, both capped at 500ms. From a
        // steady 40ms, an 800ms frame gives (320 - 40 + 500) / 8 = 97.
        frameBudget -= Math.min(frameTimes[frameIndex], 500);
        frameBudget += Math.min(deltaTime, 500);
        // Stored uncapped. The cap is applied again when this entry leaves the sum, which keeps
        // frameBudget consistent.
        frameTimes[frameIndex] = deltaTime;
        frameIndex = (frameIndex + 1) & 7;
        
        return frameBudget >> 3;
    }
    
    /**
     * Returns the time in milliseconds between the last two ticks.
     *
     * @return the time between the last two ticks
     */
    public int lastFrameTime() {
        // Returns the most recent single frame time, uncapped, not an average.
        int index = frameIndex - 1;
        if (index < 0) {
            index = 7;
        }
        return frameTimes[index];
    }
    
    /**
     * Switches the display to <code>s</code>
     *
     * @param s the displayable shown
     */
    public static void showScreen(Displayable s) {
        Display.getDisplay(instance).setCurrent(s);
    }
    
    /**
     * Opens a web page with the device's default web browser.
     *
     * @param url the address of the web page
     * @return false if the request failed.
     */
    public static boolean openUrl(String url) {
        boolean success = true;
        try {
            skipNextIdleCheck();
            // Under MIDP, true means the MIDlet must exit before the request is handled.
            // destroyApp(false) lets the loop shut down and call notifyDestroyed.
            if (instance.platformRequest(url)) {
                instance.destroyApp(false);
            }
        } catch (Exception e) {
            success = false;
        }
        
        return success;
    }
    
    /**
     * Skips the idle check on the next game tick.
     */
    public static void skipNextIdleCheck() {
        skipIdleCheck = true;
    }
    
    protected void checkIdle() {
        // A last frame over 3000ms, for example after the device slept, is reported as a pause
        // followed at once by a resume. openUrl suppresses this once.
        if (!skipIdleCheck && (lastFrameTime() > 3000)) {
            Device.releaseAllKeys(0);
            Device.stopPlayer();
            onState(STATE_PAUSED);
            Device.setState(STATE_PAUSED);
            
            onState(STATE_RESUMED);
            Device.setState(STATE_RESUMED);
        }
        skipIdleCheck = false;
    }
    
    /**
     * Skips the timer update on the next game tick.
     */
    public static void skipNextScreenUpdate() {
        skipScreenUpdate = true;
    }
    
    /** constant for starting the GameMidlet loop */
    public static final int STATE_GAME_LOOP_STARTED = 0x2;
    
    /** constant for signaling that the application is finished. */
    public static final int STATE_APPLICATION_FINISHED = 0x3;
    
    /** constant for a paused application. */
    public static final int STATE_PAUSED = 0x0;
    
    /** constant for a resumed application. */
    public static final int STATE_RESUMED = 0x1;
    
    /** constant passed to the device after each tick. */
    public static final int STATE_GRAPHICS_END = 0x2;
    
    
    
}//end class
