package promo;

import app.promo.WeakHolder;

/**
 * The weak image holder under the name the launcher and capture bar use.
 */
public class BitmapHolder<T> extends WeakHolder<T> {

    public BitmapHolder(T t) {
        super(t);
    }

    /**
     * Same as get(), so it may return null once the value is gone.
     */
    public T view() {
        return get();
    }
}
