package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Opens the resources that ship as plain files in the jar (the language file, images, sounds).
 * The anchor class the callers pass may be a system class, whose loader does not see the jar,
 * so absolute paths are looked up through this class.
 */
public final class ResourceLoader {

    public static InputStream openStream(Class anchor, String path) {
        return ResourceLoader.class.getResourceAsStream(path);
    }

    public static Image loadImage(String path) throws IOException {
        return Image.createImage(path);
    }
}
