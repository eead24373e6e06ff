/*
 * Provides an InputStream that exposes a fixed-length window of another stream, and two static
 * loaders that map a resource path to either a plain resource or a slice of a packed resource.
 * Each loader normalises the path, looks it up in a table held in a string constant, and reads a
 * one-character descriptor stored after the matched name. Descriptor 1 loads the path directly.
 * Any other descriptor selects an offset, size and pack-file entry, which the loaders read through
 * this window class.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class RangeInputStream extends InputStream {
    /**
     * Counts bytes handed out so far, and never passes length, so read and available stay within
     * the window.
     */
    private int position;
    private int length;
    private InputStream source;
    
    public void close() throws IOException {
        source.close();
    }
    public int read() throws IOException {
        // Once the window is used up, this returns end-of-stream even if the source still has
        // data.
        if (position < length) {
            position++;
            return source.read();
        } else
            return -1;
    }
    
    public int available() {
        // Remaining bytes in the window, whatever the source itself could still supply.
        return length - position;
    }
    
    public RangeInputStream(InputStream source, int offset, int length) throws IOException {
        this.length = length;
        this.source = source;
        while (offset > 0) offset -= source.skip(offset);
    }
    
    /**
     * Failures of any kind are rethrown unchanged rather than returned as null, unlike
     * openResource.
     */
    public static Image loadImage(String path) {
        try {
            if (0 != path.length()) {
                if ('/' != path.charAt(0))
                    path = "".concat(path);
                path = path.replace('\\', '/');
                {
                    int i;
                    // Each match of the first marker is cut out two characters wide; the second
                    // loop cuts a three-character marker along with the path segment before it.
                    while(-1 != (i = path.indexOf("")))
                        path = path.substring(0, i).concat(path.substring(i + 2));
                }
                {
                    
                    int i;
                    while(-1 != (i = path.indexOf(""))) {
                        if(0 == i)
                            throw new IOException();
                        String prefix = path.substring(0, i);
                        path = prefix.substring(0, prefix.lastIndexOf('/')).concat(path.substring(i + 3));
                    }
                }
            }
            int index = 0;
            int length = path.length();
            while (true) {
                // A match only counts when a zero character comes just before it and one just
                // after the descriptor following it, so names that merely contain the path are
                // passed over.
                index = "".indexOf(path, index + 1);
                if (-1 == index)
                    throw new IOException();
                if (0 == "".charAt(index - 1)) {
                    index += length;
                    if (0 == "".charAt(index + 1))
                        break;
                }
            }
            char descriptor = "".charAt(index);
            if ('\1' == descriptor)
                return Image.createImage(path);
            {
                // Each table entry takes three characters, holding the offset, size and pack index
                // read below.
                int rdata = 3 * (descriptor - 2);
                // The pack name begins at this computed position and runs to the next zero
                // character.
                int rpath = 1 + "".charAt(rdata + 2) * "".charAt(0);
                String pack = "".substring(rpath, "".indexOf(0, rpath));
                DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(pack));
                stream.skipBytes("".charAt(rdata));
                DataInputStream data = stream;
                int size = "".charAt(rdata + 1);
                byte[] buffer = new byte[size];
                data.readFully(buffer);
                byte[] info = buffer;
                data.close();
                return Image.createImage(info, 0, info.length);
            }
        } catch (Throwable thrown) {
            // Returning the result of sneakyThrow lets the compiler see this path as ending, with
            // no return value needed.
            throw sneakyThrow(thrown);
        }
    }
    
    public static InputStream openResource(Class base, String path) {
        if (null == base)
            throw new NullPointerException();
        if (0 != path.length()) {
            if ('/' != path.charAt(0)) {
                String name = base.getName();
                // Relative paths are resolved against the package directory of base, with dots
                // turned into slashes.
                path = "".concat(name.substring(0, 1 + name.lastIndexOf('.')).replace('.', '/')).concat(path);
            }
            path = path.replace('\\', '/');
            {
                int i;
                while(-1 != (i = path.indexOf("")))
                    path = path.substring(0, i).concat(path.substring(i + 2));
            }
            {
                
                int i;
                while(-1 != (i = path.indexOf(""))) {
                    // Unlike loadImage, a bad path yields null rather than an exception.
                    if(0 == i)
                        return null;
                    String prefix = path.substring(0, i);
                    path = prefix.substring(0, prefix.lastIndexOf('/')).concat(path.substring(i + 3));
                }
            }
        }
        int index = 0;
        int length = path.length();
        while (true) {
            index = "".indexOf(path, index + 1);
            if (-1 == index)
                return null;
            if (0 == "".charAt(index - 1)) {
                index += length;
                if (0 == "".charAt(index + 1))
                    break;
            }
        }
        char descriptor = "".charAt(index);
        if ('\1' == descriptor)
            return base.getResourceAsStream(path);
        {
            int rdata = 3 * (descriptor - 2);
            int rpath = 1 + "".charAt(rdata + 2) * "".charAt(0);
            String pack = "".substring(rpath, "".indexOf(0, rpath));
            try {
                // The window is opened on the pack stream at the entry's offset and limited to its
                // size.
                return new RangeInputStream(base.getResourceAsStream(pack), "".charAt(rdata), "".charAt(rdata + 1));
            } catch(IOException exception) {
            }
        }
        return null;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at run time, so the original throwable propagates without being
        // wrapped.
        throw (T) thrown;
    }
}
