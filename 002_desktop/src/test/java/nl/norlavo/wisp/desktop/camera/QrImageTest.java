/*
 * Checks that QrImage.decode reads back codes drawn from QrImage.encode, both from a greyscale
 * byte buffer and from an RGB image with a white border, and that it returns null for an image
 * holding no code. The second part uses 40 handshakes from a fixed seed, so a failing one repeats
 * on every run and the message names its index.
 */
package nl.norlavo.wisp.desktop.camera;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.Random;

import com.google.zxing.common.BitMatrix;
import nl.norlavo.wisp.crypto.QrCodec;
import org.junit.jupiter.api.Test;

class QrImageTest {

    @Test
    void aDrawnCodeReadsBackAndABlankImageHasNone() {
        // A long text of 6 + 8 × 230 = 1846 characters, so the code has many small modules.
        String text = "WISP1:" + "AbCd+/09".repeat(230);
        BitMatrix m = QrImage.encode(text);
        int scale = 3, size = m.getWidth() * scale;
        // One byte per pixel, row by row at index y * size + x; each module covers scale × scale
        // pixels, with dark modules 0 and light ones 255.
        byte[] grey = new byte[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) grey[y * size + x] = (byte) (m.get(x / scale, y / scale) ? 0 : 255);
        }
        assertEquals(text, QrImage.decode(grey, size, size));

        // Pictures of handshakes as a screenshot shows them: 4 pixels a module, a white border around.
        Random random = new Random(7);
        for (int i = 0; i < 40; i++) {
            byte[] handshake = new byte[1300];
            random.nextBytes(handshake);
            String code = QrCodec.encode(handshake);
            BitMatrix c = QrImage.encode(code);
            // The side is the module width times 4 plus 40 border pixels on each side, so 80 in
            // all.
            int border = 40, side = c.getWidth() * 4 + 2 * border;
            BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    // For a pixel inside the left or top border the offset is negative, and
                    // integer division rounds it toward zero to module 0, so only the x >= border
                    // and y >= border tests keep the border white.
                    int mx = (x - border) / 4, my = (y - border) / 4;
                    boolean dark = x >= border && y >= border && mx < c.getWidth() && my < c.getHeight() && c.get(mx, my);
                    image.setRGB(x, y, dark ? 0 : 0xffffff);
                }
            }
            assertEquals(code, QrImage.decode(image), "code " + i);
        }
        // A new TYPE_INT_RGB image starts all black, which holds no code, so decode gives null.
        assertNull(QrImage.decode(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB)));
    }
}
