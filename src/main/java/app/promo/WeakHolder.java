/*
 * Holds a value through a WeakReference, so get returns null once the value is collected.
 * onBitmapReady does nothing here.
 */
package app.promo;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;

public class WeakHolder<T> {
    public final WeakReference<T> ref;

    public WeakHolder(T t) {
        this.ref = new WeakReference(t);
    }

    public T get() {
        return this.ref.get();
    }

    public void onBitmapReady(Bitmap bitmap) {
    }
}
