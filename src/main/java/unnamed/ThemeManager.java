/*
 * Lazily creates one shared instance whose no-argument constructor builds a MessengerClient for
 * settings, takes the resource cache from ChatController.getState() and starts a worker thread
 * running run(). That thread sleeps in sleepMillis steps, adding each step to elapsed until
 * elapsed exceeds timeoutMillis, and then returns. The other constructors only copy fields, start
 * no thread and leave the cache null, so bitmap lookups work only on objects built by the
 * no-argument constructor.
 */
package unnamed;

public final class ThemeManager implements Runnable {

    public static int sleepMillis = 0x64;
    /**
     * 0x64 is 100 and 0xea60 is 60000. Starting from elapsed 0, 601 steps raise it to 60100, and
     * the 602nd sleep ends the loop, roughly 60.2 seconds in total.
     */
    public static int timeoutMillis = 0xea60;
    private static ThemeManager instance = null;
    private static String pendingName = null;

    public ThemeManager nextNode;
    public ThemeManager parentNode;
    public int kind;
    public int priority;
    public String label;
    public String direction;
    public int width;
    public int elapsed;
    public MessengerClient settings;
    private MessengerClient resourceCache;
    public Thread worker;
    public int messageLines;

    public ThemeManager(String key, String value) {
        settings = new MessengerClient();
        new StringBuffer();
        System.getProperty("microedition.platform");
        new StringBuffer();
    }

    public ThemeManager(int priority, String label, String direction, int width, int elapsed) {
        this.kind = 0x02;
        this.priority = priority;
        this.label = label;
        this.width = width;
        this.elapsed = elapsed;
        this.direction = direction;
    }

    public ThemeManager(String label, String direction, int width, int elapsed, int kind) {
        this.kind = kind;
        this.direction = direction;
        this.label = label;
        this.width = width;
        this.elapsed = elapsed;
    }

    public ThemeManager() {
        this(pendingName, "TSPSR10");
        resourceCache = ChatController.getState();
        // worker is always still null at this point, so each run of this constructor starts a new
        // thread.
        if (worker == null) {
            worker = new Thread(this);
            worker.start();
        }
    }

    public static ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    /**
     * The name reaches a constructor only when this call creates the instance, and the
     * (String,String) constructor does not keep its arguments.
     */
    public static ThemeManager forName(String name) {
        pendingName = name;
        return getInstance();
    }

    public static MessengerClient getSettings(ThemeManager themeManager) {
        return themeManager.settings;
    }

    /**
     * The cache key is "bltheme" followed by contact.protocol; contact must be non-null, and
     * resourceCache is set only by the no-argument constructor.
     */
    public ThemeBitmap getThemeBitmap(Contact contact) {
        return (ThemeBitmap) resourceCache.getCachedObject(
                new StringBuffer().append("bltheme").append(contact.protocol).toString());
    }

    public ThemeBitmap findThemeBitmap(Contact contact) {
        return (ThemeBitmap) resourceCache.getCachedObject(
                new StringBuffer().append("bltheme").append(contact.protocol).toString());
    }

    public String getStatusText() {
        return null;
    }

    public ThemeBitmap getFrame(int frameIdx) {
        return null;
    }

    public void run() {
        // elapsed is advanced each sleep until it passes timeoutMillis; then the loop ends
        boolean stopped = false;
        while (!stopped) {
            try {
                Thread.sleep(sleepMillis);
                if (elapsed <= timeoutMillis) {
                    elapsed += sleepMillis;
                } else {
                    stopped = true;
                }
            } catch (Exception exception) {
            }
        }
    }
}
