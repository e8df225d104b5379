/*
 * Bitmap helpers for loading, scaling, rotating and converting images. loadScaledBitmap opens a
 * content URI, optionally reads only the image bounds, and uses calculateInSampleSize to decode at
 * a power-of-two reduction. The failure paths that are caught return null. scaleAndRotate resizes
 * so the longer side equals the limit, and the byte helpers convert to and from PNG data.
 */
package com.telvatec.receive.main;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BitmapUtils {

	/**
	 * Returns 1 when reqSize is not positive or the image already fits. Example: 4000x3000 with
	 * reqSize 1000 gives halfSize 2000; 2000/1 > 1000 so the size becomes 2, then 2000/2 = 1000 is
	 * not greater, so the result is 2.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqSize) {
		int width = options.outWidth;
		int height = options.outHeight;
		int inSampleSize = 1;

		if (reqSize > 0 && (reqSize < height || reqSize < width)) {
			// Half of the longer side, halved further until it fits the requested size
			int halfSize = height > width ? height / 2 : width / 2;
			while ((halfSize / inSampleSize) > reqSize) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	public static Bitmap loadBitmap(Context context, Uri source) {
		return loadScaledBitmap(context, source, 0);
	}

	/**
	 * A maxSize of 0 or less decodes the image at full size. Images are decoded as RGB_565, which
	 * uses two bytes per pixel and has no alpha.
	 */
	public static Bitmap loadScaledBitmap(Context context, Uri source, int maxSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inScaled = false;

		AssetFileDescriptor fd = null;
		try {
			ContentResolver cr = context.getContentResolver();
			fd = cr.openAssetFileDescriptor(source, "r");
		} catch (Throwable e) {
			return null;
		}
		if (fd == null) {
			return null;
		}

		try {
			if (maxSize > 0) {
				// Read only the image bounds first to pick a sample size
				BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
				sizeOptions.inJustDecodeBounds = true;

				BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, sizeOptions);
				int sampleSize = calculateInSampleSize(sizeOptions, maxSize);
				if (sampleSize > 1) {
					options.inScaled = true;
					options.inSampleSize = sampleSize;
				}
			}

			Bitmap result = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
			fd.close();
			return result;
		} catch (IOException e) {
			return null;
		}
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, int maxSize) {
		return scaleAndRotate(bitmap, maxSize, 0);
	}

	/**
	 * The image is returned unchanged, without rotation, only when both sides are strictly smaller
	 * than maxSize. Otherwise scale = maxSize / longer side, so 2000x1500 with maxSize 1000 gives
	 * 0.5 and a 1000x750 result before rotation. Images that are smaller in one side only can be
	 * enlarged.
	 */
	public static Bitmap scaleAndRotate(Bitmap bitmap, int maxSize, int rotate) {
		// If the bitmap already fits within the maximum size,
		// return it as-is.
		if (maxSize > bitmap.getWidth() && maxSize > bitmap.getHeight()) {
			return bitmap;
		}

		// Determine the maximum main axis of the bitmap
		int mainAxisSize = bitmap.getHeight() > bitmap.getWidth() ?
				bitmap.getHeight() : bitmap.getWidth();

		// Calculate the scaling factor and prepare the
		// scale and rotate operations within the matrix
		float scale = (float)maxSize / (float)mainAxisSize;
		Matrix matrix = new Matrix();;
		matrix.postScale(scale, scale);
		matrix.postRotate(rotate);

		Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, false);

		System.gc();
		return result;
	}

	public static Bitmap bytesToBitmap(byte[] bytes) {
		if (bytes == null) return null;
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	public static byte[] bitmapToBytes(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}

	public static void recycleBitmap(Bitmap bitmap) {
		// The bitmap cannot be drawn or read after this call.
		bitmap.recycle();
		System.gc();
	}
}
