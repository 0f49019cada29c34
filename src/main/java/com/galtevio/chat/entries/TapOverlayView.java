/*
 * Shows a tap overlay image, with a horizontally mirrored copy used for messages not sent by you.
 * A shared loader, kept per theme drawable, decodes that drawable in a background task and creates
 * the flipped copy. Views that ask before decoding finishes wait in a weak map and receive both
 * bitmaps when it completes. A view shows no image from this class until setIsYou is called.
 */
package com.galtevio.chat.entries;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galtevio.R;
import com.galtevio.utils.CancelableAsyncTask;
import com.galtevio.utils.ThemeUtils;

import java.util.Map;
import java.util.WeakHashMap;

public class TapOverlayView extends ImageView {
  /**
   * Chooses which of the two loaded bitmaps onMasksLoaded shows, so it must be set before the
   * masks are requested.
   */
  private boolean isYou = false;

  public TapOverlayView(Context context, AttributeSet attrSet) {
    super(context, attrSet);
  }

  public void onMasksLoaded(Bitmap you, Bitmap other) {
    this.setImageBitmap(isYou ? you : other);
  }

  void setIsYou(boolean isYou) {
    this.isYou = isYou;
    // Sets the image at once if the bitmaps are already loaded, otherwise registers this view to
    // be called back when they are.
    TapOverlays.getInstance(getContext()).getMasks(this);
  }

  private static class TapOverlays {
    /**
     * Single shared loader, replaced whenever the theme's overlay drawable id differs from the one
     * it loaded.
     */
    private static TapOverlays activeTapOverlays = null;

    private RetBitmaps tapBitmaps = null;

    private final int resourceId;

    /**
     * Used as a weak set of waiting views, so a view that is dropped before loading ends is not
     * kept alive by it.
     */
    private final Map<TapOverlayView, Void> waiters = new WeakHashMap<TapOverlayView, Void>();

    private TapOverlays(Context context, final int resourceId) {
      this.resourceId = resourceId;
      new OverlayLoadingTask(context.getResources(), resourceId) {
        @Override protected void onPostExecute(RetBitmaps result) {
          TapOverlays.this.tapBitmaps = result;

          for (final TapOverlayView overlayView : waiters.keySet()) {
            overlayView.onMasksLoaded(result.you, result.other);
          }

          waiters.clear();
        }
      }.executeInParallel();
    }

    public static TapOverlays getInstance(Context context) {
      final int resourceId = ThemeUtils.getResourceId(context, R.attr.drawable_tap_overlay_full);
      // A theme that points the attribute at another drawable starts a fresh load of that
      // drawable.
      if (activeTapOverlays == null || activeTapOverlays.resourceId != resourceId) {
        activeTapOverlays = new TapOverlays(context, resourceId);
      }

      return activeTapOverlays;
    }

    public void getMasks(TapOverlayView overlayView) {
      if (tapBitmaps != null) {
        overlayView.onMasksLoaded(tapBitmaps.you, tapBitmaps.other);
      } else {
        waiters.put(overlayView, null);
      }
    }

    private static class RetBitmaps {
      final Bitmap you;
      final Bitmap other;

      RetBitmaps(Bitmap you, Bitmap other) {
        this.you = you;
        this.other = other;
      }
    }

    private static abstract class OverlayLoadingTask extends CancelableAsyncTask<Void, Void, RetBitmaps> {
      private final Resources resources;
      private final int loadedOverlayResourceId;

      OverlayLoadingTask(Resources resources, int loadedOverlayResourceId) {
        this.resources = resources;
        this.loadedOverlayResourceId = loadedOverlayResourceId;
      }

      @Override protected RetBitmaps doInBackground(Void... params) {
        final Bitmap isYouOverlay = BitmapFactory.decodeResource(resources, loadedOverlayResourceId);
        final Matrix matrix = new Matrix();
        // Scaling x by -1 mirrors the image horizontally: in a 100-pixel-wide bitmap the pixel at
        // x=10 ends up at x=89.
        matrix.preScale(-1.0f, 1.0f);
        final Bitmap notYouOverlay = Bitmap.createBitmap(isYouOverlay, 0, 0, isYouOverlay.getWidth(), isYouOverlay.getHeight(), matrix, false);
        return new RetBitmaps(isYouOverlay, notYouOverlay);
      }
    }
  }
}
