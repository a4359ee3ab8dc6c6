/*
 * Takes a one-shot screen capture. startScreenShot builds a projection from the stored grant and
 * mirrors the screen onto a virtual display that draws into an ImageReader holding a single image.
 * It then waits on the main looper for a frame. The first frame that can be acquired is turned
 * into a Bitmap, the display, projection and reader are released, and then onFinish runs on the
 * main thread. mWidth and mHeight set both the capture size and the size of the returned bitmap.
 */
package com.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;

/**
 * Takes one screenshot through the media projection the user granted (the resultCode and data of
 * the projection request), at the given size, and hands it to the listener.
 */
public class ScreenShotHelper {
	private static final String TAG = ScreenShotHelper.class.getSimpleName();

	public interface OnScreenShotListener {
		void onFinish(Bitmap bitmap);
	}

	private final Activity mActivity;
	private final int mResultCode;
	private final Intent mData;
	private final int mWidth;
	private final int mHeight;
	private final OnScreenShotListener mListener;

	public ScreenShotHelper(Activity activity, int resultCode, Intent data, int width, int height, OnScreenShotListener listener) {
		mActivity = activity;
		mResultCode = resultCode;
		mData = data;
		mWidth = width;
		mHeight = height;
		mListener = listener;
	}

	public void startScreenShot() {
		MediaProjectionManager manager = (MediaProjectionManager) mActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		// getMediaProjection returns null when the result code is not a success, for example after
		// the user declined; the method then returns and the listener is never called.
		final MediaProjection projection = manager.getMediaProjection(mResultCode, mData);
		if (projection == null) {
			Logger.e(TAG, "no media projection");
			return;
		}
		// The RGBA_8888 byte order matches an ARGB_8888 bitmap's memory layout, so the plane can
		// be copied straight into it. Only one image is buffered, and newer frames replace it.
		final ImageReader reader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 1);
		// Virtual display callbacks and onImageAvailable both run on the main thread, so onFinish
		// does too.
		Handler handler = new Handler(Looper.getMainLooper());
		final VirtualDisplay display = projection.createVirtualDisplay(TAG, mWidth, mHeight,
				mActivity.getResources().getDisplayMetrics().densityDpi,
				DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
		reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
			@Override
			public void onImageAvailable(ImageReader imageReader) {
				// acquireLatestImage can return null when no new frame is ready; the listener
				// stays registered and waits for the next one.
				Image image = imageReader.acquireLatestImage();
				if (image == null) {
					return;
				}
				Bitmap bitmap = toBitmap(image);
				image.close();
				// The listener is removed before the release, so frames the still-running display
				// produces meanwhile cannot trigger a second onFinish.
				reader.setOnImageAvailableListener(null, null);
				display.release();
				projection.stop();
				reader.close();
				mListener.onFinish(bitmap);
			}
		}, handler);
	}

	private Bitmap toBitmap(Image image) {
		Image.Plane plane = image.getPlanes()[0];
		ByteBuffer buffer = plane.getBuffer();
		// A row in the buffer can be longer than pixelStride * width because of alignment. For
		// example, with width 1080, pixelStride 4 and rowStride 4352, rowPadding is 32 bytes,
		// which is 8 extra pixels per row.
		int rowPadding = plane.getRowStride() - plane.getPixelStride() * mWidth;
		// The temporary bitmap is exactly one stride wide, so copyPixelsFromBuffer reads each
		// buffer row into one bitmap row; in the example that is 1080 + 32 / 4 = 1088 pixels.
		Bitmap padded = Bitmap.createBitmap(mWidth + rowPadding / plane.getPixelStride(), mHeight, Bitmap.Config.ARGB_8888);
		padded.copyPixelsFromBuffer(buffer);
		// Crops the padding columns off so the result is exactly mWidth by mHeight.
		return Bitmap.createBitmap(padded, 0, 0, mWidth, mHeight);
	}
}
