/*
 * Draws one campaign step as a fixed-size tile. The constructor builds every child view once,
 * leaving all but the label and icon hidden. setObject stores a PromoStep and calls refreshState,
 * which picks the label, icon, badges and check mark from the step id and its visited, skippable,
 * required and active flags. draw() paints connector lines, an arrow and, for skippable steps, a
 * dashed boundary over the children, but only for steps not yet visited. onClick marks the step
 * visited when its kind allows, redraws the tile, and reports the step's anchor to the listener.
 * lastIconKey remembers the icon last requested so repeated refreshes do not reload the same
 * image.
 */
package abbi.io.abbisdk;

import promotion.Campaign;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import promo.StepIcons;
import app.promo.ImageCache;
import app.promo.PromoStep;
import promo.ViewTools;
import app.promo.WeakHolder;

public class CampaignStepView extends RelativeLayout implements View.OnClickListener {

    /**
     * Labels that replace the step title once a step is visited; which one is used depends on step
     * id and flags in refreshState.
     */
    public static String GO_TO_STEP_LABEL      = "GO TO THIS STEP";
    public static String PREVIEW_CAMPAIGN_LABEL = "Preview Campaign";
    public static String GO_TO_SPLIT_LABEL     = "GO TO THIS SPLIT";
    public static String CAPTURE_STEP_LABEL    = "CAPTURE STEP";
    public static String RECAPTURE_STEP_LABEL    = "RE-CAPTURE STEP";
    public static String PREVIEW_STEP_LABEL    = "PREVIEW STEP";

    public static String ORANGE_COLOR = "#ff9634";
    public static String PINK_COLOR = "#ff3299";

    /**
     * Receives the anchor point of the clicked step, or null when the tile holds no step.
     */
    public interface StepClickListener {
        void onStepClick(Point position);
    }

    public PromoStep        step;
    public TextView         labelText;
    public ImageView iconView;
    public TextView         numberText;
    public ImageView checkView;
    public TextView         noText;
    public TextView         valueText;
    public TextView         modifiedBadge;
    public View             dotView;
    public View             overlayView;
    public Paint            fillPaint;
    public Paint            arrowPaint;
    public Paint            linePaint;
    public Paint            dashPaint;

    /**
     * Key of the icon last requested for iconView; compared ignoring case so refreshState reloads
     * only on a real change.
     */
    public String lastIconKey;

    public StepClickListener clickListener;

    /**
     * When set, visited skippable steps of id 0 or 1 show the recapture icon and label instead of
     * the preview ones.
     */
    public boolean recapture;

    public CampaignStepView(Context context, StepClickListener clickListener, boolean recapture) {
        super(context);

        this.recapture = recapture;
        this.clickListener = clickListener;

        // Every tile has the same scaled 136 by 96 size, so draw() can position its decorations
        // from getWidth() and getHeight().
        setLayoutParams(new RelativeLayout.LayoutParams(ViewTools.scaleToPx(136), ViewTools.scaleToPx(96)));
        setBackgroundColor(Color.TRANSPARENT);
        setOnClickListener(this);

        {
            labelText = new TextView(context);
            labelText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            labelText.setTextColor(Color.parseColor("#333333"));
            labelText.setTextSize(11.f);
            labelText.setIncludeFontPadding(false);
            labelText.setEllipsize(TextUtils.TruncateAt.END);
            labelText.setMaxLines(1);

            // -1 is MATCH_PARENT, so the single-line label spans the tile width along the bottom
            // 32 units.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, ViewTools.scaleToPx(32));
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            addView(labelText, params);
        }

        {
            iconView = new ImageView(context);

            // WRAP_CONTENT here is only a starting size; refreshState overwrites width and height
            // with 24 or 40 scaled units once an icon key is known.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.topMargin = ViewTools.scaleToPx(16);

            androidx.core.view.ViewCompat.setElevation(iconView, 2.f);

            addView(iconView, params);
        }

        {
            numberText = new TextView(context);
            numberText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            numberText.setTextSize(11.f);
            numberText.setTextColor(Color.parseColor("#202225"));

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewTools.scaleToPx(24),
                ViewTools.scaleToPx(16));
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.topMargin = ViewTools.scaleToPx(4);
            params.leftMargin = ViewTools.scaleToPx(8);

            addView(numberText, params);
        }

        {
            checkView = new ImageView(context);
            checkView.setVisibility(View.INVISIBLE);

            // The check icon is loaded once here; refreshState only toggles its visibility and
            // vertical margin.
            loadIcon(StepIcons.CHECK_ICON, checkView);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewTools.scaleToPx(24),
                ViewTools.scaleToPx(18));
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.leftMargin = ViewTools.scaleToPx(16);

