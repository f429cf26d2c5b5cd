/*
 * Builds Android views for promotion widgets from each widget's parsed style. createComponentView
 * parses the style once and switches on the widget type to build an image, text, check or radio
 * item, button, rectangle, embedded promotion, group or input view. When a shadow is styled, it
 * wraps the result in a parent layout and tags it. Sizing and placement go through positionView,
 * which applyBackground and applyShadow both call against the container's layout params;
 * createGradientShader and the image builders derive width and height with the same
 * "auto"/aspect-ratio rule. Text widgets pass through bindTextView, which relies on applyFont,
 * resolveTextOrResource, applyTextEffects and applyTextAlignment. Most failures are logged and
 * turn into null or into keeping the view's defaults.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import app.promo.ActionHost;
import app.promo.AppDefinition;
import app.promo.SdkIcons;
import app.promo.FontCache;
import app.promo.ImageCache;
import app.promo.StyleParser;
import app.promo.ViewUtils;
import app.promo.TranslationManager;
import app.promo.ViewUtils2;
import app.promo.WeakHolder;
import app.promo.Widget;
import promotion.Campaign;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A holder of static builders with no fields, so each call depends only on its arguments and the
 * singletons it fetches (ImageCache, TranslationManager, FontCache, ActivityTracker).
 */
public class WidgetFactory2 {


    /**
     * Joins weight and style into a "weight_style" key and matches it exactly, case-sensitively.
     * For example, weight "bold" with style "italic" gives "bold_italic", which maps to
     * BOLD_ITALIC. Any other pair, such as "italic_italic" or a null getter turned into "null",
     * falls to NORMAL.
     */
    public static int getFontStyleCode(@NotNull ElementStyle at) {

        String key = at.getTextWeight() + "_" + at.getTextStyle();

        switch (key) {

            case "bold_italic":
            case "italic_bold":
                return Typeface.BOLD_ITALIC;

            case "bold_none":
            case "none_bold":
                return Typeface.BOLD;

            case "none_italic":
            case "italic_none":
                return Typeface.ITALIC;

            default:
                return Typeface.NORMAL;
        }

    }

    /**
     * Builds a styled image view and starts loading its bitmap at the pixel size the style
     * resolves to within the container. The view is returned at once and the bitmap is set later
     * through the holder.
     */
    @NotNull
    public static CtaImageView createStyledImageView(Context context, @NotNull ViewGroup.LayoutParams lp, @NotNull RelativeLayout.LayoutParams layoutParams, String url, @NotNull ElementStyle AT) {

        final CtaImageView imgView = new CtaImageView(context, AT);
        imgView.setLayoutParams(lp);

        // An "auto" width is derived from the resolved height times the aspect ratio. For example,
        // height 200 with ratio 1.5 gives width 300. Otherwise the width spec is parsed against
        // the container width.
        int _width = (AT.getWidthSpec().equals("auto")) ? (int) (ActivityProvider.parseDimension("height", AT.getHeightSpec(), layoutParams.height) * AT.getAspectRatio()) : ActivityProvider.parseDimension("width", AT.getWidthSpec(), layoutParams.width);
        // An "auto" height is the resolved width divided by the aspect ratio. For example, width
        // 300 with ratio 1.5 gives 200. The int cast truncates any fraction.
        int _height = (AT.getHeightSpec().equals("auto")) ? (int) (ActivityProvider.parseDimension("width", AT.getWidthSpec(), layoutParams.width) / AT.getAspectRatio()) : ActivityProvider.parseDimension("height", AT.getHeightSpec(), layoutParams.height);

        // The callback reads the view back from the holder and drops the bitmap when get() returns
        // null, so a load that finishes late does not touch a missing view.
        WeakHolder<ImageView> holder = new WeakHolder<ImageView>(imgView) {
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                ImageView imageView = get();

                if (imageView != null)
                    imageView.setImageBitmap(bitmap);
            }
        };

