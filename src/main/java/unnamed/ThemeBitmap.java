/*
 * Holds theme media, either sound bytes with a MIME type or encoded image bytes that are decoded
 * on first use. The shared instance from getInstance plays sounds through the Mobile Media API.
 * play keeps one Player per sound in playersByKey, prepares new players and starts them once. As
 * the listener of every player it starts, the instance records in stopped whether playback has
 * stopped. Each constructor fills only its own fields and leaves the rest null.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class ThemeBitmap implements Runnable, PlayerListener
{
    public byte[] mediaData;
    public String mimeType;
    private Image cachedImage;
    private byte[] imageData;
    private Hashtable playersByKey;
    private static ThemeBitmap instance;
    private Player player;
    /**
     * True until a player reports it has started, then true again on stop or end of media.
     */
    public boolean stopped;
    private int pollIndex;
    
    /**
     * With the default pollIndex of -1, run returns immediately.
     */
    public void run() {
        if (this.pollIndex > -1) {
            while (true) {
                ThemeManager.getInstance().getFrame(this.pollIndex);
            }
        }
    }
    
    private ThemeBitmap() {
        this.stopped = true;
        this.pollIndex = -1;
        this.playersByKey = new Hashtable(ChatController.getInstance().chatStore.getIntValue(122, 10));
    }
    
    public void playerUpdate(final Player player, final String s, final Object o) {
        if (s == "started") {
            this.stopped = false;
            return;
        }
        if (s == "stopped" || s == "endOfMedia") {
            this.stopped = true;
        }
    }
    
    public static ThemeBitmap getInstance() {
        if (ThemeBitmap.instance == null) {
            ThemeBitmap.instance = new ThemeBitmap();
        }
        return ThemeBitmap.instance;
    }
    
    public ThemeBitmap(final ByteReader byteReader, final Vector vector) {
        new Hashtable(5);
        new Hashtable(15);
    }
    
    public ThemeBitmap(final int n, final byte[] imageData, final int n2, final int n3) {
        this.imageData = imageData;
    }
    
    /**
     * Decodes once and returns the same Image afterwards. imageData must be non-null.
     */
    public Image getImage() {
        if (this.cachedImage == null) {
            this.cachedImage = Image.createImage(this.imageData, 0, this.imageData.length);
        }
        return this.cachedImage;
    }
    
    public ThemeBitmap(final String s, final String s2, final String s3, final byte[] mediaData, final String mimeType) {
        this.mediaData = mediaData;
        this.mimeType = mimeType;
    }
    
    /**
     * Without a contact, the player kept from the previous call is started again if one exists.
     * The given media is loaded only when no player is held. realize, prefetch and volume 100
     * apply only to newly created players. Any exception is ignored, leaving no sound.
     */
    public void play(final ThemeBitmap themeBitmap, final Contact contact) {
        final byte[] mediaData = themeBitmap.mediaData;
        final String mimeType = themeBitmap.mimeType;
        try {
            if (contact != null) {
                if (this.player != null && !this.playersByKey.contains(this.player)) {
                    this.player.close();
                }
                this.player = (Player)this.playersByKey.get(themeBitmap);
            }
            if (this.player == null) {
                if (mediaData != null) {
                    this.player = Manager.createPlayer(new DataInputStream(new ByteArrayInputStream(mediaData)), mimeType);
                    if (this.player != null) {
                        if (contact != null) {
                            this.playersByKey.put(themeBitmap, this.player);
                        }
                        this.player.realize();
                        this.player.prefetch();
                    }
                }
                final VolumeControl volumeControl = (VolumeControl)((Controllable)this.player).getControl("VolumeControl");
                if (volumeControl != null) {
                    volumeControl.setLevel(100);
                }
            }
            if (this.player != null) {
                this.player.addPlayerListener(this);
                // A loop count of 1 plays the media once per call, and the listener is added again
                // on every call.
                this.player.setLoopCount(1);
                this.player.start();
            }
        }
        catch (Exception ex) {}
    }
}