            addView(checkView, params);
        }

        {
            // noText and valueText are shown only for unvisited split steps (id 5), where they
            // replace the bottom label.
            noText = new TextView(context);
            noText.setVisibility(View.INVISIBLE);
            noText.setGravity(Gravity.CENTER_HORIZONTAL);
            noText.setTextColor(Color.parseColor(ORANGE_COLOR));
            noText.setTextSize(10);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, ViewTools.scaleToPx(16));
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            addView(noText, params);
        }

        {
            valueText = new TextView(context);
            valueText.setVisibility(View.INVISIBLE);
            valueText.setGravity(Gravity.CENTER_HORIZONTAL);
            valueText.setTextColor(Color.parseColor(ORANGE_COLOR));
            valueText.setTextSize(13);
            // This second setTextColor overrides the orange set above, so the value text is dark
            // grey.
            valueText.setTextColor(Color.parseColor("#333333"));

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, ViewTools.scaleToPx(16));
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.topMargin = ViewTools.scaleToPx(48);

            addView(valueText, params);
        }

        {
            modifiedBadge = new TextView(context);
            modifiedBadge.setText("MODIFIED");
            modifiedBadge.setTextColor(Color.WHITE);
            modifiedBadge.setTextSize(8.f);
            modifiedBadge.setGravity(Gravity.CENTER);
            modifiedBadge.setVisibility(View.INVISIBLE);

            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setColor(Color.parseColor(PINK_COLOR));
            int radius = ViewTools.scaleToPx(8);
            // Radii come in x,y pairs for the top-left, top-right, bottom-right and bottom-left
            // corners. Only the left corners are rounded, leaving the right side square against
            // the tile edge.
            shape.setCornerRadii(new float[]{radius, radius, 0, 0, 0, 0, radius, radius});

            modifiedBadge.setBackground(shape);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewTools.scaleToPx(47),
                ViewTools.scaleToPx(16));
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.topMargin = ViewTools.scaleToPx(8);

            addView(modifiedBadge, params);
        }

        {
            // Pink dot shown instead of the MODIFIED badge for active steps that are not yet
            // visited. Its 33 right margin places it in the same top-right corner region as the
            // badge.
            dotView = new TextView(context);
            dotView.setVisibility(View.INVISIBLE);

            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(Color.parseColor(PINK_COLOR));
            int radius = ViewTools.scaleToPx(8);
            shape.setCornerRadius(radius);

            dotView.setBackground(shape);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewTools.scaleToPx(16),
                ViewTools.scaleToPx(16));
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.topMargin = ViewTools.scaleToPx(8);
            params.rightMargin = ViewTools.scaleToPx(33);

            addView(dotView, params);
        }

        {
            // Added after all other children, so it covers them with a half-transparent pale layer
            // when the step is dismissed.
            overlayView = new View(context);
            overlayView.setBackgroundColor(Color.parseColor("#fafafa"));
            overlayView.setAlpha(0.5f);
            overlayView.setVisibility(View.INVISIBLE);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);

            addView(overlayView, params);
        }

        {
            fillPaint = new Paint();
            // Only the initial colour; draw() replaces it on every frame with the colour for the
            // step's style.
            fillPaint.setColor(Color.parseColor("#01b768"));
            fillPaint.setStrokeWidth(ViewTools.scaleToPx(1));
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setStrokeJoin(Paint.Join.ROUND);

            arrowPaint = new Paint();
            arrowPaint.setColor(Color.parseColor("#FF8B2E"));
            arrowPaint.setStrokeWidth(ViewTools.scaleToPx(1));
            arrowPaint.setStyle(Paint.Style.STROKE);
            arrowPaint.setStrokeJoin(Paint.Join.ROUND);
            arrowPaint.setPathEffect(new CornerPathEffect(ViewTools.scaleToPx(4)));

            dashPaint = new Paint();
            dashPaint.setAntiAlias(true);
            dashPaint.setStrokeWidth(ViewTools.scaleToPx(1));
            dashPaint.setColor(Color.parseColor("#9bc6e2"));
            dashPaint.setStyle(Paint.Style.STROKE);
            dashPaint.setPathEffect(new DashPathEffect(new float[]{ViewTools.scaleToPx(2), ViewTools.scaleToPx(2)}, 0));

            // Switches this view to a software layer, so the path effects used in draw() are
            // rendered by a software canvas.
            setLayerType(LAYER_TYPE_SOFTWARE, null);

            linePaint = new Paint();
            linePaint.setColor(Color.parseColor(ORANGE_COLOR));
            linePaint.setStrokeWidth(ViewTools.scaleToPx(1));
            linePaint.setStyle(Paint.Style.STROKE);
        }
    }

    /**
     * Recomputes the whole tile from the current step. Every optional child is reset before being
     * re-enabled, so a recycled tile never keeps the state of the step it showed before.
     */
    public final void refreshState() {
        if (step == null) {
            // A tile without a step is made fully transparent but keeps its place in the grid.
            setAlpha(0.f);
        } else {
            setAlpha(1.f);

            overlayView.setVisibility(step.isDismissed() ? View.VISIBLE : View.INVISIBLE);
            modifiedBadge.setVisibility(View.INVISIBLE);
            dotView.setVisibility(View.INVISIBLE);
            noText.setVisibility(View.INVISIBLE);
            valueText.setVisibility(View.INVISIBLE);
            labelText.setVisibility(View.VISIBLE);

            // Visited tiles are raised on a white card; unvisited ones sit flat on a transparent
            // background.
            setBackgroundColor( step.isVisited() ? Color.WHITE : Color.TRANSPARENT);
            androidx.core.view.ViewCompat.setElevation(this, step.isVisited() ? 20.f : 0.f);

            String label    = null;
            String iconKey  = null;

            iconView.setVisibility(VISIBLE);

            // The progress number is always written, but is visible only on visited tiles.
            numberText.setText(String.format("%d", step.getProgress()));
            numberText.setVisibility(step.isVisited() ? VISIBLE : INVISIBLE);

            // Step id selects the icon and the label. Visited steps get an action label, while
            // unvisited ones show their title. Ids outside 0 to 8 leave both null, which gives an
            // empty label and keeps the previous icon.
            switch (step.getStepId()) {
                case 0:
                case 1:
                    // Recapture icon only when visited, skippable and the view was built with
                    // recapture on; otherwise the plain step icon.
                    iconKey = step.isVisited() && step.isSkippable() && this.recapture ? StepIcons.RECAPTURE_ICON : StepIcons.STEP_ICON;

                    if (step.isVisited()) {
                        if (step.isSkippable()) {
                            label = this.recapture ? RECAPTURE_STEP_LABEL : PREVIEW_STEP_LABEL;
                        } else {
                            label = GO_TO_STEP_LABEL;
                        }
                    } else {
                        label = step.getTitle();
                    }
                    break;
                case 2:
                    iconKey = StepIcons.WAIT_ICON;

                    if (step.isVisited()) {
                        if (step.isSkippable()) {
                            label = PREVIEW_STEP_LABEL;
                        } else {
                            label = GO_TO_STEP_LABEL;
                        }
                    } else {
                        label = step.getTitle();
                    }
                    break;
                case 3:
                    iconKey = StepIcons.SWIPE_ICON;

                    if (step.isVisited()) {
                        if ( step.isSkippable()) {
                            label = PREVIEW_STEP_LABEL;
                        } else {
                            label = GO_TO_STEP_LABEL;
                        }
                    } else {
                        label = step.getTitle();
                    }
                    break;
                case 4:
                    iconKey = StepIcons.READ_ICON;

                    if (step.isVisited()) {
                        label = GO_TO_STEP_LABEL;
                    } else {
                        label = step.getTitle();
                    }
                    break;
                // For an unvisited split, "NO" and the title move into noText and valueText and
                // the bottom label is hidden. draw() then joins them with a vertical line.
                case 5: /* Split */
                    iconKey = StepIcons.SPLIT_ICON;

                    if (step.isVisited()) {
                        label = GO_TO_SPLIT_LABEL;
                    } else {
                        label = step.getTitle();
                    }

                    if (!step.isVisited()) {
                        noText.setVisibility(VISIBLE);
                        noText.setText("NO");

                        valueText.setVisibility(VISIBLE);
                        valueText.setText(label);

                        labelText.setVisibility(INVISIBLE);
                    }
                    break;
                case 6:
                    // Visited id 6 steps switch from the screenshot icon to the capture icon.
                    iconKey = step.isVisited() ? StepIcons.CAPTURE_ICON : StepIcons.SCREENSHOT_ICON;

                    if (step.isVisited()) {
                        if (step.isSkippable()) {
                            label = CAPTURE_STEP_LABEL;
                        } else {
                            label = GO_TO_STEP_LABEL;
                        }
                    } else {
                        label = step.getTitle();
                    }
                    break;
                case 7:

                    // Id 7 uses the step message as the image key rather than a fixed icon.
                    iconKey = step.getMessage();

                    if (step.isVisited()) {
                        label = PREVIEW_CAMPAIGN_LABEL;
                    } else {
                        label = step.getTitle();
                    }
                    break;
                case 8:
                    iconKey = StepIcons.DOUBLE_PRESS_ICON;

                    if (step.isVisited()) {
                        label = GO_TO_STEP_LABEL;
                    } else {
                        label = step.getTitle();
                    }
                    break;
            }

            // Required steps override whatever the switch chose. A visited skippable step shows
            // the recapture icon and label; otherwise the required icon with either the go-to
            // label or the title.
            if (step.isRequired()) {

                iconKey = step.isSkippable() && step.isVisited() ? StepIcons.RECAPTURE_ICON : StepIcons.REQUIRED_ICON;

                if (step.isVisited()) {
                    if (step.isSkippable()) {
                        label = RECAPTURE_STEP_LABEL;
                    } else {
                        label = GO_TO_STEP_LABEL;
                    }
                } else {
                    label = step.getTitle();
                }
            }

            labelText.setText(label != null ? label : "");

            // The icon is reloaded and resized only when the key differs, ignoring case, from the
            // last one. Split icons are 24 scaled units square and all others 40.
            if (iconKey != null && iconKey.equalsIgnoreCase(lastIconKey) == false) {
                loadIcon(iconKey, iconView);
                lastIconKey = iconKey;

                int size = iconKey.equalsIgnoreCase(StepIcons.SPLIT_ICON) ? ViewTools.scaleToPx(24)
                    : ViewTools.scaleToPx(40);

                LayoutParams params = (LayoutParams)iconView.getLayoutParams();
                params.height       = size;
                params.width        = size;
            }

            // Visited, non-skippable steps show a check centred vertically on the icon. For
            // example, with an icon top margin of 16 px, icon height 40 px and check height 18 px,
            // the check's margin is 16 + 20 - 9 = 27.
            if (step.isVisited() && !step.isSkippable()) {
                checkView.setVisibility(View.VISIBLE);

                LayoutParams iconParams = (LayoutParams) iconView.getLayoutParams();
                LayoutParams params = (LayoutParams) checkView.getLayoutParams();
                params.topMargin = iconParams.topMargin + iconParams.height / 2 - params.height / 2;
            } else {
                checkView.setVisibility(View.INVISIBLE);

                if (step.isSkippable()) {
                    // Skippable steps force a redraw so draw() repaints the dashed boundary for
                    // the new state.
                    invalidate();
                }
            }

            // Active steps get the MODIFIED badge when visited and the pink dot when not.
            if (step.isActive()) {
                (step.isVisited() ? modifiedBadge : dotView).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The image is fetched through ImageCache by key. The view is held weakly, so a pending load
     * does not keep the view alive, and a bitmap arriving after the view is collected is dropped.
     */
    public final void loadIcon(String key, ImageView view) {

        WeakHolder<ImageView> holder = new WeakHolder<ImageView>(view) {
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                ImageView imageView = get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        };

        ImageCache.getInstance().loadImage(key, holder);
    }

    /**
     * Decorations are drawn after super.draw, so they sit on top of the child views, and only for
     * unvisited steps.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (step != null && !step.isVisited()) {
            // The style colour string is parsed on each frame and reused by every fill or stroke
            // below that uses fillPaint.
            fillPaint.setColor(Color.parseColor(step.colorForStyle()));

            // Split tiles get a vertical line through the NO and value texts and a horizontal line
            // from the icon's right edge to the tile's right edge.
            if (step.getStepId() == 5) {

                // Half the tile width by shift, i.e. the horizontal centre.
                int x = getWidth() >> 1;
                float y = noText.getY();

                float endY = valueText.getY() + valueText.getHeight();

                // vertical line from the NO label down to the value text
                canvas.drawLine(x, y, x, endY, linePaint);

                // horizontal line from the icon to the right edge
                float startX = iconView.getX() + iconView.getWidth();
                float startY = iconView.getY() + (iconView.getHeight() >> 1);

                canvas.drawLine(startX, startY, getWidth(), startY, linePaint);
            }

            // Unless the anchor's y is 1, a line runs from the top centre of the tile down to the
            // icon.
            if (step.getAnchor() != null && step.getAnchor().y != 1) {
                canvas.drawLine(getWidth() >> 1, 0, getWidth() >> 1, iconView.getY(),
                    linePaint);
            }

            // Steps with a successor get an outlined orange triangle left of the icon. Its tip is
            // 3 scaled units from the icon and it opens 15 units wide and 24 tall, pointing right
            // towards the icon.
            if (step.hasNext()) {

                int x = ((int) iconView.getX()) - ViewTools.scaleToPx(3);
                int y = ((int) iconView.getY()) + (iconView.getHeight() / 2);

                Path triangle = new Path();
                triangle.setFillType(Path.FillType.EVEN_ODD);

                triangle.moveTo(x, y);
                triangle.lineTo(x - ViewTools.scaleToPx(15), y - ViewTools.scaleToPx(12));
                triangle.lineTo(x - ViewTools.scaleToPx(15), y + ViewTools.scaleToPx(12));
                triangle.lineTo(x, y);
                triangle.close();

                canvas.drawPath(triangle, arrowPaint);
            }

            // Skippable steps get four L-shaped corner marks in the style colour, each arm offset
            // long, joined by dashed edges. Right and bottom strokes use width - 1 and height - 1
            // to stay inside the canvas.
            if (step.isSkippable()) {
                fillPaint.setStyle(Paint.Style.STROKE);
                fillPaint.setPathEffect(new CornerPathEffect(ViewTools.scaleToPx(8)));

                int offset = ViewTools.scaleToPx(20);

                Path boundaryPath = new Path();
                boundaryPath.moveTo(0, offset);
                boundaryPath.lineTo(0, 0);
                boundaryPath.lineTo(offset, 0);
                canvas.drawPath(boundaryPath, fillPaint);

                Path path0 = new Path();
                path0.moveTo(0, (getHeight() - offset));
                path0.lineTo(0, getHeight() - 1);
                path0.lineTo(offset, getHeight() - 1);
                canvas.drawPath(path0, fillPaint);

                Path path1 = new Path();
                path1.moveTo(getWidth() - 1, offset);
                path1.lineTo(getWidth() - 1, 0);
                path1.lineTo(getWidth() - offset, 0);
                canvas.drawPath(path1, fillPaint);

                Path path2 = new Path();
                path2.moveTo(getWidth() - 1, (getHeight() - offset));
                path2.lineTo(getWidth() - 1, getHeight() - 1);
                path2.lineTo(getWidth() - offset, getHeight() - 1);
                canvas.drawPath(path2, fillPaint);

                // DRAW RECTANGLE BOUNDARY
                canvas.drawLine(offset, 0, getWidth() - offset, 0, dashPaint);
                // The four dashed edges start and end offset from each corner so they meet the
                // corner marks instead of overlapping them.
                canvas.drawLine(offset, getHeight() - 1, getWidth() - offset, getHeight() - 1, dashPaint);
                canvas.drawLine(0, offset, 0, getHeight() - offset, dashPaint);
                canvas.drawLine(getWidth() - 1, offset, getWidth() - 1, getHeight() - offset, dashPaint);

                if (iconView != null) {

                    // DRAW ARROW NEXT TO ICON
                    fillPaint.setPathEffect(new CornerPathEffect(ViewTools.scaleToPx(4)));
                    // fillPaint is switched back to FILL for the arrow; the next skippable draw
                    // sets it to STROKE again before the corners.
                    fillPaint.setStyle(Paint.Style.FILL);

                    // The filled arrow sits 8 scaled units left of the icon, vertically centred on
                    // it, 16 units wide and 24 tall.
                    int x = ((int) iconView.getX()) - ViewTools.scaleToPx(8);
                    int y = ((int) iconView.getY()) + (iconView.getHeight() / 2);

                    Path triangle = new Path();
                    triangle.setFillType(Path.FillType.EVEN_ODD);

                    triangle.moveTo(x, y);
                    triangle.lineTo(x - ViewTools.scaleToPx(16), y - ViewTools.scaleToPx(12));
                    triangle.lineTo(x - ViewTools.scaleToPx(16), y + ViewTools.scaleToPx(12));
                    triangle.lineTo(x, y);
                    triangle.close();

                    canvas.drawPath(triangle, fillPaint);
                }
            }
        }
    }

    public PromoStep getCurrentObject() {
        return step;
    }

    /**
     * Marks the step visited unless it is completed, or is an id 7 step that is skippable or has
     * style type 1. The tile is then refreshed, and the listener is called even when no step is
     * set, receiving null.
     */
    @Override
    public void onClick(View v) {
        if (step != null) {
            if (!step.isCompleted() && (step.getStepId() != 7
                || (!step.isSkippable() && step.getStyleType() != 1))) {
                step.setVisited(true);
            }

            refreshState();
        }

        if (clickListener != null) {
            clickListener.onStepClick(step != null ? step.getAnchor() : null);
        }
    }

    /**
     * Entry point used by the adapter on every bind; refreshState runs right away so the tile
     * matches the new step.
     */
    public void setObject(PromoStep step) {
        this.step = step;
        refreshState();
    }
}
