/*
 * Draws a step-progress bar as one horizontal strip of cells, with a highlighted block that marks
 * the current step. setData, or bindElement, stores the step count, current index, step list and
 * state flag, then calls updateLayout. updateLayout derives the cell width from the screen width,
 * decides whether to use overlay mode, rebuilds cellBounds and cellTypes, and then either slides
 * the current-step block with an animator or places it at once. onDraw paints the track, the cells
 * with their indicators, the separators, the total-step label and the current-step block, in that
 * order. Several Paint objects are shared and recoloured during each frame, so the order of the
 * draw calls decides which colour each part ends up with.
 */
package abbi.io.abbisdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

import app.promo.BitmapHolder;
import core.Constants;
import app.promo.ImageCache;
import core.ImageKeys;
import core.ProgressData;
import app.promo.ViewUtils;
import app.promo.WeakHolder;

import java.util.ArrayList;
import java.util.List;

import static app.promo.ViewUtils.scaleToPx;

public class ProgressTrackerView extends View {
    /**
     * Each size passes through scaleToPx once, when the class is first loaded, so these are pixel
     * values.
     */
    public static final int CELL_SPACING = scaleToPx(12);
    public static final int CURRENT_CELL_WIDTH = scaleToPx(34);
    public static final int TRACK_HEIGHT = scaleToPx(20);
    public static final int SEPARATOR_HEIGHT = scaleToPx(10);
    public static final int TIP_HEIGHT = scaleToPx(7);
    public static final int BUTTON_HEIGHT = scaleToPx(16);
    public static final int TEXT_SIZE = scaleToPx(15);
    public static final int BUTTON_WIDTH = scaleToPx(50);
    
    public int totalSteps;
    public int currentStepIndex;
    /**
     * -1 means no layout has happened yet; updateLayout then copies currentStepIndex into it, so
     * the first layout does not animate.
     */
    public int previousStepIndex;
    /**
     * Any value above 0 switches drawTrack, setCellColor, setCurrentStepColor, getOverlayBounds
     * and drawCurrentStepNumber from the success/green colours to the per-type palette.
     */
    public int trackState;
    /**
     * Left edge of the current-step block, kept apart from the cell bounds so the animator can
     * move it smoothly; -1 after resetState.
     */
    public float currentStepStartX;
    /**
     * Left x of the first cell. It starts at sideInset, and in overlay mode the animator shifts it
     * to scroll the whole row.
     */
    public float cellStartX = 0;
    public int trackY;
    public float separatorY;
    public boolean labelHidden;
    public float cellWidth;
    public boolean isOverlay;
    /**
     * -1 until updateCells runs in overlay mode. That first pass stores x minus the screen width
     * here, and later passes, including those run on every animation frame, keep that value.
     */
    public float overflowWidth;
    public List<Step> steps;

    /**
     * These are parallel lists indexed by step and rebuilt by updateCells. cellTypes stays empty
     * when steps is null, so every use of cellTypes checks its size first.
     */
    public ArrayList<RectF> cellBounds = new ArrayList<>();
    public ArrayList<Integer> cellTypes = new ArrayList<>();
    
    public Paint primaryDotPaint;
    public Paint secondaryDotPaint;
    public Paint markerPaint;
    public Paint trackPaint;
    public Paint tipPaint;
    public Paint currentStepPaint;
    public Paint textPaint;
    public Paint separatorPaint;

    /**
     * 0 when undocked and scaleToPx(20) when docked; toggleDocking switches it, together with
     * isBelowTrack and showLeadingCap.
     */
    public int sideInset = 0;
    public Boolean isBelowTrack = true;
    public Boolean showLeadingCap = false;

    public BitmapHolder collapseIconHolder = new BitmapHolder();
    public BitmapHolder expandIconHolder = new BitmapHolder();

    public ProgressTrackerView(Context context) {
        super(context);
        init();
    }

    /**
     * Returns 0 if the screen size lookup throws. The width math and clamping that follow then run
     * against a zero-width screen instead of failing.
     */
    private int getScreenWidth(){
        int width = 0;
        try {
            Point screenSize = ViewUtils.getUsableScreenSize();
            width = screenSize.x;
        }
        catch (Exception ex){
            Logger.error("Could not get screen width: " + ex.getLocalizedMessage());
        }
        return width;
    }
    
