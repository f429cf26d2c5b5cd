/*
 * Shows a drag icon in a wrap-content image view, centered in a RelativeLayout parent and raised
 * by elevation, and lets the user move it with a finger. The touch handler records the raw pointer
 * position and the view origin on down, then offsets the view by the raw finger travel on each
 * move. After each down and move it reports the view's center to the PositionListener with
 * isActionUp false, and on up it reports once with true. setCenterPosition places the view by its
 * center instead of its top-left corner.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import app.promo.SdkIcons;
import app.promo.ImageCache;
import app.promo.WeakHolder;

public class DraggableImageView extends AppCompatImageView implements View.OnTouchListener {
    public PositionListener listener;
    public float touchStartRawX, touchStartRawY;
    public int startViewX, startViewY;

    public DraggableImageView(Context context, PositionListener listener) {
        super(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(lp);
        androidx.core.view.ViewCompat.setElevation(this, 4.0F);
        // The callback checks get() for null before setting the bitmap, so a result that arrives
        // when the holder no longer yields this view is dropped.
        WeakHolder<ImageView> handler = new WeakHolder<ImageView>(this) {
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                ImageView imageView = get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        };

        ImageCache.getInstance().loadImage(SdkIcons.DRAG_ICON, handler);

        setOnTouchListener(this);
        this.listener = listener;

    }

    public void setCenterPosition(int x, int y) {
        // Converts a center point to a top-left position, e.g. width 40 and x 100 give setX(60);
        // before layout the width is 0, so the corner lands exactly on (x, y).
        setX(x - getWidth() / 2);
        setY(y - getHeight() / 2);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because event-local coordinates would shift as
                // the view itself moves under the finger.
                touchStartRawX = event.getRawX();
                touchStartRawY = event.getRawY();
                startViewX = (int) v.getX();
                startViewY = (int) v.getY();
                break;
			case MotionEvent.ACTION_MOVE:
                // New position is the start origin plus finger travel: origin 50, raw down 200 and
                // raw now 230 give x 80.
                int x = (int) (startViewX + (event.getRawX() - touchStartRawX));
                int y = (int) (startViewY + (event.getRawY() - touchStartRawY));
                v.setX(x);
                v.setY(y);
                break;
            case MotionEvent.ACTION_UP:
                // Returns here so the trailing callback does not also fire with isActionUp false.
                listener.onPositionChanged((int)v.getX() + v.getWidth() / 2, (int)v.getY() + v.getHeight() / 2, true);
                return true;
            default:
                return true;
		}
		// Reached only after DOWN and MOVE; other actions such as CANCEL return earlier without
		// notifying the listener.
		listener.onPositionChanged((int)v.getX() + v.getWidth() / 2, (int)v.getY() + v.getHeight() / 2, false);
		return true;
	}

    public interface PositionListener {
        void onPositionChanged(int x, int y, boolean isActionUp);
    }

}
