/*
 * Encodes text as a QR code with ZXing and paints it into a square bitmap 250 dp wide, scaled to
 * the screen's density. Encoding failures reach the caller as WriterException.
 */
package helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/** Renders text as a QR code image (ZXing). */
public class QrCodeGenerator {
    private static final int SIZE_DP = 250;

    public static Bitmap generate(Context context, String text) throws WriterException {
        // Converts the size to pixels: at density 2.0, 250 dp gives 500, so both the matrix and
        // the bitmap are 500 by 500.
        int size = Math.round(SIZE_DP * context.getResources().getDisplayMetrics().density);
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Fills the pixels row by row, so index y * size + x is pixel (x, y); a set module
                // becomes black and every other pixel white.
                pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }
}
