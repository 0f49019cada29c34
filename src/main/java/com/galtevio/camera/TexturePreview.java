/*
 * Hosts one TextureView that shows a camera preview scaled to cover the whole view while keeping
 * the preview's aspect ratio, centred so the overflow is cropped equally on both sides. onMeasure
 * takes the size the parent offers and positions the TextureView through updateLayout. onLayout
 * does nothing, so updateLayout is the only place the child is placed. When the texture's surface
 * is available, it is given to the CameraHandler and the preview is started, so setCameraHandler
 * must be called before measurement or surface creation.
 */
package com.galtevio.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.view.TextureView;
import android.view.ViewGroup;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class TexturePreview extends ViewGroup implements TextureView.SurfaceTextureListener {

	private final TextureView texture;

	private CameraHandler cameraHandler;

	public TexturePreview(Context context) {
		super(context);

		this.texture = new TextureView(context);

		addView(texture);
		texture.setSurfaceTextureListener(this);
	}
	
	public void setCameraHandler(CameraHandler cameraHandler) {
		this.cameraHandler = cameraHandler;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// ignore this
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int usedWidth = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int usedHeight = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);

		setMeasuredDimension(usedWidth, usedHeight);
		// The child is placed here during measurement because onLayout is empty.
		updateLayout(usedWidth, usedHeight);
	}
	
	public void updateLayout(int screenWidth, int screenHeight) {
		int previewWidth = cameraHandler.getPreviewWidth();
		int previewHeight = cameraHandler.getPreviewHeight();

		// Example: view 1080x1920 and preview 1280x720 give ratios 0.84375 and 2.667; the larger
		// one wins, so the preview grows to about 3413x1920 and covers both axes.
		float scale = Math.max(screenWidth * 1.0f / previewWidth, screenHeight * 1.0f / previewHeight);

		// Half the overflow becomes a negative offset: (3413.3 - 1080) / 2 = 1166.7, negated and
		// truncated to -1166; the height has no overflow, so top is 0.
		int padWidth = (int) -Math.max((previewWidth * scale - screenWidth) / 2f, 0);
		int padHeight = (int) -Math.max((previewHeight * scale - screenHeight) / 2f, 0);

		int left = padWidth;
		int top = padHeight;

		// ceil keeps rounding from leaving a one-pixel gap: -1166 + 3414 gives right 2248.
		int right = left + (int) Math.ceil(previewWidth * scale);
		int bottom = top + (int) Math.ceil(previewHeight * scale);

		texture.layout(left, top, right, bottom);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		cameraHandler.setPreviewTexture(surface);
		cameraHandler.startPreview();
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		// ignore this
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Returning false means TextureView does not release the SurfaceTexture itself when it is
		// destroyed.
		return false;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // ignore this
	}

}
