/*
 * Encodes text with zxing's QRCodeWriter into a BitMatrix, then copies its cells into an ARGB_8888
 * bitmap, one pixel per matrix cell.
 */
package com.pelvevan.zxing.scan.encode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * Renders a string as a black-on-white QR-code Bitmap.
 */
public class QrCodeEncoder {

    /**
     * @param hints zxing encode hints; null encodes the text as UTF-8
     * @return the QR code, or null when the text can't be encoded (for example an empty text)
     */
    public Bitmap encodeAsBitmap(String contents, int width, int height, Map<EncodeHintType, ?> hints) {
        if (hints == null) {
            Map<EncodeHintType, Object> utf8 = new EnumMap<>(EncodeHintType.class);
            utf8.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints = utf8;
        }
        BitMatrix matrix;
        try {
            // The matrix is scaled up to width × height with a quiet-zone margin. It comes out
            // larger when those sizes are smaller than the code needs, so the bitmap below is
            // sized from the matrix, not from the arguments.
            matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();
        int[] pixels = new int[matrixWidth * matrixHeight];
        for (int y = 0; y < matrixHeight; y++) {
            for (int x = 0; x < matrixWidth; x++) {
                // Pixels are stored row by row at index y × matrixWidth + x, matching the stride
                // passed to setPixels.
                pixels[y * matrixWidth + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
        return bitmap;
    }
}
