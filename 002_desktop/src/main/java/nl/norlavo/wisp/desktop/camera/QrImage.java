package nl.norlavo.wisp.desktop.camera;

import java.awt.image.BufferedImage;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

/**
 * QR codes drawn and read with ZXing. Every call uses its own reader or writer, so two
 * threads (the camera and an opened picture) may read at once.
 */
public final class QrImage {

    /**
     * Low error correction keeps a 1.3 KB handshake within the fewest modules; a code on a
     * screen is sharp enough not to need more. The quiet zone is the standard 4 modules.
     */
    private static final Map<EncodeHintType, Object> WRITE = Map.of(
            EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L,
            EncodeHintType.MARGIN, 4);

    /** A picture is read once, so it may take longer than a camera frame. */
    private static final Map<DecodeHintType, Object> PICTURE = Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE);

    private QrImage() {}

    /** One matrix cell per module, quiet zone included. */
    public static BitMatrix encode(String text) {
        try {
            // A size of 0 asks for the smallest matrix: one cell per module.
            return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, WRITE);
        } catch (WriterException e) {
            // Only a text too long for the largest QR code gets here.
            throw new IllegalArgumentException("Too long for one QR code", e);
        }
    }

    /** The text of the code in a picture, or null when none is found. */
    public static String decode(BufferedImage image) {
        int w = image.getWidth(), h = image.getHeight();
        // Packed ARGB, one int per pixel, rows w apart, as RGBLuminanceSource takes them.
        int[] argb = image.getRGB(0, 0, w, h, null, 0, w);
        // A large code's data may hold a shape taken for a finder pattern; this reader tries the other sets too.
        try {
            Result[] found = new QRCodeMultiReader().decodeMultiple(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, argb))), PICTURE);
            // When several codes are found, the first is taken.
            return found.length == 0 ? null : found[0].getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    /** The text of the code in a greyscale camera frame (one byte per pixel), or null. */
    public static String decode(byte[] grey, int width, int height) {
        // The grey plane is the Y plane of a YUV frame; nothing after it is read.
        return decode(new PlanarYUVLuminanceSource(grey, width, height, 0, 0, width, height, false), null);
    }

    /**
     * ReaderException covers no code found as well as a code that fails its checksum or format.
     */
    private static String decode(LuminanceSource source, Map<DecodeHintType, Object> hints) {
        try {
            // Camera frames go without TRY_HARDER: a frame missed is followed by another.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
