/*
 * Lets a launcher view be dragged around its parent by touch, moving a FrameLayout sibling with
 * it, and settles it on release according to the element's docking setting. ACTION_DOWN records
 * the finger's raw screen point and the start positions that ACTION_MOVE and ACTION_UP measure
 * from; ACTION_MOVE raises the dragging flag once the finger strays more than 50 pixels, and
 * ACTION_UP clears it and only then acts. When the dismiss action is drag, a close circle rises
 * from the screen bottom during the drag, vibrates the device when the finger enters it, and a
 * release inside it sends a close selection to the CTA listener.
 */
package abbi.io.abbisdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import promotion.Campaign;
import promo.BitmapHolder;
import app.promo.DraggableElement;
import promo.ImageAssets;
import app.promo.ImageCache;
import app.promo.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class LauncherTouchListener implements View.OnTouchListener {

    public boolean canVibrate = true;
    public Context context;
    public Campaign campaign;
    public View view;
    public View siblingView;
    public float touchDownX;
    public float touchDownY;
    public int startX;
    public int startY;
    public int siblingStartX;
    public int siblingStartY;
    /**
     * Set by ACTION_MOVE past the threshold and cleared by ACTION_UP, the only place it is read.
     */
    public AtomicBoolean dragging = new AtomicBoolean(false);
    /**
     * Held weakly so this listener does not keep the CTA listener alive; it is checked for null
     * before each use.
     */
    public WeakReference<CtaProvider.CtaEventListener> listenerRef;
    public String dragBehavior;
    public String moveAxis;
    /**
     * Created on the first drag move when the dismiss action is drag, and removed from the parent
     * on release; null outside a drag.
     */
    public ImageView closeCircle;

    public LauncherTouchListener(Context mContext, Campaign campaign,
                                 View view, CtaProvider.CtaEventListener listener, ElementStyle componentConfig) {
        this.campaign = campaign;
        this.view = view;
        listenerRef = new WeakReference<>(listener);
        context = mContext;
        // Both settings come from the campaign, which must be a DraggableElement or this cast
        // throws ClassCastException. The docking value picks the release behavior in ACTION_UP; a
        // dismiss action of drag enables the close circle.
        moveAxis = ((DraggableElement) campaign).getDocking();
        dragBehavior = ((DraggableElement) campaign).getDismissAction();
    }

    /**
     * Builds a light-gray oval with a red 5-pixel stroke at 0.4 alpha, whose red-tinted image
     * arrives later from ImageCache through a BitmapHolder. Uses the application context when
     * available and falls back to the current activity; returns null when neither exists or
     * construction throws, which is why both callers check for null.
     */
    public static ImageView createCloseCircle() {
        try {
            Context appContext = SdkCore.getOrCreateApplication();
            Context context;
            if (appContext != null) {
                context = appContext.getApplicationContext();
            } else {
                context = ActivityTracker.getInstance().getCurrentActivity();
            }
            if (context != null) {
                ImageView imageView = new ImageView(context);
                GradientDrawable shape = new GradientDrawable();
                shape.setColor(Color.LTGRAY);
                shape.setShape(GradientDrawable.OVAL);
                shape.setStroke(5, Color.RED);
                imageView.setAlpha(0.4f);
                ViewUtils.setBackground(imageView, shape);
                imageView.setColorFilter(Color.RED);
                BitmapHolder imageListener = new BitmapHolder<ImageView>(imageView) {

                    @Override
                    public void onBitmapReady(Bitmap bitmap) {
                        imageView.setImageBitmap(bitmap);
                    }
                };

                ImageCache.getInstance().loadImage(ImageAssets.CLOSE_CIRCLE_IMAGE, imageListener);

                return imageView;
            }
        } catch (Exception e) {
            Logger.error("Failed creating close circle. message: %s. ", e.getMessage());
        }
        return null;
    }

    /**
     * Both x and y are raw screen coordinates, matching the getRawX and getRawY values onTouch
     * passes in.
     */
    public final boolean isPointInside(View v, int x, int y) {
        /* Hit rectangle for the view, initially containing
         * view's location and size. */
        Rect hitRect = new Rect();

        /* View's location on the screen - used to adjust
         * hit rectangle. */
        int viewLoc[] = new int[2];

        /* Get the visible rectangle of the view,
         * the coordinates are relative to its parent. */
        v.getDrawingRect(hitRect);

        /* Get the view's location on the screen,
         * the coordinates are relative to screen origin. */
        v.getLocationOnScreen(viewLoc);

        /* Adjust hit rectangle location, making its
         * coordinates relative to screen origin. */
        hitRect.offset(viewLoc[0], viewLoc[1]);

        /* Check if (x,y) is within the hit rect. */
        return hitRect.contains(x, y);
    }

    @Override
    @SuppressLint("MissingPermission")
    public boolean onTouch(View v, MotionEvent event) {
        // The parent's first child, if it is a FrameLayout, is taken as the sibling that moves
        // with the view; this is checked on every event and a sibling once found is kept for later
        // events.
        if (view.getParent() != null && ((ViewGroup) view.getParent()).getChildAt(0) instanceof FrameLayout)
            siblingView = ((ViewGroup) view.getParent()).getChildAt(0);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates are screen-based, so they stay valid while the view moves under
                // the finger; view-relative coordinates would shift with each setX and setY.
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();
                startX = (int) view.getX();
                startY = (int) view.getY();
                if (siblingView != null) {
                    siblingStartX = (int) siblingView.getX();
                    siblingStartY = (int) siblingView.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                try {
                    // getAndSet reads and resets the flag in one step; a release without a drag
                    // skips this block, reaches return false and leaves the tap to the view's own
                    // click handling, while a drag returns true and consumes the release.
                    if (dragging.getAndSet(false)) {
                        // Handle closing by moving to a X
                        if (dragBehavior != null && dragBehavior.equals("drag")) {
                            if (closeCircle != null) {
                                if (isPointInside(closeCircle, (int) event.getRawX(), (int) event.getRawY())) {
                                    Logger.debug("I'm in the x circle - dismiss campaign");
                                    if (listenerRef != null && listenerRef.get() != null)
                                        listenerRef.get().onCtaSelected(-1L, "abbi://close", campaign.getCampaignId());
                                }

                                // The circle is removed whether or not the release landed in it,
                                // so the next drag builds a fresh one.
                                if (view.getParent() != null) {
                                    ((RelativeLayout) view.getParent()).removeView(closeCircle);
                                    closeCircle = null;
                                }
                            }
                        }

                        // Align the view based on axis
                        if (moveAxis != null) {
                            // Example for horizontal docking: started at (100, 300) with the
                            // finger down at raw (150, 350) and released at raw (250, 600), the
                            // view is pinned at y 550 and slides from x 200 back to 100 over 500
                            // ms, and the campaign stores x 100 and y 550 converted by
                            // ActivityProvider.toPercentValue. Vertical does the reverse, none
                            // keeps the drop point, both returns fully and stores nothing, and any
                            // other or null value leaves the view where it was dropped.
                            switch (moveAxis) {
                                case "horizontal":
                                    view.setY((int) (startY + (event.getRawY() - touchDownY)));
                                    view.animate().x(startX).setDuration(500).start();
                                    if (siblingView != null) {
                                        siblingView.setY((int) (siblingStartY + (event.getRawY() - touchDownY)));
                                        siblingView.animate().x(siblingStartX).setDuration(500).start();
                                    }

                                    ((DraggableElement) campaign).setInitialX(ActivityProvider.toPercentValue(startX, "x"));
                                    ((DraggableElement) campaign).setInitialY(ActivityProvider.toPercentValue(view.getY(), "y"));

                                    break;
                                case "vertical":
                                    view.setX((int) (startX + (event.getRawX() - touchDownX)));
                                    view.animate().y(startY).setDuration(500).start();
                                    if (siblingView != null) {
                                        siblingView.setX((int) (siblingStartX + (event.getRawX() - touchDownX)));
                                        siblingView.animate().y(siblingStartY).setDuration(500).start();
                                    }
                                    ((DraggableElement) campaign).setInitialX(ActivityProvider.toPercentValue(view.getX(), "x"));
                                    ((DraggableElement) campaign).setInitialY(ActivityProvider.toPercentValue(startY, "y"));
                                    break;
                                case "none":
                                    ((DraggableElement) campaign).setInitialX(ActivityProvider.toPercentValue(view.getX(), "x"));
                                    ((DraggableElement) campaign).setInitialY(ActivityProvider.toPercentValue(view.getY(), "y"));
                                    break;
                                case "both":
                                    view.animate().x(startX).setDuration(500).start();
                                    view.animate().y(startY).setDuration(500).start();

                                    if (siblingView != null) {
                                        siblingView.animate().x(siblingStartX).setDuration(500).start();
                                        siblingView.animate().y(siblingStartY).setDuration(500).start();
                                    }

                                    break;
                                default:
                                    break;
                            }
                        }

                        return true;
                    }
                } catch (Exception e) {
                    Logger.error("Can't handle Action Up" + e.getMessage());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                try {
                    // More than 50 pixels in either axis from the touch-down point starts the
                    // drag; smaller jitter moves nothing, so taps stay taps. The test is against
                    // the touch-down point on every move, so after a drag starts the view stops
                    // following while the finger is back within 50 pixels of it.
                    if (Math.abs(event.getRawX() - touchDownX) > 50 || Math.abs(event.getRawY() - touchDownY) > 50) {
                        dragging.set(true);

                        // New position is the start position plus the finger's raw offset: start x
                        // 100, touch-down raw x 150 and current raw x 230 give x 180.
                        view.setX((int) (startX + (event.getRawX() - touchDownX)));
                        view.setY((int) (startY + (event.getRawY() - touchDownY)));

                        // Add sibiling view to work as one view
                        if (siblingView != null) {
                            siblingView.setX((int) (siblingStartX + (event.getRawX() - touchDownX)));
                            siblingView.setY((int) (siblingStartY + (event.getRawY() - touchDownY)));
                        }

                        // Add close by drag functionality if chosen
                        if (closeCircle == null) {
                            if (dragBehavior != null && dragBehavior.equals("drag")) {
                                closeCircle = createCloseCircle();
                                if (closeCircle != null) {
                                    RelativeLayout.LayoutParams closeCircleLayoutParams =
                                            new RelativeLayout.LayoutParams(
                                                    ViewUtils.scaleToPx(70),
                                                    ViewUtils.scaleToPx(70)
                                            );
                                    // Centered horizontally by subtracting half of its 70-pixel
                                    // scaled width, and placed at the usable screen height before
                                    // rising 105 scaled pixels, which leaves its bottom edge 35
                                    // scaled pixels above that line.
                                    closeCircle.setX(ViewUtils.getUsableScreenSize().x / 2.0f - ViewUtils.scaleToPx(35));
                                    closeCircle.setY(ViewUtils.getUsableScreenSize().y);
                                    if (view.getParent() != null) {
                                        RelativeLayout parentView = (RelativeLayout) view.getParent();
                                        parentView.addView(closeCircle, closeCircleLayoutParams);
                                        parentView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                                    }
                                    closeCircle.animate().y(
                                            closeCircle.getY() - ViewUtils.scaleToPx(105)
                                    ).setDuration(500).start();
                                }
                            }
                        }
                        // Vibrate once when dragged over the close circle
                        if (closeCircle != null && isPointInside(closeCircle, (int) event.getRawX(), (int) event.getRawY())) {

                            // canVibrate limits this to one 350 ms pulse per entry: it is cleared
                            // after the first attempt, even without the VIBRATE permission, and
                            // set again only when a move lands outside the circle or no circle
                            // exists.
                            if (canVibrate) {
                                try {
                                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
                                        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                                        if (vibrator != null) {
                                            // API 26 and later take a VibrationEffect; older
                                            // releases use the duration-only call.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                vibrator.vibrate(VibrationEffect.createOneShot(350, VibrationEffect.DEFAULT_AMPLITUDE));
                                            } else {
                                                vibrator.vibrate(350);
                                            }
                                        }
                                    }
                                    canVibrate = false;
                                } catch (Exception e) {
                                    Logger.error("can't handle with vibrate " + e.getMessage());
                                }
                            }
                        } else {
                            canVibrate = true;
                        }
                    }
                } catch (Exception e) {
                    Logger.error("Cant handle Action Move " + e.getMessage());
                }

            default:
                break;
        }
        // Down and move events, and releases without a drag, return false so they also reach the
        // view's own onTouchEvent; whether the rest of the gesture arrives here then depends on
        // that handler taking ACTION_DOWN.
        return false;
    }
}