    /**
     * When trackState is 0 or less, every cell gets successColor whatever its type. Above 0, types
     * 0 to 3 pick a colour, and any other type returns early. That leaves trackPaint with the
     * colour set for the previous cell, or with drawTrack's colour for the first cell.
     */
    private void setCellColor(int calculation) {
        if(trackPaint == null) {
            return;
        }
        
        String colorId = Constants.successColor;
        if(trackState > 0) {
            switch (calculation) {
                case 0:
                    colorId = Constants.highlightColor;
                    break;
                case 1:
                    colorId = Constants.brandColor;
                    break;
                case 2:
                    //magic number
                    colorId = Constants.pinkAccentColor;
                    break;
                case 3:
                    //magic number
                    colorId = Constants.pinkAccentColor;
                    break;
                default:
                    return;
            }
        }
        
        trackPaint.setColor(Color.parseColor(colorId));
    }
    
    /**
     * Checks run in order of priority. A positive trackState with a known cell type wins.
     * Otherwise a step that is awaiting input turns yellow, and a type-4 step turns dark grey.
     * Everything else stays green. A null step list, an index past the list, or an unknown type
     * returns early and leaves the paint's current colour unchanged.
     */
    private void setCurrentStepColor(Paint paint) {
        if(paint == null){
            return;
        }
        try {
            String colorId = Constants.greenColor;
            if (trackState > 0 && currentStepIndex < cellTypes.size()) {
                switch (cellTypes.get(currentStepIndex)) {
                    case 0:
                        //magic number
                        colorId = Constants.wineColor;
                        break;
                    case 1:
                        colorId = Constants.brandColor;
                        break;
                    case 2:
                        //magic number
                        colorId = Constants.pinkAccentColor;
                        break;
                    case 3:
                        //magic number
                        colorId = Constants.pinkAccentColor;
                        break;
                    default:
                        return;
                }
            } else if (steps == null) {
                return;
            } else if (currentStepIndex >= steps.size()) {
                return;
            } else if (steps.get(currentStepIndex).isAwaitingInput()) {
                colorId = Constants.yellowColor;
            } else if (steps.get(currentStepIndex).isStepType4()) {
                paint.setColor(Color.DKGRAY);
                return;
            }

            paint.setColor(Color.parseColor(colorId));
        }
        catch(Exception e){
            Logger.error(e.getMessage());
        }
    }

    /**
     * In overlay mode the total goes into a block at the right screen edge, which getOverlayBounds
     * paints as a side effect. Otherwise it is centred in the last cell, so cellBounds must not be
     * empty here.
     */
    public final void drawStepNumber(Canvas canvas) {
        String trackLength = Integer.toString(totalSteps);

        RectF cellBounds;
        if (isOverlay) {
            cellBounds = getOverlayBounds(canvas);
        } else {
            cellBounds = this.cellBounds.get(this.cellBounds.size() - 1);
        }

        canvas.drawText(trackLength, cellBounds.centerX(), textBaseline(cellBounds), textPaint);
    }

    /**
     * The steps run in a fixed order. updateOverlay needs cellWidth for its label-fit test,
     * updateCells needs isOverlay to size the current cell, and the animation reads the fresh
     * cellBounds.
     */
    public final void updateLayout() {
        try {
            labelHidden = false;
            // Integer division: a usable width of 900 over 7 steps gives 128, not 128.57, before
            // it is stored as a float. A totalSteps of 0 throws ArithmeticException, which is
            // caught below, so the previous layout is kept.
            cellWidth = (getScreenWidth() - BUTTON_WIDTH - (sideInset * 2)) / totalSteps;

            updateOverlay();

            updateCells();
            
            if(previousStepIndex == -1){
                previousStepIndex = currentStepIndex;
            }
            
            // A changed index slides the block to its new cell. An unchanged one, including the
            // first layout, recolours the block and snaps it into place.
            if(previousStepIndex != currentStepIndex) {
                animateCurrentStep();
                previousStepIndex = currentStepIndex;
            } else {
                setCurrentStepColor(currentStepPaint);
                updateCurrentStepX();
            }
        } catch (Exception ex) {
            Logger.error("Could not update progress tracker view: " + ex.getLocalizedMessage());
        }
    }

