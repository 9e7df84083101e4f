/*
 * Renders text as a square QR code sized to 90% of the display width, with dark modules in the
 * chosen colour and the rest white. createQRImage encodes through ZXing and hands the matrix to
 * createBitmap. On any failure it shows a toast and returns null.
 */
package com.dranoren.digitalwallet.crypto;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.widget.Toast;

import com.dranoren.digitalwallet.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

public class ColoredQrGenerator {

    private static final String TAG = "ColoredQRGenerator";
    private static final int WHITE = 0xFFFFFFFF;
    private static final float QR_IMAGE_WIDTH_RATIO = 0.9f;

    public static Bitmap createQRImage(Activity activity, String text, Colors color) {
        int qrCodeDimension;
        Point size = new Point();
        BitMatrix bitMatrix = null;
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        // Example: a display 1080 pixels wide gives 1080 × 0.9 = 972 pixels per side, and the cast
        // truncates any fraction.
        qrCodeDimension = (int) (size.x * QR_IMAGE_WIDTH_RATIO);

        try {
            bitMatrix = new MultiFormatWriter().encode(
                    text,
                    BarcodeFormat.QR_CODE,
                    qrCodeDimension,
                    qrCodeDimension,
                    null
            );
            return createBitmap(bitMatrix, color);
        } catch (Exception ex) {
            Toast.makeText(activity,activity.getString(R.string.error_fail_generate_qr), Toast.LENGTH_SHORT).show();
            return null;
        }

    }

    public static Bitmap createQRImage(Activity activity, String text) {
        return createQRImage(activity, text, Colors.BLACK);
    }

    public static Bitmap createBitmap(BitMatrix bitMatrix, Colors color) {
        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();
        // The buffer is row-major: pixel (x, y) sits at y * width + x, the layout setPixels reads
        // with a stride of width.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = bitMatrix.get(x, y) ? color.getArgb() : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Every colour has alpha FF, so the modules are fully opaque on the opaque white background.
     */
    public enum Colors {
        BLUE(0xFF221466), GREEN(0xFF0C4914), CLEAR(0xFF2396CF), BLACK(0xFF000000);

        private final int argb;

        Colors(final int argb) {
            this.argb = argb;
        }

        public int getArgb() {
            return argb;
        }
    }

}
