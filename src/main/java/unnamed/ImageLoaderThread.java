/*
 * Loads each marked file of the owning list on its own thread. It reads the whole file, keeps the
 * raw bytes in the owner's extras, and decodes them into an image that is scaled and stored at the
 * same index in both image vectors. A file that fails to open, read or decode is skipped and its
 * slots stay as they were. The owner is enabled once the loop ends; with no marks, run returns
 * without enabling it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public final class ImageLoaderThread extends Thread {
    private final OptionList owner;

    public ImageLoaderThread(OptionList optionList1) {
        owner = optionList1;
    }

    public final void run() {
        if (OptionList.getMarks(owner).size() <= 0) {
            return;
        }
        for (int index = 0; index < OptionList.getMarks(owner).size(); index++) {
            try {
                // Mode 1 is Connector.READ, and each entry in marks is used as the connection URL.
                FileConnection fileConnection = (FileConnection) Connector.open((String) OptionList.getMarks(owner).elementAt(index), 1);
                InputStream inputStream = fileConnection.openInputStream();
                // The whole file is held in memory at once, sized by fileSize.
                byte[] bytes = new byte[(int) fileConnection.fileSize()];
                try {
                    new DataInputStream(inputStream).readFully(bytes);
                    OptionList.getExtras(owner).addElement(bytes);
                    Image image = Image.createImage(bytes, 0, bytes.length);
                    if (image != null) {
                        Image image2 = OptionList.scaleToFit(owner, image);
                        // setElementAt needs both vectors to already hold at least as many
                        // elements as there are marks.
                        OptionList.getSelectedImages(owner).setElementAt(image2, index);
                        OptionList.getImages(owner).setElementAt(image2, index);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                } catch (OutOfMemoryError outOfMemoryError) {
                    // Image too large to decode; skip it
                } finally {
                    inputStream.close();
                    fileConnection.close();
                    // These steps run after success, error or OutOfMemoryError alike, and garbage
                    // collection is requested before the next file.
                    System.gc();
                }
            } catch (IOException iOException) {
                iOException.printStackTrace();
            }
        }

        ((FormScreen) owner).enabled = true;
    }
}
