package nl.norlavo.wisp.desktop.camera;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import com.google.zxing.common.BitMatrix;
import org.junit.jupiter.api.Test;

class QrImageTest {

    @Test
    void aDrawnCodeReadsBackAndABlankImageHasNone() {
        String text = "WISP1:" + "AbCd+/09".repeat(230);
        BitMatrix m = QrImage.encode(text);
        int scale = 3, size = m.getWidth() * scale;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        byte[] grey = new byte[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                boolean dark = m.get(x / scale, y / scale);
                image.setRGB(x, y, dark ? 0 : 0xffffff);
                grey[y * size + x] = (byte) (dark ? 0 : 255);
            }
        }
        assertEquals(text, QrImage.decode(image));
        assertEquals(text, QrImage.decode(grey, size, size));
        assertNull(QrImage.decode(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB)));
    }
}
