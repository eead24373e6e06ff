/*
 * Closes the settings object's connections on a separate thread.
 */
package unnamed;

public final class BackgroundThread extends Thread
{
    public final void run() {
        ThemeManager.getSettings(null).closeConnections(true);
    }
}