        // Requests the bitmap scaled to the computed width and height. The returned view has no
        // image until onBitmapReady runs.
        ImageCache.getInstance().loadImageSized(url, holder, _width, _height);
        return imgView;

    }

    /**
     * Same as createStyledImageView but with no style attached, and the image is requested without
     * a target size.
     */
    @NotNull
    public static CtaImageView createImageView(Context context, @NotNull ViewGroup.LayoutParams lp, String url) {

        final CtaImageView imgView = new CtaImageView(context, null);
        imgView.setLayoutParams(lp);

        WeakHolder<ImageView> holder = new WeakHolder<ImageView>(imgView) {
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                ImageView imageView = get();

                if (imageView != null)
                    imageView.setImageBitmap(bitmap);
            }
        };

        ImageCache.getInstance().loadImage(url, holder);
        return imgView;

    }


    @Nullable
    public static CtaImageView createCloseButton(Context context, String promotionId, CtaProvider.CtaEventListener onCtaListener) {

        try {
            RelativeLayout.LayoutParams bttnLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            bttnLayout.topMargin = 20;
            bttnLayout.rightMargin = 20;
            bttnLayout.width = 80;
            bttnLayout.height = 80;

            bttnLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            final CtaImageView closeButton = WidgetFactory2.createImageView(context, bttnLayout, SdkIcons.CLOSE_BUTTON_IMAGE);
            closeButton.setCta("abbi://close");
            closeButton.setCtaId(-1);
            closeButton.setPromotionId(promotionId);

            closeButton.setContentDescription("close");

            // The accessibility flag is copied only when an app config exists; otherwise the view
            // keeps its own default.
            AppDefinition app = ActivityTracker.getInstance().getAppConfig();
            if (app != null)
                closeButton.setAppAccessibilityEnabled(app.isAccessibilityEnabled());

            // Without a listener the button is not made clickable and no CTA callback is attached.
            if (onCtaListener != null) {
                closeButton.setClickable(true);
                closeButton.setCtaListener(onCtaListener);
            }
            // Uses the same tag that createComponentView puts on every view it returns.
            closeButton.setTag("WALKME_VIEW");

            return closeButton;

        } catch (Exception e) {
            Logger.error("Failed creating 'X' button. for promotion: " + promotionId + " message: %s", e.getMessage());
        }

        return null;

    }


    /**
     * Returns a new bitmap enlarged by the border width on every side, with the source clipped to
     * rounded corners and, when a border colour is set, a stroked outline. For example, a 100x50
     * bitmap with border width 4 yields 108x58.
     */
    @NotNull
    public static Bitmap roundCornersBitmap(final Bitmap bitmap, @Nullable ElementStyle AT) {


        final int padding = AT != null ? AT.getBorderWidth() : 0;

        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth() + (padding * 2), bitmap.getHeight() + (padding * 2), Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();

        // The rectangle is offset by the padding on every side, so the image sits centred in the
        // enlarged output. The whole bitmap is drawn into this rectangle.
        final Rect rect = new Rect(padding, padding, bitmap.getWidth() + padding, bitmap.getHeight() + padding);
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Clears the output to fully transparent so the area outside the rounded path stays
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);

        // This colour only paints the mask path. Only its alpha matters to the SRC_IN step below,
        // because that step keeps source pixels where the mask is opaque.
        paint.setColor(0xff424242);


        float[] rad;
        // Per-corner radii come from the corner style and are converted value by value with
        // pxToDp. Path.addRoundRect reads the array as eight values, an x and y radius for each
        // corner.
        if (AT != null && AT.getCornerStyle() != null) {
            rad = AT.getCornerStyle().getRadii();
            for (int i = 0; i < rad.length; i++)
                rad[i] = ViewUtils2.pxToDp((int) rad[i]);

        } else {
            // A single corner radius is repeated into all eight slots so every corner gets the
            // same curve.
            float values = ViewUtils2.pxToDp((int) (AT != null && AT.getCornerRadius() != 0 ? AT.getCornerRadius() : 0));
            rad = new float[]{values, values, values, values, values, values, values, values};
        }

        Path p = new Path();
        p.addRoundRect(rectF, rad, Path.Direction.CW);

        // apply corners on canvas
        canvas.drawPath(p, paint);

        // SRC_IN draws the bitmap only where the rounded path was painted, which cuts off the
        // corners.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // A null source rect scales the whole bitmap into the padded rectangle.
        canvas.drawBitmap(bitmap, null, rect, paint);

        //apply border color
        if (padding > 0) {

            // The stroke width equals the padding, and a stroke is centred on the path, so half of
            // it falls into the padding ring around the image.
            int width = AT.getBorderWidth();
            final Paint paint2 = new Paint();
            paint2.setStrokeWidth(width);

            // A border width with no border colour still enlarges the output, but no outline is
            // drawn.
            if (AT.getBorderColor() != null) {

                paint2.setColor(AT.getBorderColor());
                paint2.setStrokeCap(Paint.Cap.ROUND);
                paint2.setStyle(Paint.Style.STROKE);
                paint2.setAntiAlias(true);

                rectF.top -= (float) padding / 2;
                rectF.left -= (float) padding / 2;
                rectF.bottom += (float) padding / 2;
                rectF.right += (float) padding / 2;

                canvas.drawPath(p, paint2);

            }
        }

        return output;

    }


    /**
     * Returns a shader or null. It returns null when the type or colours are missing, when the
     * type is neither "linear" nor "radial", when a radial gradient has no anchor, or when an
     * exception occurs.
     */
    @Nullable
    public static Shader createGradientShader(@NotNull RelativeLayout.LayoutParams layoutParams, @NotNull ElementStyle AT, @NotNull ElementStyle.GradientStyle gradientStyle) {

        try {
            if (gradientStyle.getType() != null && gradientStyle.getColors() != null) {

                int[] colors = gradientStyle.getColors();
                // Width and height follow the same "auto"/aspect-ratio rule as
                // createStyledImageView, so the gradient spans the size the element is given.
                int width = (AT.getWidthSpec().equals("auto")) ? (int) (ActivityProvider.parseDimension("height", AT.getHeightSpec(), layoutParams.height) * AT.getAspectRatio()) : ActivityProvider.parseDimension("width", AT.getWidthSpec(), layoutParams.width);
                int height = (AT.getHeightSpec().equals("auto")) ? (int) (ActivityProvider.parseDimension("width", AT.getWidthSpec(), layoutParams.width) / AT.getAspectRatio()) : ActivityProvider.parseDimension("height", AT.getHeightSpec(), layoutParams.height);

                if (gradientStyle.getType().equals("linear")) {

                    // paddingForRotation turns the angle and size into start x, start y, end x and
                    // end y for the gradient line.
                    int[] points = ViewUtils2.paddingForRotation(gradientStyle.getAngle(), width, height);
                    // A null positions array spreads the colours evenly, and CLAMP repeats the
                    // edge colours beyond the endpoints.
                    return new LinearGradient(points[0], points[1], points[2], points[3], colors, null, Shader.TileMode.CLAMP);

                } else if (gradientStyle.getType().equals("radial")) {

                    if (gradientStyle.getAnchor() != null) {


                        int[] points = ViewUtils2.getAnchorPosition(gradientStyle.getAnchor(), width, height);
                        // The radius uses parseDimension on both specs directly, not the
                        // aspect-derived values. For example, 300x200 gives radius 200.
                        int radius = Math.min(ActivityProvider.parseDimension("width", AT.getWidthSpec(), layoutParams.width), ActivityProvider.parseDimension("height", AT.getHeightSpec(), layoutParams.height));

                        // A centred anchor uses the radius as is. Any other anchor uses 1.5 times
                        // the radius, so 200 becomes 300 to reach across from an edge or corner.
                        return gradientStyle.getAnchor().equals("center") ? new RadialGradient(points[0], points[1], radius, colors, null, Shader.TileMode.CLAMP) : new RadialGradient(points[0], points[1], (int) (radius * 1.5), colors, null, Shader.TileMode.CLAMP);

                    }
                }
            }

        } catch (Exception e) {
            Logger.error("failed to create gradient color " + e.getMessage());
        }

        return null;

    }


    /**
     * Returns null for an empty or null family or on any exception. A null typeface passed to
     * TextView.setTypeface with a style code makes the TextView use the default typeface in that
     * style.
     */
    @Nullable
    public static Typeface loadTypeface(Context context, @NotNull ElementStyle style) {

        try {

            String fontName = style.getFontFamily();
            // "roboto" in any letter case with a font weight maps to a system sans-serif family.
            // Roboto without a weight, and every other family, goes through FontCache.
            if (!TextUtils.isEmpty(fontName))
                return fontName.equalsIgnoreCase("roboto") && style.getFontWeight() != null ? getRobotoTypeface(style.getFontWeight()) : FontCache.getInstance().loadTypeface(context, fontName);

        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return null;

    }

    /**
     * The map is rebuilt on every call. A weight that is not an exact key, such as "Bold" or null,
     * falls back to plain "sans-serif".
     */
    public static Typeface getRobotoTypeface(String weight) {

        Map<String, String> weights = new HashMap<String, String>();

        weights.put("ultralight", "sans-serif-thin");
        weights.put("thin", "sans-serif-thin");
        weights.put("semibold", "sans-serif-medium");
        weights.put("medium", "sans-serif-medium");
        weights.put("light", "sans-serif-light");
        weights.put("bold", "sans-serif-bold");
        weights.put("heavy", "sans-serif-black");
        weights.put("black", "sans-serif-black");
        weights.put("regular", "sans-serif");

        return Typeface.create(weights.containsKey(weight) ? weights.get(weight) : "sans-serif", Typeface.NORMAL);

    }


    /**
     * Returns null for "mask", for an unknown type, for "url" when no Step is found, and whenever
     * an exception escapes a branch. Each other path returns the built view tagged, wrapped with a
     * shadow parent when the style asks for one.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    public static View createComponentView(Context context, @NotNull Campaign promo, @NotNull Widget widget, RelativeLayout.LayoutParams relativeLayoutParams, CtaProvider.CtaEventListener onCtaListener) {

        View view = null;

        try {

            // The parsed style is shared by every helper below, so size, position, font and
            // colours all come from this one object.
            ElementStyle AT = StyleParser.parse(widget.getStyle());

            switch (widget.getType()) {

                case "mask":
                    return null;

                case "img":

                    RelativeLayout.LayoutParams imgLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                    String url = widget.getUrl();
                    // ca stays null unless the style has an accessibility label. A translated
                    // label for the widget's key is preferred over the style's own label.
                    String ca = null;

                    if (!TextUtils.isEmpty(AT.getAccessibilityLabel())) {
                        String _accessibilityLabel = TranslationManager.getInstance().lookupContextual(widget.getTranslationKey(), "accessibilityLabel");
                        ca = TextUtils.isEmpty(_accessibilityLabel) ? AT.getAccessibilityLabel() : _accessibilityLabel;
                    }

                    // A URL ending in "gif" (case-sensitive, with no dot required) first tries the
                    // animated view. Any failure resets view to null so the static image path
                    // below runs instead.
                    if (url.endsWith("gif")) {

                        try {

                            view = new UrlAnimatedImageView(context, null, AT, url);
                            view.setLayoutParams(imgLayout);

                            positionView(view, imgLayout, relativeLayoutParams, AT);

                            if (!TextUtils.isEmpty(ca)) {
                                view.setContentDescription(ca);
                                view.setFocusable(true);
                            }

                            ((UrlAnimatedImageView) view).setScaleType(AT.getScaleType());
                            view.setAlpha(AT.getAlpha() != null ? AT.getAlpha() : 1);

                        } catch (Exception e) {
                            Logger.error(e.getMessage());
                            view = null;
                        }
                    }

                    // Reached for every non-GIF URL and for GIFs whose animated view failed.
                    if (view == null) {

                        view = createStyledImageView(context, imgLayout, relativeLayoutParams, url, AT);
                        ((ImageView) view).setScaleType(AT.getScaleType());
                        view.setAlpha(AT.getAlpha() != null ? AT.getAlpha() : 1);


                        positionView(view, imgLayout, relativeLayoutParams, AT);

                        if (!TextUtils.isEmpty(ca)) {
                            view.setContentDescription(ca);
                            view.setFocusable(true);
                        }
                    }


                    break;

                case "text":
                    view = new TextView(context);
                    bindTextView(context, (TextView) view, widget, AT, promo, relativeLayoutParams, onCtaListener);
                    break;

                case "checkbox-item":

                    view = new AppCompatCheckBox(ViewUtils.wrapWithTheme(context));
                    bindTextView(context, (TextView) view, widget, AT, promo, relativeLayoutParams, onCtaListener);
                    // The indicator is sized to half the scaled font size, using integer division.
                    // For example, 41 px becomes 20x20.
                    applyCheckIcon(context, (AppCompatCheckBox) view, android.R.attr.listChoiceIndicatorMultiple, ViewUtils2.scaleToPx((int) (AT.getFontSize() )) / 2);
                    break;

                case "radio-item":

                    view = new AppCompatRadioButton(ViewUtils.wrapWithTheme(context));
                    bindTextView(context, (TextView) view, widget, AT, promo, relativeLayoutParams, onCtaListener);
                    applyCheckIcon(context, (AppCompatRadioButton) view, android.R.attr.listChoiceIndicatorSingle, ViewUtils2.scaleToPx((int) (AT.getFontSize() )) / 2);
                    break;

                case "btn":

                    CtaButton button = new CtaButton(context, null, android.R.style.Holo_ButtonBar);

                    // A translated text for the widget's key wins over the widget's own text.
                    String btnText = TranslationManager.getInstance().lookupContextual(widget.getTranslationKey(), "text");

                    if (TextUtils.isEmpty(btnText))
                        btnText = widget.getText();

                    CharSequence buttonTitle;
                    // Rich text skips applyFont, so the button keeps the typeface it was created
                    // with.
                    if (widget.getRichText() != null)
                        buttonTitle = SpanBuilder.buildFromOps(widget.getRichText(), promo.getId(), onCtaListener);

                    else {

                        // Allow overriding font family/weight
                        applyFont(context, button, AT);

                        // This will use the custom font applied above
                        buttonTitle = resolveTextOrResource(context, btnText.trim());
                    }

                    button.setText(buttonTitle);
                    applyTextEffects(button, relativeLayoutParams, AT);
                    applyTextAlignment(button, AT);

                    // A zero font size leaves the button's default text size.
                    if (AT.getFontSize() != 0.0D)
                        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, ViewUtils2.toDp(AT.getFontSize()));

                    if (AT.getTextColor() != null)
                        button.setTextColor(Color.parseColor(AT.getTextColor().trim()));

                    // Besides drawing the background, applyBackground replaces the button's layout
                    // params with ones positioned by positionView.
                    applyBackground(button, relativeLayoutParams, AT);

                    // The button style and icon are applied only when an icon URL is present, and
                    // the icon bitmap arrives later through the weak holder.
                    if (AT.getButtonStyle() != null && !TextUtils.isEmpty(AT.getButtonStyle().getIconUrl())) {

                        button.setStyle(AT.getButtonStyle());

                        String ico = AT.getButtonStyle().getIconUrl();
                        if (ico != null) {

                            WeakHolder<CtaButton> imgHolder = new WeakHolder<CtaButton>(button) {
                                @Override
                                public void onBitmapReady(Bitmap bitmap) {
                                    CtaButton button = get();
                                    if (button != null)
                                        button.setIcon(bitmap);
                                }
                            };

                            ImageCache.getInstance().loadImage(ico, imgHolder);
                        }

                        if (!TextUtils.isEmpty(AT.getButtonStyle().getAccessibilityLabel())) {

                            String _buttonAccessibility = TranslationManager.getInstance().lookupContextual(widget.getTranslationKey(), "accessibilityLabel");
                            // The description is the label, a space, then the resolved button
                            // text. For example, "Open" and "Settings" give "Open Settings".
                            button.setContentDescription((TextUtils.isEmpty(_buttonAccessibility) ? AT.getButtonStyle().getAccessibilityLabel() : _buttonAccessibility) + " " + resolveTextOrResource(context, btnText.trim()));

                        }
                    }

                    // The CTA fields and listener are attached only for a non-empty CTA. Without
                    // one, taps have nothing to fire.
                    if (!TextUtils.isEmpty(widget.getCta())) {

                        button.setCta(widget.getCta());
                        button.setCtaId(widget.getCtaId());
                        button.setPromotionId(widget.getPromotionId());

                        if (onCtaListener != null)
                            button.setCtaListener(onCtaListener);

                    }

                    // Clearing the transformation method removes Button's all-caps transformation,
                    // so the text shows in its given case.
                    button.setTransformationMethod(null);
                    // The flags are ORed in so any flags already on the paint are kept.
                    button.setPaintFlags(button.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

                    button.setFocusable(true);

                    // A button with no CTA is not reported as a submit component.
                    if ("abbi://submit".equals(widget.getCta()) && onCtaListener instanceof WidgetListener) {
                        final WidgetListener widgetListener = (WidgetListener) onCtaListener;
                        widgetListener.onComponentShown(button);
                    }

                    view = button;
                    break;

                case "rect":

                    CtaButtonView ctaRect = new CtaButtonView(context);
                    applyBackground(ctaRect, relativeLayoutParams, AT);

                    if (!TextUtils.isEmpty(widget.getCta())) {

                        ctaRect.setCta(widget.getCta());
                        ctaRect.setCtaId(widget.getCtaId());
                        ctaRect.setPromotionId(widget.getPromotionId());

                        if (onCtaListener != null) {
                            ctaRect.setClickable(true);

                            ctaRect.setCtaListener(onCtaListener);

                            AppDefinition app = ActivityTracker.getInstance().getAppConfig();
                            if (app != null)
                                ctaRect.setAppAccessibilityEnabled(app.isAccessibilityEnabled());
                        }

                        if (widget.getCta().equals("abbi://none")) {
                            ctaRect.setFocusable(false);
                            ctaRect.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        }

                    }

                    // Like the button, a rectangle with the submit CTA is reported to a
                    // WidgetListener so the listener knows about a component that can submit.
                    if ("abbi://submit".equals(widget.getCta()) && onCtaListener instanceof WidgetListener) {
                        final WidgetListener widgetListener = (WidgetListener) onCtaListener;
                        widgetListener.onComponentShown(ctaRect);
                    }

                    view = ctaRect;
                    break;

                case "url":

                    // When the promotion hosts other campaigns, the one currently active is used.
                    // A view is built only if that campaign is a Step, so otherwise view stays
                    // null.
                    Campaign target = promo;
                    if (promo instanceof ActionHost)
                        target = ((ActionHost) promo).getCurrentCampaign();

                    if (target instanceof Step) {
                        view = new PromotionView(context, (Step) target, AT, widget, onCtaListener);
                        applyBackground(view, relativeLayoutParams, AT);
                    }
                    break;

                case "group":
                    view = GroupViewFactory.createView(context, promo, widget, relativeLayoutParams, onCtaListener);
                    break;

                case "input":
                    view = WidgetFactory.createView(context, promo, widget, relativeLayoutParams, onCtaListener);
                    break;

                default:
                    break;

            }

            if (view != null) {

                try {

                    // The parent fills its container. The shadow frame is added before the widget
                    // so it draws underneath, and the parent then replaces view as the result. A
                    // failure while building the shadow leaves view as it was.
                    if (AT.getShadow() != null) {

                        //build parent
                        RelativeLayout parentLayout = new RelativeLayout(context);
                        RelativeLayout.LayoutParams pLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        parentLayout.setLayoutParams(pLayoutParams);

                        // view shadow for the PARENT view
                        FrameLayout shadowView = new FrameLayout(context);
                        applyShadow(shadowView, relativeLayoutParams, AT);
                        parentLayout.addView(shadowView);
                        parentLayout.addView(view);
                        view = parentLayout;
                    }

                } catch (Exception e) {
                    Logger.error("failed to add shadow " + e.getMessage());
                }

                view.setTag("WALKME_VIEW");
            }

        } catch (Exception e) {
            // Any exception from parsing or building ends the method with null, so callers must
            // handle a missing view.
            Logger.printIfEnabled(e);
            return null;
        }

        return view;

    }

    /**
     * Text in square brackets names a string resource in the app package. For example,
     * "[welcome_title]" returns that resource's text if it exists and is non-empty; otherwise the
     * name without brackets is returned.
     */
    @NotNull
    public static String resolveTextOrResource(Context context, String txt) {
        try {
            //look up for string resources.
            if (txt.startsWith("[") && txt.endsWith("]")) {

                // replace removes every bracket in the text, not just the outer pair.
                txt = txt.replace("[", "");
                txt = txt.replace("]", "");
                Resources resources = context.getResources();
                int _raw = resources.getIdentifier(txt, "string", context.getPackageName());
                if (_raw > 0) {
                    String res = resources.getString(_raw);
                    if (!"".equals(res))
                        return res;
                }
            }
            return txt;
        } catch (Exception e) {
            // Any exception, including a null txt failing startsWith, is logged and gives an empty
            // string.
            Logger.error("txt: %s. error: %s", txt, e.getMessage());
        }
        return "";
    }

    /**
     * Resolves a theme attribute to a drawable resource and installs it as the compound button's
     * indicator. The indicator is wrapped in a one-layer LayerDrawable whose intrinsic width and
     * height both report size, so the button lays it out as a size x size square.
     */
    public static void applyCheckIcon(Context context, CompoundButton button, int resType, final int size) {
        try {
            TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(resType, typedValue, true);
            int iconRes = typedValue.resourceId;
            // Resources.getSystem() holds only framework resources. If the theme resolves to an id
            // outside the framework, the lookup throws, the catch logs it, and the button keeps
            // its default indicator.
            Drawable check = Resources.getSystem().getDrawable(iconRes, context.getTheme());
            if (check != null) {
                Drawable[] layers = new Drawable[1];
                layers[0] = check;
                LayerDrawable icon = new LayerDrawable(layers) {
                    @Override
                    public int getIntrinsicHeight() {
                        return size;
                    }
                    @Override
                    public int getIntrinsicWidth() {
                        return size;
                    }
                };

                button.setButtonDrawable(icon);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

    }

    public static void applyFont(Context context, TextView textView, ElementStyle style) {

        String fontName = style.getFontFamily();
        try {

            Typeface font = loadTypeface(context, style);
            // loadTypeface may return null, in which case setTypeface applies the style code to
            // the default typeface.
            textView.setTypeface(font, getFontStyleCode(style));

            if ("underline".equals(style.getTextDecoration())) // <u> underline-text-transform
                textView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        } catch (Exception e) {
            Logger.info("==ERR Failed to apply custom font [" + fontName + "] ==> Default Font" + e.getLocalizedMessage());
        }


    }

    /**
     * Fills a TextView, or a check or radio subclass, in one of two ways. Rich text becomes spans
     * with link handling. Plain text gets a centred multi-line setup, font, translated or resource
     * text, size and colour. Both paths then apply the hint, text effects, alignment and paint
     * flags.
     */
    public static void bindTextView(Context context, @NotNull TextView textView, Widget widget, ElementStyle AT, Campaign promo, RelativeLayout.LayoutParams layoutParams, CtaProvider.CtaEventListener onCtaListener) {

        if (widget.getRichText() != null) {

            SpannableStringBuilder ssb = SpanBuilder.buildFromOps(widget.getRichText(), promo.getId(), onCtaListener);

            // applyBackground below replaces these layout params with the RelativeLayout params
            // computed by positionView.
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            textView.setText(ssb);

            try {
                // LinkMovementMethod, which makes clickable spans respond to taps, is installed
                // only when a ClickableSpan is present. If reading the spans fails, it is
                // installed anyway.
                Object[] objects = ssb.getSpans(0, ssb.length(), Object.class);
                for (Object span : objects) {

                    if (span instanceof ClickableSpan) {
                        textView.setMovementMethod(LinkMovementMethod.getInstance());
                        break;
                    }
                }
            } catch (Exception e) {
                Logger.error("failed to get all the objectSpans " + e.getMessage());
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }

            applyBackground(textView, layoutParams, AT);
            textView.setFocusable(true);

        } else {

            textView.setGravity(Gravity.CENTER);
            textView.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
            textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE);
            textView.setSingleLine(false);
            // setLines(5) fixes both the minimum and maximum at 5, and setMaxLines(10) then raises
            // the maximum. The view therefore shows between 5 and 10 lines.
            textView.setLines(5);
            textView.setMaxLines(10);
            textView.setFocusable(true);
            textView.setTextScaleX(1.0f);
            textView.setLineSpacing(0, 1);

            // Allow overriding font family/weight
            applyFont(context, textView, AT);

            // This will use the custom font applied above
            String _t = TranslationManager.getInstance().lookupContextual(widget.getTranslationKey(), "text");
            // A translated text for the widget's key wins, and either one can name a bracketed
            // string resource.
            textView.setText(resolveTextOrResource(context, (TextUtils.isEmpty(_t) ? widget.getText() : _t)));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, ViewUtils2.toDp(AT.getFontSize()));

            String textColor = AT.getTextColor();
            // Colours of 2 characters or fewer, including empty strings, are skipped. For example,
            // "#fff" has 4 characters and is parsed.
            if (textColor != null && textColor.length() > 2)
                textView.setTextColor(Color.parseColor(AT.getTextColor()));

            applyBackground(textView, layoutParams, AT);

            // With no fill colour, the background is set to a transparent colour drawable. That
            // drawable takes the place of any layered background applyBackground installed.
            if (AT.getColor() == null)
                textView.setBackgroundColor(Color.TRANSPARENT);

        }

        // A translated hint for the widget's key is preferred over the style's hint.
        if (!TextUtils.isEmpty(AT.getAccessibilityHint())) {
            String accessibilityHint = TranslationManager.getInstance().lookupContextual(widget.getTranslationKey(), "accessibilityHint");
            textView.setHint(TextUtils.isEmpty(accessibilityHint) ? AT.getAccessibilityHint() : accessibilityHint);
        }

        applyTextEffects(textView, layoutParams, AT);
        applyTextAlignment(textView, AT);


        // ORing the flags keeps any underline set by applyFont while adding anti-aliasing and
        // subpixel positioning.
        textView.setPaintFlags(textView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

    }

    /**
     * Turns the view into a shadow backdrop: it is enlarged and shifted so that a transparent
     * rounded shape, inset back to the widget's size, sits at the widget's position, and the
     * shape's shadow draws into the extra space.
     */
    public static void applyShadow(View view, RelativeLayout.LayoutParams lp, @NotNull ElementStyle AT) {

        //<editor-fold desc="Shadow">

        ElementStyle.ShadowStyle s = AT.getShadow();
        if (s != null) {

            ShapeDrawable background = new ShapeDrawable();
            ElementStyle.CornerStyle cornerStyle = AT.getCornerStyle();

            float[] corners;
            if (cornerStyle != null) {
                corners = AT.getCornerStyle().getRadii();

            } else {
                float values = AT.getCornerRadius() != 0 ? AT.getCornerRadius() : 0;
                corners = new float[]{values, values, values, values, values, values, values, values};
            }

            // gluePadding is 1.5 times the shadow radius. For example, radius 10 gives 15 px of
            // room on every side.
            int gluePadding = (int) (s.getRadius() * 1.5);

            background.setShape(new RoundRectShape(corners, null, null));
            // The fill is transparent so the shape adds no colour of its own under the widget.
            background.getPaint().setColor(Color.TRANSPARENT);
            background.getPaint().setShadowLayer(s.getRadius(), s.getOffsetX(), s.getOffsetY(), s.getColor());
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null); // we have to turn on software rendering.

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // positionView fills these params with the widget's size and margins within the
            // container, and the enlargement below starts from them.
            positionView(view, layoutParams, lp, AT);


            // Enlarge the size of the view for shadow to compensate the padding
            // Need to take into account the position of the shadow
            int enlargedWidth = (layoutParams.width + (gluePadding * 2)) + Math.abs(s.getOffsetX());
            // For example, a 200x100 widget with gluePadding 15 and offsets (4, -6) becomes 234
            // wide (200 + 30 + 4) and 136 tall (100 + 30 + 6).
            int enlargedHeight = (layoutParams.height + (gluePadding * 2)) + Math.abs(s.getOffsetY());

            layoutParams.width = enlargedWidth;
            layoutParams.height = enlargedHeight;

            // Reposition view
            layoutParams.setMargins(
                    (layoutParams.leftMargin - gluePadding) - (s.getOffsetX() < 0 ? Math.abs(s.getOffsetX()) : 0),
                    (layoutParams.topMargin - gluePadding) - (s.getOffsetY() < 0 ? Math.abs(s.getOffsetY()) : 0),
                    (layoutParams.rightMargin - gluePadding) - (s.getOffsetX() > 0 ? Math.abs(s.getOffsetX()) : 0),
                    (layoutParams.bottomMargin - gluePadding) - (s.getOffsetY() > 0 ? Math.abs(s.getOffsetY()) : 0)
            );


            view.setLayoutParams(layoutParams);

            // Shadow will have GLUE_PADDING from each side
            // We move the actual business view according to shadow position
            Drawable[] array = new Drawable[]{background};
            LayerDrawable layerDrawable = new LayerDrawable(array);
            // The insets mirror the margin shifts. With the example above they are 15, 21, 19 and
            // 15 for left, top, right and bottom, leaving a 200x100 shape exactly where the widget
            // sits.
            layerDrawable.setLayerInset(0, gluePadding + (s.getOffsetX() < 0 ? Math.abs(s.getOffsetX()) : 0), gluePadding + (s.getOffsetY() < 0 ? Math.abs(s.getOffsetY()) : 0), gluePadding + (s.getOffsetX() > 0 ? Math.abs(s.getOffsetX()) : 0), gluePadding + (s.getOffsetY() > 0 ? Math.abs(s.getOffsetY()) : 0));

            ViewUtils2.setBackground(view, layerDrawable);
        }

        //</editor-fold>
    }

    /**
     * Writes the view's size and LTRB margins into lp, placing it inside a container whose size is
     * in layoutParams. Size comes from the style, falling back to the measured size. Position
     * starts at the style's x and y, then offsets apply, then alignment applies. Negative
     * positions are clamped to 0.
     */
    public static void positionView(View view, RelativeLayout.LayoutParams lp, RelativeLayout.LayoutParams layoutParams, @NotNull ElementStyle AT) {

        int newW = 0;
        int newH = 0;
        int vw;
        int vh;

        try {

            newW = (AT.getWidthSpec().equals("auto")) ? (int) (ActivityProvider.parseDimension("height", AT.getHeightSpec(), layoutParams.height) * AT.getAspectRatio()) : ActivityProvider.parseDimension("width", AT.getWidthSpec(), layoutParams.width);
            newH = (AT.getHeightSpec().equals("auto")) ? (int) (ActivityProvider.parseDimension("width", AT.getWidthSpec(), layoutParams.width) / AT.getAspectRatio()) : ActivityProvider.parseDimension("height", AT.getHeightSpec(), layoutParams.height);

            // measure(0, 0) passes UNSPECIFIED for both dimensions and yields the view's natural
            // size. If anything above throws, the current width and height are used instead, which
            // may be 0 before layout, and newW and newH stay 0.
            view.measure(0, 0);
            vw = view.getMeasuredWidth();
            vh = view.getMeasuredHeight();

        } catch (Exception e) {
            vw = view.getWidth();
            vh = view.getHeight();
        }

        // From here on, newW and vh hold the final width and height used by the alignment and
        // margin steps.
        if (newW > 0) {
            lp.width = newW;

        } else {
            lp.width = vw;
            newW = vw;
        }

        if (newH > 0) {
            lp.height = newH;
            vh = newH;

        } else {
            lp.height = vh;
        }

        int x = AT.getX();
        int y = AT.getY();

        // A bottom offset turns y into a distance from the container's bottom edge. When y is not
        // positive, the view's own height is used instead, so the view sits flush with the bottom
        // before the offset raises it.
        if (AT.getBottomOffset() >= 0) {
            if (y > 0) {
                y = layoutParams.height - y;
                y -= AT.getBottomOffset();

            } else {
                y = layoutParams.height - vh;
                y -= AT.getBottomOffset();
            }
        }

        // A top offset replaces y outright, overriding any bottom-offset result above.
        if (AT.getTopOffset() >= 0) {
            y = AT.getTopOffset();
        }

        if (AT.getLeftOffset() >= 0) {
            x = AT.getLeftOffset();
        }

        // For example, a 400 px container with x 50 and right offset 10 gives x = 360.
        if (AT.getRightOffset() >= 0) {
            x = layoutParams.width - x;
            x += AT.getRightOffset();
        }

        // if x and y relative take precedence
        if (AT.getRelativeVerticalAlign() != null && AT.getRelativeHorizontalAlign() != null && AT.getRelativeY() != null && AT.getRelativeX() != null) {
            x = 0;
            y = 0;
        }

        // Vertical alignment runs only when the view is shorter than the container. The relative
        // alignment, when set, wins over the plain one. An unrecognised value leaves y unchanged.
        if (vh < layoutParams.height) {

            String H_AXIS = AT.getRelativeVerticalAlign() != null ? AT.getRelativeVerticalAlign() : AT.getVerticalAlign();
            if (H_AXIS != null) {
                boolean overlay = false;

                switch (H_AXIS) {

                    case "top":
                        overlay = true;
                        y = 0;
                        break;

                    case "bottom":
                        overlay = true;
                        y = layoutParams.height - vh;
                        break;

                    case "middle":
                        overlay = true;
                        // For example, a 600 px container and a 100 px view give y = 300 - 50 =
                        // 250, before the relative or plain y is added.
                        y = layoutParams.height / 2 - vh / 2;
                        break;
                }

                if (overlay) {
                    String pos = AT.getRelativeY();
                    // With relative alignment, the relative y is parsed against the container
                    // height. Otherwise the style's plain y is added.
                    y = y + (AT.getRelativeVerticalAlign() != null ? ActivityProvider.parseDimension("y", pos, layoutParams.height) : AT.getY());
                }
            }
        }

        // For example, centring a 100 px view in a 400 px container gives x = 150. Like the
        // vertical case, this runs only when the view is narrower than the container.
        if (newW < layoutParams.width) {

            String V_AXIS = AT.getRelativeHorizontalAlign() != null ? AT.getRelativeHorizontalAlign() : AT.getHorizontalAlign();
            if (V_AXIS != null) {
                boolean overlay = false;

                switch (V_AXIS) {

                    case "left":
                        overlay = true;
                        x = 0;
                        break;

                    case "right":
                        overlay = true;
                        x = layoutParams.width - newW;
                        break;

                    case "center":
                        overlay = true;
                        x = layoutParams.width / 2 - newW / 2;
                        break;
                }

                if (overlay) {
                    String pos = AT.getRelativeX();
                    x = x + (AT.getRelativeHorizontalAlign() != null ? ActivityProvider.parseDimension("x", pos, layoutParams.width) : AT.getX());
                }
            }
        }

        x = Math.max(x, 0);
        y = Math.max(y, 0);

        // When the container is larger, the third value is the space left to the right and the
        // fourth is the space left below. For example, 400 - 100 - 150 = 150 to the right.
        // Otherwise the value is 0.
        int marginBottom = layoutParams.width > lp.width ? layoutParams.width - lp.width - Math.max(x, 0) : 0;
        int marginRight = layoutParams.height > lp.height ? layoutParams.height - lp.height - Math.max(y, 0) : 0;

        lp.setMargins(x, y, marginBottom, marginRight); // LTRB
    }

    /**
     * A "right" or "left" value sets that side's gravity plus text padding on that side. Any other
     * value centres the text. EditText gets horizontal gravity only. A null textAlign makes the
     * String switch throw NullPointerException.
     */
    public static void applyTextAlignment(TextView view, @NotNull ElementStyle AT) {


        if (view == null || AT == null) return;

        String textAlign = AT.getTextAlign();

        // Java picks the case by value, so placing default between the other cases does not change
        // which branch runs.
        switch (textAlign) {

            case "right":

                view.setGravity(view instanceof EditText ? Gravity.RIGHT : Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                view.setPadding(0, 0, ViewUtils2.scaleToPx(AT.getTextPadding()), 0);

                break;

            default:
                view.setGravity(view instanceof EditText ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER);
                break;

            case "left":
                view.setGravity(view instanceof EditText ? Gravity.LEFT : Gravity.CENTER_VERTICAL | Gravity.LEFT);
                view.setPadding(ViewUtils2.scaleToPx(AT.getTextPadding()), 0, 0, 0);
                break;

        }

    }

    /**
     * Applies an optional text shadow and gradient to the view's paint. While set, a gradient
     * shader takes the place of the text colour, and a null shader leaves the paint untouched.
     */
    public static void applyTextEffects(TextView view, RelativeLayout.LayoutParams lp, @NotNull ElementStyle AT) {

        if (AT.getTextShadow() != null) {

            ElementStyle.ShadowStyle style = AT.getTextShadow();
            view.getPaint().setShadowLayer(style.getRadius(), style.getOffsetX(), style.getOffsetY(), style.getColor());
        }

        if (AT.getTextGradient() != null) {

            Shader shader = createGradientShader(lp, AT, AT.getTextGradient());
            if (shader != null) {
                view.getPaint().setShader(shader);
            }

        }

    }

    /**
     * Builds the background from up to two layers and applies them after positioning the view. The
     * first is a fill, using a gradient shader in preference to a solid colour. The second is a
     * stroke, drawn when the border width is positive.
     */
    public static void applyBackground(View view, RelativeLayout.LayoutParams lp, @NotNull ElementStyle AT) {

        List<Drawable> drawables = new ArrayList<>();

        ShapeDrawable fillDrawable = new ShapeDrawable();
        ShapeDrawable strokeDrawable = new ShapeDrawable();

        ElementStyle.CornerStyle cornerStyle = AT.getCornerStyle();
        float[] corners;

        if (cornerStyle != null) {
            corners = AT.getCornerStyle().getRadii();

        } else {
            // A single corner radius is repeated into all eight slots that RoundRectShape expects.
            float values = AT.getCornerRadius() != 0 ? AT.getCornerRadius() : 0;
            corners = new float[]{values, values, values, values, values, values, values, values};
        }

        fillDrawable.setShape(new RoundRectShape(corners, null, null));

        if (AT.getBackgroundGradient() != null) {

            Shader shader = createGradientShader(lp, AT, AT.getBackgroundGradient());
            if (shader != null) {
                fillDrawable.getPaint().setShader(shader);
            }
            drawables.add(fillDrawable);

        } else if (AT.getColor() != null) {
            fillDrawable.getPaint().setColor(AT.getColor());
            // The plain background colour is set here but is replaced by the layered drawable
            // below, because this branch always adds a layer.
            view.setBackgroundColor(AT.getColor());
            drawables.add(fillDrawable);

        }

        int strokeWidth = AT.getBorderWidth();
        if (strokeWidth > 0) {

            try {

                strokeDrawable.setShape(new RoundRectShape(corners, null, corners));
                strokeDrawable.getPaint().setStyle(Paint.Style.STROKE);
                strokeDrawable.getPaint().setStrokeWidth(strokeWidth);

                // A border gradient wins over a border colour. If the shader cannot be built, the
                // stroke keeps the paint's default colour.
                if (AT.getBorderGradient() != null) {

                    Shader shader = createGradientShader(lp, AT, AT.getBorderGradient());

                    if (shader != null) {
                        strokeDrawable.getPaint().setShader(shader);
                    }

                } else if (AT.getBorderColor() != null)
                    strokeDrawable.getPaint().setColor(AT.getBorderColor());

                drawables.add(strokeDrawable);

            } catch (Exception e) {
                strokeDrawable.setShape(new RoundRectShape(corners, null, corners));
                strokeDrawable.getPaint().setStyle(Paint.Style.STROKE);
                strokeDrawable.getPaint().setColor(Color.WHITE);
                strokeDrawable.getPaint().setStrokeWidth(strokeWidth);
            }
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // positionView computes fresh params from the style and container, and these replace
        // whatever layout params the view had.
        positionView(view, layoutParams, lp, AT);
        view.setLayoutParams(layoutParams);

        // With neither a fill nor a stroke, the view's existing background is left as it was.
        if (drawables.size() > 0) {

            final Drawable[] array = drawables.toArray(new Drawable[drawables.size()]);
            final LayerDrawable layerDrawable = new LayerDrawable(array);
            // Each layer is inset by half the stroke width so the centred stroke stays inside the
            // view's bounds. For example, width 6 gives an inset of 3.
            final int padding = strokeWidth > 0 ? strokeWidth / 2 : 0;

            for (int i = 0; i < array.length; i++) {
                layerDrawable.setLayerInset(i, padding, padding, padding, padding);
            }

            ViewUtils2.setBackground(view, layerDrawable);
        }

    }

}