    public final void updateCurrentStepX() {
        try {
            // When cells are narrower than the block, centring it on cell 0 would push its left
            // edge below the cell's own left edge, for example a 20 px cell centred at 10 minus 17
            // gives -7. Pinning it to 0 keeps the first block on screen.
            if (currentStepIndex == 0 && cellWidth < CURRENT_CELL_WIDTH) {
                currentStepStartX = 0;
            } else {
                // CURRENT_CELL_WIDTH / 2 is integer division, so an odd block width puts the block
                // half a pixel off centre.
                currentStepStartX = cellBounds.get(currentStepIndex).centerX() - CURRENT_CELL_WIDTH / 2;
            }
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
    }

    public final void updateCells() {
        try {
            int screenWidth = getScreenWidth();

            cellBounds.clear();
            cellTypes.clear();
            float x = cellStartX;
            // Cells are laid end to end from cellStartX. In overlay mode the current cell takes
            // the block width and the others take cellWidth. Any right edge past the screen is
            // clamped, so cells beyond the edge get zero or near-zero width.
            for (int i = 0; i < totalSteps; i++) {
                float endX = x + ((isOverlay && i == currentStepIndex) ? CURRENT_CELL_WIDTH : cellWidth);
                if (endX > screenWidth) {
                    endX = screenWidth;
                }

                // Between two steps that both have an action state, the left edge moves in by 1
                // px. This leaves a thin gap where the track shows through. Because x is then
                // reset to endX, the shift does not build up along the row.
                if(isConnectedCell(i)) {
                    x += 1;
                }
                RectF cellBounds = new RectF(x, trackY, endX, trackY + TRACK_HEIGHT);
                this.cellBounds.add(cellBounds);

                if(steps != null){
                    // steps must hold at least totalSteps entries. A shorter list throws here, the
                    // catch logs it, and both lists are left partly filled.
                    cellTypes.add(steps.get(i).getActionStateValue());
                }
                
                x = endX;
            }
            
            if(isOverlay && overflowWidth == -1) {
                overflowWidth = x - getScreenWidth();
            }
        } catch (Exception ex) {
            Logger.error("Could not update progress tracker cells data: " + ex.getLocalizedMessage());
        }
    }
    
    /**
     * ascent is negative and descent positive, so half their sum moves the baseline enough to
     * centre the glyphs. For a centre of 10 with ascent -14 and descent 4, the adjustment is -5
     * and the baseline is 15. Without a text paint the baseline is just the centre.
     */
    public final int textBaseline(RectF rectF) {
        float baseline =  rectF.centerY();
        float adjustment = textPaint != null ? textPaint.descent() : 0;
        adjustment += textPaint != null ? textPaint.ascent() : 0;
        adjustment /= 2;
        return (int) (baseline - adjustment);
    }
    
    public final void initCurrentStepPaint(){
        currentStepPaint = new Paint();
        currentStepPaint.setStyle(Paint.Style.FILL);
        currentStepPaint.setAntiAlias(true);
        currentStepPaint.setStrokeWidth(1);
        currentStepPaint.setColor(Color.parseColor(Constants.greenColor));
    }
    
    public final void drawSeparators(Canvas canvas) {
        try {
            int cellCount = cellBounds.size();
            // Group separators are short ticks at cell left edges, starting at separatorY. The
            // last cell also gets a full-height line at its right edge to close the row.
            for (int i = 0; i < cellCount; i++) {
                if (hasSeparatorAt(i)) {
                    float xValue = cellBounds.get(i).left;
                    canvas.drawLine(xValue,separatorY,xValue, separatorY + SEPARATOR_HEIGHT, separatorPaint);
                }

                if (i == cellCount-1) {
                    float xValue = cellBounds.get(i).right;
                    canvas.drawLine(xValue, trackY, xValue, trackY + TRACK_HEIGHT, separatorPaint);
                }
            }
        } catch (Exception ex) {
            Logger.error("Draw progress tracker separator error: " + ex.getLocalizedMessage());
        }
    }
    
    /**
     * Index 0 never has a separator. The current cell and the one after it are skipped because
     * their shared edges are covered by the wider current block. Elsewhere a tick appears only
     * when neither this step nor the previous one has an action state, and never when steps is
     * null.
     */
    public final boolean hasSeparatorAt(int atIndex) {
        if(atIndex == 0) {
            return false;
        }
        try {
            // If either of the two steps overlap a bar, don't draw separator
            if (atIndex == currentStepIndex || atIndex == currentStepIndex + 1) {
                return false;
            }

            boolean isNewGroup = false;

            if (steps != null && !steps.get(atIndex).hasActionState() && !steps.get(atIndex - 1).hasActionState()) {
                isNewGroup = true;
            }

            return isNewGroup;
        }
        catch (Exception ex) {
            Logger.error("Draw progress tracker separator error: " + ex.getLocalizedMessage());
            return false;
        }
    }
    
    /**
     * A cell is connected only when it and the step before it both have an action state.
     * updateCells uses this to leave a 1 px gap.
     */
    public final boolean isConnectedCell(int index) {
        boolean isConnectedCell = false;
        if (index > 0 && steps != null) {
            if (steps.get(index - 1).hasActionState() && steps.get(index).hasActionState()) {
                isConnectedCell = true;
            }
        }
        return isConnectedCell;
    }
    
    
    public final void drawCurrentStep(Canvas canvas){
        // getOverlayBounds recolours tipPaint earlier in the same frame, so the colour has to be
        // set again here before the block is filled.
        setCurrentStepColor(tipPaint);
        canvas.drawRect(currentStepStartX, trackY, currentStepStartX + CURRENT_CELL_WIDTH, trackY + TRACK_HEIGHT, tipPaint);
        // The triangle is drawn under the block's full width, so the tip moves with the block
        // while it animates.
        drawTip(canvas, currentStepStartX, currentStepStartX + CURRENT_CELL_WIDTH);

        if (!labelHidden) {
            drawCurrentStepNumber(canvas);
        }
    }

    public final void drawCurrentStepNumber(Canvas canvas) {
        try {
            String currentStepNumber = Integer.toString(currentStepIndex + 1);
            if (cellBounds == null || currentStepIndex >= cellBounds.size()) {
                return;
            }

            RectF bounds = cellBounds.get(currentStepIndex);

            // x follows the sliding block rather than the target cell, so the number moves with
            // the animation, while y comes from the cell's vertical centre.
            float startX = currentStepStartX + CURRENT_CELL_WIDTH / 2;

            float startY = textBaseline(bounds);

            Paint selectedPaint = textPaint;
            // For a step awaiting input, the number uses the coloured dot paint instead of white
            // text. It is green, or yellow when trackState is positive and cell types exist.
            // drawCells sets that paint back to yellow on the next frame.
            if (steps != null && steps.get(currentStepIndex).isAwaitingInput() && primaryDotPaint != null) {
                String colorId = Constants.greenColor;
                if (trackState > 0 && currentStepIndex < cellTypes.size()) {
                // magic number
                    colorId = Constants.yellowColor;
                }
                primaryDotPaint.setColor(Color.parseColor(colorId));
                selectedPaint = primaryDotPaint;
            }
            canvas.drawText(currentStepNumber, startX, startY, selectedPaint);
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
    }
    
    public final void animateCurrentStep(){
        try {
            // A plain ValueAnimator has no target object, so the property names here only serve as
            // keys for getAnimatedValue. The block slides from its current x, which can be -1
            // after a reset, to the new cell's centre minus half the block width.
            PropertyValuesHolder cellWidthHolder = PropertyValuesHolder.ofFloat("currentStepStartX", currentStepStartX, (cellBounds.get(currentStepIndex).centerX() - CURRENT_CELL_WIDTH / 2));
            // In overlay mode each step change slides the whole row by overflowWidth /
            // (totalSteps - 1) per step moved, left going forward and right going back. After
            // moving from the first step to the last, the row has shifted
            // by the full overflow. For example, 300 px of overflow over 11 steps gives 30 px per
            // step. With totalSteps 1 the divisor is 0, and float division yields Infinity instead
            // of throwing.
            PropertyValuesHolder cellStartXHolder = PropertyValuesHolder.ofFloat("cellStartX", cellStartX, cellStartX - (overflowWidth / (totalSteps - 1)) * (currentStepIndex - previousStepIndex));

            ValueAnimator cellWidthAnimator = new ValueAnimator();

            // Only overlay mode scrolls the row. Otherwise just the block moves across fixed
            // cells.
            if(isOverlay){
                cellWidthAnimator.setValues(cellWidthHolder, cellStartXHolder);
            }
            else {
                cellWidthAnimator.setValues(cellWidthHolder);
            }

            cellWidthAnimator.setDuration(500);

            cellWidthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // During the scroll each frame rebuilds every cell from the new cellStartX
                    // before the redraw. overflowWidth already holds a value, so it is not
                    // recomputed.
                    if(isOverlay) {
                        cellStartX = (float) animation.getAnimatedValue("cellStartX");
                        updateCells();
                    }

                    currentStepStartX = (float) animation.getAnimatedValue("currentStepStartX");
                    invalidate();

                }
            });

            cellWidthAnimator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // At the end the block gets its final colour, which replaces the colour
                    // borrowed at the start.
                    setCurrentStepColor(currentStepPaint);
                    invalidate();
                }
                
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if(currentStepPaint == null || trackPaint == null) {
                        return;
                    }
                    // While a type-0 current cell is moving, the block borrows the colour
                    // trackPaint has at that moment, which is whatever the last draw left in it.
                    if(currentStepIndex < cellTypes.size()) {
                        //magic number
                        if (cellTypes.get(currentStepIndex) == 0) {
                            currentStepPaint.setColor(trackPaint.getColor());
                        }
                    }
                }
            });

            cellWidthAnimator.start();
        }
        catch (Exception ex){
            Logger.error("Could not init progress tracker animations: " + ex.getLocalizedMessage());
        }
    }
    
    /**
     * The triangle points down, TIP_HEIGHT below the track's bottom edge. Its apex sits at startX
     * plus half of CURRENT_CELL_WIDTH, not at the middle of startX and endX. The shadow is applied
     * to tipPaint again on every call.
     */
    public final void drawTip(Canvas canvas,float startX, float endX) {
        Path tip = new Path();
        tip.setFillType(Path.FillType.EVEN_ODD);
        
        float yStart =  trackY + TRACK_HEIGHT;
        float yTip =  yStart + TIP_HEIGHT;
        float middle = startX + CURRENT_CELL_WIDTH/2;
        tip.moveTo(startX, yStart);
        tip.lineTo(middle, yTip);
        tip.lineTo(endX, yStart);
        tip.lineTo(startX, yStart);
        tip.close();
        
        if(tipPaint != null) {
            applyShadow(tipPaint, 2, 0, 2);
            canvas.drawPath(tip, tipPaint);
        }
    }

    public final void drawDockedButton(Canvas canvas, float startX, float endX, Paint paint) {
        try {
            Path dockedTip = new Path();
            dockedTip.setFillType(Path.FillType.EVEN_ODD);

            float yStart = trackY + TRACK_HEIGHT;
            float yTip = yStart + BUTTON_HEIGHT;
            float middle = startX + BUTTON_WIDTH / 2;
            dockedTip.moveTo(startX, yStart);
            // The first control point equals the start point and the curve does not pass through
            // its control points, so the tab bulges less than BUTTON_HEIGHT below the track.
            dockedTip.cubicTo(startX, yStart, middle, yTip, endX, yStart);
            dockedTip.lineTo(startX, yStart);
            dockedTip.close();

            applyShadow(paint, 2, 0, 2);
            canvas.drawPath(dockedTip, paint);
        }
        catch (Exception ex) {
            Logger.error("drawDockedButton failed " + ex.getMessage());
        }
    }

    public final void drawCloseButton(Canvas canvas, Paint paint) {
        try {
            // Fills the BUTTON_WIDTH-wide area at the right end of the track, inside sideInset.
            // getStartX and getEndX report these same horizontal bounds.
            RectF circleRect = new RectF(getScreenWidth() - sideInset - BUTTON_WIDTH, trackY, getScreenWidth() - sideInset, trackY + TRACK_HEIGHT);
            canvas.drawRect(circleRect, paint);

            float xStart = getScreenWidth() - sideInset - BUTTON_WIDTH + scaleToPx(18);
            RectF iconRect;
            Bitmap icon = null;
            // Undocked: a curved tab under the button and the 16 px expand icon. Docked: no tab
            // and a smaller 14 px collapse icon placed further right. TRACK_HEIGHT / 3 and / 5 are
            // integer divisions.
            if (isBelowTrack) {
                float yStart = TRACK_HEIGHT / 3;
                iconRect = new RectF(xStart,
                        yStart,
                        xStart + scaleToPx(16),
                        yStart + scaleToPx(16));

                drawDockedButton(canvas, getScreenWidth() - sideInset - BUTTON_WIDTH, getScreenWidth() - sideInset, paint);

                BitmapHolder bitmapHolder = expandIconHolder;
                icon = bitmapHolder.getBitmap();
            } else {
                xStart = getScreenWidth() - sideInset - BUTTON_WIDTH + scaleToPx(22);
                float yStart = TRACK_HEIGHT / 5;
                iconRect = new RectF(xStart,
                        yStart,
                        xStart + scaleToPx(14),
                        yStart + scaleToPx(14));

                BitmapHolder bitmapHolder = collapseIconHolder;
                icon = bitmapHolder.getBitmap();
            }

            // The icons load asynchronously in init, so until a callback stores a bitmap the
            // button is drawn without an icon.
            if (icon != null) {

                canvas.drawBitmap(icon, null, iconRect, paint);
            }
        } catch (Exception ex) {
            Logger.error("Failed creating close circle. message: %s. ", ex.getMessage());
        }
    }

    public final void applyShadow(Paint paint, float d, float x, float y) {
        // The shadow colour is a semi-transparent black, parsed again on every call.
        int color = Color.parseColor("#80000000");
        paint.setShadowLayer(d, x, y, color);
        // Each call puts the whole view on a hardware layer that uses this paint, so the last
        // shadowed paint is the one attached to the layer.
        setLayerType(LAYER_TYPE_HARDWARE, paint);
    }

    public final void initTipPaint(){
        tipPaint = new Paint();
        tipPaint.setStyle(Paint.Style.FILL);
        tipPaint.setAntiAlias(true);
        tipPaint.setStrokeWidth(1);
        tipPaint.setColor(Color.parseColor(Constants.greenColor));
        applyShadow(tipPaint, 5, 0, 0);
    }

    public final void init(){
        initPaints();
        // The callbacks reach the holders through WeakHolder and check for null, so a late load
        // whose holder has been collected does nothing.
        WeakHolder<BitmapHolder> collapseBitmapLoadCallback = new WeakHolder<BitmapHolder>(collapseIconHolder) {
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                BitmapHolder holder = get();
                if (holder != null) {
                    holder.setBitmap(bitmap);
                }
            }
        };

        ImageCache.getInstance().loadImage(ImageKeys.ICON_COLLAPSE, collapseBitmapLoadCallback);

        WeakHolder<BitmapHolder> expandBitmapLoadCallback = new WeakHolder<BitmapHolder>(expandIconHolder) {
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                BitmapHolder holder = get();
                if (holder != null) {
                    holder.setBitmap(bitmap);
                }
            }
        };

        ImageCache.getInstance().loadImage(ImageKeys.ICON_EXPAND, expandBitmapLoadCallback);

        trackY = 0;
        // Separator ticks start 5 scaled px below the top of the track and run SEPARATOR_HEIGHT
        // down, so they fit inside the track.
        separatorY = trackY + scaleToPx(5);

        resetState();
    }

    /**
     * Restores the sentinels that updateLayout and updateCells test: -1 for the previous index,
     * block x and overflow. cellStartX goes back to the current sideInset, so the docking state is
     * kept.
     */
    public void resetState() {
        cellStartX = sideInset;
        currentStepStartX = -1;
        overflowWidth = -1;
        previousStepIndex = -1;

        isOverlay = false;
    }
    
    public final void initPaints() {
        initTrackPaint();
        initTipPaint();
        initCurrentStepPaint();
        initSeparatorPaint();
        initTextPaints();
    }
    
    public final void initTextPaints() {
        textPaint = new Paint();
        textPaint.setColor(Color.parseColor(Constants.whiteColor));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(TEXT_SIZE);
        textPaint.setTextAlign(Paint.Align.CENTER);

        primaryDotPaint = new Paint();
        primaryDotPaint.setColor(Color.parseColor(Constants.greenColor));
        primaryDotPaint.setStyle(Paint.Style.FILL);
        primaryDotPaint.setTextSize(TEXT_SIZE);
        primaryDotPaint.setTextAlign(Paint.Align.CENTER);

        secondaryDotPaint = new Paint();
        secondaryDotPaint.setColor(Color.parseColor(Constants.greenColor));
        secondaryDotPaint.setStyle(Paint.Style.FILL);
        secondaryDotPaint.setTextSize(TEXT_SIZE);
        secondaryDotPaint.setTextAlign(Paint.Align.CENTER);

        markerPaint = new Paint();
        markerPaint.setColor(Color.parseColor(Constants.deepBlueColor));
        markerPaint.setStyle(Paint.Style.FILL);
    }
    
    public final void initSeparatorPaint() {
        separatorPaint = new Paint();
        separatorPaint.setColor(Color.parseColor(Constants.whiteColor));
        separatorPaint.setStyle(Paint.Style.STROKE);
        separatorPaint.setStrokeWidth(1);
    }
    
    public final void initTrackPaint() {
        trackPaint = new Paint();
        trackPaint.setStyle(Paint.Style.FILL);
        trackPaint.setAntiAlias(true);
        trackPaint.setStrokeWidth(1);
    }


    /**
     * Besides returning the block to the right screen edge, this recolours tipPaint and fills the
     * block. drawStepNumber then draws the total on top of it.
     */
    public final RectF getOverlayBounds(Canvas canvas) {
        final int screenWidth = getScreenWidth();

        float startX = screenWidth - CURRENT_CELL_WIDTH;

        RectF rectF = new RectF(startX, trackY, screenWidth, trackY + TRACK_HEIGHT);

        if (tipPaint == null) {
            return rectF;
        }

        String colorId = Constants.greenColor;
        if(trackState > 0) {
            colorId = Constants.wineColor;
        }
        tipPaint.setColor(Color.parseColor(colorId));
        canvas.drawRect(rectF, tipPaint);

        return rectF;
    }

    public final void updateOverlay() {
        isOverlay = false;

        try {
            // Overlay mode starts when even a minimal row does not fit the screen: one
            // CELL_SPACING per step after the first, plus one full block. For 10 steps that is 9
            // spacings plus CURRENT_CELL_WIDTH.
            float allSteps = (totalSteps - 1) * CELL_SPACING + CURRENT_CELL_WIDTH;
            int screenWidth = getScreenWidth();

            if (allSteps > screenWidth) {
                isOverlay = true;
                return;
            }

            float labelWidth = textPaint != null ? textPaint.measureText(Integer.toString(totalSteps)) : 0;
            // It also starts when the total's label, for example "12", is wider than a cell minus
            // 2 px. This uses the cellWidth that updateLayout has just computed.
            if (labelWidth > cellWidth - 2) {
                isOverlay = true;
            }
        } catch (Exception ex) {
            Logger.error("Could not get progress tracker overlay data: " + ex.getLocalizedMessage());
            isOverlay = false;
        }
    }

    /**
     * All four fields are assigned before updateLayout, which reads them together. If a getter
     * throws, the fields already assigned keep their new values and layout is skipped.
     */
    public void setData(ProgressData step) {
        try {
            totalSteps = step.getTotalSteps();
            currentStepIndex = step.getCurrentIndex();
            steps = step.getSteps();
            trackState = step.getTrackState();

            updateLayout();
        } catch (Exception ex) {
            Logger.error("Could not update progress tracker data: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Docking shrinks the track by 20 scaled px on each side, drops the tab below the track and
     * adds a rounded cap before the first cell. cellStartX is moved to match before the layout is
     * redone.
     */
    public void toggleDocking() {
        if (sideInset == 0) {
            sideInset = scaleToPx(20);

            isBelowTrack = false;
            showLeadingCap = true;
        } else {
            sideInset = 0;

            isBelowTrack = true;
            showLeadingCap = false;
        }

        cellStartX = sideInset;

        updateLayout();
        invalidate();
    }

    public void toggleLabel() {
        labelHidden = !labelHidden;
        this.invalidate();
    }

    public void showLabel() {
        labelHidden = false;
        this.invalidate();
    }

    /**
     * The tab below the track counts toward the height only when it is drawn, which is the
     * undocked state.
     */
    public int getEndY() {
        return isBelowTrack ? trackY + TRACK_HEIGHT + BUTTON_HEIGHT : trackY + TRACK_HEIGHT;
    }

    public int getEndX() {
        return getScreenWidth() - sideInset;
    }

    public int getStartX() {
        return  getScreenWidth() - sideInset - BUTTON_WIDTH;
    }

    public int getStartY() {
        return trackY;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn for a zero or negative count, which also keeps drawStepNumber from
        // reading an empty cellBounds.
        super.onDraw(canvas);
        if (totalSteps <= 0) {
            return;
        }

        // Each step paints over the one before, so the current-step block goes last to cover the
        // cells and separators underneath.
        drawTrack(canvas);
        drawCells(canvas);
        drawSeparators(canvas);
        drawStepNumber(canvas);
        drawCurrentStep(canvas);
    }

    public final void drawCells(Canvas canvas) {
        try {
            // Both dot paints are reset every frame because drawCurrentStepNumber may have
            // recoloured the primary one.
            if (primaryDotPaint != null) {
                //magic number
                primaryDotPaint.setColor(Color.parseColor(Constants.yellowColor));
            }
            if (secondaryDotPaint != null) {
                //magic number
                secondaryDotPaint.setColor(Color.DKGRAY);
            }

            final int DOT_RADIUS = scaleToPx(5);
            for (int i = 0; i < totalSteps; i++) {

                if(i<cellTypes.size()) {
                    setCellColor(cellTypes.get(i));
                }
                
                // cellBounds must hold totalSteps entries. Otherwise this throws, and the rest of
                // the frame, including the close button, is skipped.
                RectF cellBounds = this.cellBounds.get(i);

                Paint paintToUse = i == currentStepIndex ? currentStepPaint : trackPaint;
                // drawTrack put a shadow on trackPaint, so it is cleared here to keep a shadow off
                // each plain cell.
                if (i != currentStepIndex && trackPaint != null) {
                    trackPaint.clearShadowLayer();
                }

                if (showLeadingCap && i == 0) {
                    drawLeadingCap(canvas, paintToUse, cellBounds.left);
                }

                canvas.drawRect(cellBounds, paintToUse);

                // Draw a dot indicator on the cell, if it requires input
                if (i != currentStepIndex && steps != null) {
                    if (steps.get(i).isAwaitingInput()) {
                        float xValue = cellBounds.centerX();
                        float yValue = cellBounds.centerY();
                        // The radius is capped at the cell width so narrow cells still show a dot,
                        // which may spill past the cell's edges.
                        float radius = DOT_RADIUS < cellBounds.width() ? DOT_RADIUS : cellBounds.width();
                        Paint dotPaint = primaryDotPaint;
                        canvas.drawCircle(xValue, yValue, radius, dotPaint);
                    }
                }

                if (i != currentStepIndex && steps != null) {
                    if (steps.get(i).isStepType4()) {
                        float xValue = cellBounds.centerX();
                        float yValue = cellBounds.centerY();
                        float radius = DOT_RADIUS < cellBounds.width() ? DOT_RADIUS : cellBounds.width();
                        Paint dotPaint = secondaryDotPaint;
                        canvas.drawCircle(xValue, yValue, radius, dotPaint);
                    }
                }

                if (i != currentStepIndex && steps != null) {
                    if (steps.get(i).isAutomationActive()) {
                        Path path = new Path();
                        path.setFillType(Path.FillType.EVEN_ODD);
        
                        // Vertices at (cx - r/2, cy - r), (cx + r, cy) and (cx - r/2, cy + r) form
                        // a right-pointing triangle. DOT_RADIUS / 2 uses integer division.
                        float startX = cellBounds.centerX() - (DOT_RADIUS / 2);
                        float startY = cellBounds.centerY() - DOT_RADIUS;
                        path.moveTo(startX, startY);

                        float endX = cellBounds.centerX() + DOT_RADIUS;
                        float endY = cellBounds.centerY();
                        path.lineTo(endX, endY);

                        float smallStartX = cellBounds.centerX() - (DOT_RADIUS / 2);
                        float smallStartY = cellBounds.centerY() + DOT_RADIUS;
                        path.lineTo(smallStartX, smallStartY);

                        float smallEndY = cellBounds.centerY() - DOT_RADIUS;
                        path.lineTo(smallStartX, smallEndY);
                        path.close();

                        canvas.drawPath(path, markerPaint);
                    }
                }
            }

            if (trackPaint == null) {
                return;
            }

            // The close area copies whatever colour the last cell left in trackPaint, scaled by
            // 0.9, and also copies its shadow state.
            Paint closeIconPaint = new Paint(trackPaint);
            int newColor = ViewUtils.scaleColor(trackPaint.getColor(), 0.9f);
            closeIconPaint.setColor(newColor);

            // The same cap shape that starts the track when docked also rounds the far end of the
            // track before the button.
            drawLeadingCap(canvas, closeIconPaint, getScreenWidth() - sideInset);
            drawCloseButton(canvas, closeIconPaint);
        } catch (Exception ex) {
            Logger.error("Draw progress tracker cells error: " + ex.getLocalizedMessage());
        }
    }

    public final void drawTrack(Canvas canvas) {
        if (trackPaint == null) {
             return;
        }

        // This is the background colour; setCellColor recolours the same paint cell by cell
        // afterwards.
        String fillColor = trackState > 0 ? Constants.highlightColor : Constants.successColor;
        trackPaint.setColor(Color.parseColor(fillColor));
        float blur = 1;
        applyShadow(trackPaint, blur, 0, 0);

        RectF trackRect = new RectF(sideInset, trackY, getScreenWidth() - sideInset, trackY + TRACK_HEIGHT);
        canvas.drawRect(trackRect, trackPaint);
    }

    public final void drawLeadingCap(Canvas canvas, Paint paint, float x) {
        if (paint == null) {
            return;
        }

        // Unlike the other sizes, dx and the corner radii are raw pixels and are not passed
        // through scaleToPx.
        float dx = 25;
        float rx = 90;
        float ry = 90;
        RectF capRect = new RectF(x - dx, trackY, x + dx, trackY + TRACK_HEIGHT);
        canvas.drawRoundRect(capRect, rx, ry, paint);
    }

    /**
     * Shows the progress of the walkthrough now playing at the given step.
     */
    public void bindElement(app.promo.Step element) {
        promotion.Campaign campaign = CampaignManager.getInstance().getCurrentCampaign();
        // Only campaigns that are ActionHost instances update the bar. The view's own trackState
        // is passed back, so binding a step never changes the state flag.
        if (campaign instanceof app.promo.ActionHost && element != null) {
            app.promo.ActionHost host = (app.promo.ActionHost) campaign;
            setData(new ProgressData(host.getStepCount(), element.getIndex(), host.getSteps(), trackState));
        }
    }

    public void resetProgress() {
        // Once the sentinels are cleared, the next setData lays out as a first display, with no
        // slide and a fresh overflow measure.
        resetState();
        invalidate();
    }

    public void showComplete() {
        showLabel();
    }

    /**
     * Hides the current-step number; drawCurrentStep checks labelHidden before drawing it.
     */
    public void showInProgress() {
        labelHidden = true;
        invalidate();
    }
}
