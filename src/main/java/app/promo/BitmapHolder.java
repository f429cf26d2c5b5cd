/*
 * Wraps a replaceable bitmap that starts as a blank 100×100 ARGB_8888 image, about 40,000 bytes at
 * four bytes per pixel.
 */
package app.promo;

import android.graphics.Bitmap;

public class BitmapHolder {

    public Bitmap bitmap;

    public BitmapHolder() {
        bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap b) {
        bitmap = b;
    }

}
