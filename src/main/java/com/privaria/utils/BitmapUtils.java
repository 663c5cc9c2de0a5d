/*
 * Saves a bitmap as a JPEG that fits a kilobyte budget, and rotates a bitmap by a quarter turn
 * into a new bitmap whose width and height are swapped.
 */
package com.privaria.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {
	public static void saveBitmap(Bitmap bitmap, String pathName, int size) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int quality = 100;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
		// lower the JPEG quality until the result fits into size KB
		while((bytes.toByteArray().length / 1024) > size && quality > 0) {
			// Resetting makes each pass measure only the newest encoding instead of appending to
			// the previous one.
			bytes.reset();
			quality -= 10;
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
		}
		FileOutputStream fos = new FileOutputStream(pathName);
		fos.write(bytes.toByteArray());
		fos.flush();  
		fos.close();  
	}
	
	public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
		Matrix matrix = new Matrix();
		matrix.setRotate(degree, bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f);
		float dx, dy;
		// Only 90 gets its own offset; any other degree uses the offset that fits a 270-degree
		// turn. Example with w=400, h=300 at 90: the translation (300, 0) maps (0,0) to (300,0)
		// and (400,300) to (0,400), filling the 300×400 result.
		if (degree == 90) {
			dx = bitmap.getHeight();
			dy = 0;
		} else {
			dx = 0;
			dy = bitmap.getWidth();
		}
		float[] values = new float[9];
		matrix.getValues(values);
		// values[2] and values[5] are the matrix's x and y translation, so subtracting them makes
		// the total translation exactly (dx, dy).
		matrix.postTranslate(dx - values[2], dy - values[5]);
		
		Bitmap dst = Bitmap.createBitmap(bitmap.getHeight(), bitmap.getWidth(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		Canvas canvas = new Canvas(dst);
		canvas.drawBitmap(bitmap, matrix, paint);
		return dst;
	}
}
