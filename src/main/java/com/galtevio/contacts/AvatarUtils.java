package com.galtevio.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Round avatars. Each call returns a new bitmap, which the caller may recycle: the contact's
 * photo, else the shortcode's image, else the initials on a plain disc.
 */
public class AvatarUtils {

    /**
     * The side of an initials avatar in pixels; callers scale avatars to the size they show.
     */
    private static final int SIZE = 192;
    private static final int BACKGROUND_COLOR = 0xFF7E8C9A;

    public static Bitmap getCircularBitmap(Context context, Address address) {
        Bitmap photo = address.getFullBitmap(false);
        if (photo != null) {
            Bitmap circular = cropToCircle(photo);
            photo.recycle();
            return circular;
        }
        return drawInitials(address.hasContact() ? address.getContact().getInitials() : "");
    }

    /**
     * A single address gets its own avatar. A group gets the first letters of its first two
     * members' first names.
     */
    public static Bitmap getCircularBitmap(Context context, Addresses addresses) {
        if (addresses.size() == 1) {
            return getCircularBitmap(context, addresses.getAddress());
        }
        StringBuilder initials = new StringBuilder();
        for (int i = 0; i < Math.min(2, addresses.size()); i++) {
            Address address = addresses.getAddress(i);
            String memberInitials = address.hasContact() ? address.getContact().getInitials() : "";
            if (memberInitials.length() > 0) {
                initials.append(memberInitials.charAt(0));
            }
        }
        return drawInitials(initials.toString());
    }

    private static Bitmap cropToCircle(Bitmap source) {
        int side = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // Centres the square window on the source.
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(source.getWidth() - side) / 2f, -(source.getHeight() - side) / 2f);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        new Canvas(output).drawCircle(side / 2f, side / 2f, side / 2f, paint);
        return output;
    }

    private static Bitmap drawInitials(String initials) {
        Bitmap output = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(BACKGROUND_COLOR);
        canvas.drawCircle(SIZE / 2f, SIZE / 2f, SIZE / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(SIZE * 0.4f);
        paint.setTextAlign(Paint.Align.CENTER);
        // Centres the text vertically on the disc.
        float baseline = SIZE / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(initials, SIZE / 2f, baseline, paint);
        return output;
    }
}
