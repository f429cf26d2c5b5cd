/*
 * List adapter that builds each row from a (kind, text) pair: "Button" gives a right-aligned
 * tappable button row, "Title" a grey header row, and any other kind a filter row with an icon, a
 * title and a non-interactive checkbox that is checked when the title's name is in selectedNames.
 * The constructor asks ImageCache for five type icons, each delivered through a WeakHolder into a
 * BitmapHolder that getView later reads. Rows are rebuilt on every getView call rather than
 * recycled. selectedButton and filterImage point at the most recently built button row and filter
 * row, and refreshButtonColors recolours that button after selectedNames changes.
 */
package app.promo;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import abbi.io.abbisdk.SdkLog;
import androidx.appcompat.widget.AppCompatCheckBox;

import java.util.ArrayList;

public class FilterListAdapter extends BaseAdapter {
    public Context context;
    /**
     * Each pair holds a row kind or icon key in first and the row text in second; getView
     * dispatches on first.
     */
    public ArrayList<Pair<String, String>> items;
    /**
     * The reference is stored, not copied, so changes made by the caller show on the next getView
     * or refreshButtonColors call. Entries are the name part of filter titles.
     */
    public ArrayList<String> selectedNames;

    /**
     * Also assigns selectedButton, so the field points at the button row built last. The text is
     * grey only when nothing is selected; otherwise the default button colour stays until
     * refreshButtonColors sets black.
     */
    public final RelativeLayout createButtonRow(String title) {
        int padding = ViewUtils2.scaleToPx(15);
        RelativeLayout relativeLayout = new RelativeLayout(context);

        LinearLayout linearLayout = new LinearLayout(context);
        ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(lparams);
        linearLayout.setBackgroundColor(Color.WHITE);
        linearLayout.setGravity(Gravity.RIGHT);
        selectedButton = new Button(context);
        selectedButton.setText(title);
        selectedButton.setTextSize(14f);
        selectedButton.setBackgroundColor(Color.TRANSPARENT);
        selectedButton.setPadding(padding, padding,padding,padding);
        selectedButton.setGravity(Gravity.RIGHT);
        if(selectedNames.isEmpty())
            selectedButton.setTextColor(Color.GRAY);
        LinearLayout.LayoutParams bparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        selectedButton.setLayoutParams(bparams);
        selectedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the tap with null parent and view, position 0 and id 0, so the listener
                // cannot tell rows apart from these arguments.
                if(itemClickListener!=null)
                    itemClickListener.onItemClick(null,null,0,0);
                SdkLog.debug("");
            }
        });
        linearLayout.addView(selectedButton);

        relativeLayout.addView(linearLayout);
        return relativeLayout;
    }

    /**
     * Call after changing selectedNames to recolour the current button row; does nothing before a
     * button row exists.
     */
    public void refreshButtonColors(){
        if(selectedButton != null) {
            if (selectedNames.isEmpty())
                selectedButton.setTextColor(Color.GRAY);
            else selectedButton.setTextColor(Color.BLACK);
        }
    }

    public AdapterView.OnItemClickListener itemClickListener;
    public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener){
        this.itemClickListener = itemClickListener;
    }

    public Button selectedButton;


    /**
     * Non-interactive header row: grey text on white with the same padding as the button row.
     */
    public final RelativeLayout createTextRow(String title) {
        int padding = ViewUtils2.scaleToPx(15);
        RelativeLayout relativeLayout = new RelativeLayout(context);

        TextView textView = new TextView(context);
        textView.setText(title);
        textView.setTextColor(Color.GRAY);
        textView.setTextSize(16f);
        textView.setBackgroundColor(Color.WHITE);
        textView.setPadding(padding, padding,padding,padding);

        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(lparams);

        relativeLayout.addView(textView);
        return relativeLayout;
    }

    /**
     * Overwritten by each createFilterRow call; getView sets its drawable straight after, before
     * another row is built.
     */
    public ImageView filterImage;

    public final RelativeLayout createFilterRow(String title) {
        int padding = ViewUtils2.scaleToPx(5);
        RelativeLayout relativeLayout = new RelativeLayout(context);
        // Blocking descendant focus, together with the non-focusable, non-clickable title and
        // checkbox, leaves clicks anywhere on the row to the list.
        relativeLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        relativeLayout.setPadding(7,padding,7,padding);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout icon = new LinearLayout(context);
        LinearLayout.LayoutParams iparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int innerPadding = ViewUtils2.scaleToPx(15);
        icon.setPadding(innerPadding,innerPadding,innerPadding,innerPadding);
        iparams.gravity = Gravity.CENTER;
        icon.setLayoutParams(iparams);

        filterImage = new ImageView(context);
        filterImage.setId(ViewIds.imageId);
        icon.addView(filterImage);

        LinearLayout textContainer = new LinearLayout(context);
        ViewGroup.LayoutParams tlparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        textContainer.setPadding(padding,0,padding,0);
        textContainer.setLayoutParams(tlparams);

        TextView t = new TextView(context);
        t.setFocusable(false);
        t.setFocusableInTouchMode(false);
        t.setClickable(false);
        t.setId(ViewIds.titleId);
        t.setText(title);
        // Layout direction is forced left-to-right here and on the row; a failure is logged and
        // the row is still built.
        try {
            androidx.core.view.ViewCompat.setLayoutDirection(t, 0);
        }catch (Throwable th){
            SdkLog.error(th.getMessage());
        }
        t.setTextColor(Color.parseColor(UiDefaults.darkTextColor));
        t.setTextSize(20f);

        RelativeLayout.LayoutParams tpr = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        t.setLayoutParams(tpr);
        textContainer.addView(t);

        linearLayout.addView(icon);
        linearLayout.addView(textContainer);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);

        RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        try {
            relativeLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }catch (Throwable th){
            SdkLog.error(th.getMessage());
        }
        relativeLayout.setTextDirection(View.TEXT_DIRECTION_LTR);
        // The checkbox is added later, but RelativeLayout resolves LEFT_OF by id when laying out,
        // so the text stays left of it.
        lparams.addRule(RelativeLayout.LEFT_OF, ViewIds.checkBoxId);
        lparams.addRule(RelativeLayout.ALIGN_PARENT_START,RelativeLayout.TRUE);
        linearLayout.setLayoutParams(lparams);
        // Margins go onto the same params object already attached, so they still take effect.
        lparams.setMargins(0,0, padding,0);
        relativeLayout.addView(linearLayout);

        AppCompatCheckBox checkBox = new AppCompatCheckBox(context);
        checkBox.setGravity(Gravity.CENTER);
        checkBox.setId(ViewIds.checkBoxId);
        checkBox.setPadding(padding,padding,padding*2,padding);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        checkBox.setLayoutParams(params);
        // The checkbox takes no focus or clicks and only mirrors selectedNames; a change in
        // selection shows only when the row is rebuilt.
        checkBox.setFocusable(false);
        checkBox.setFocusableInTouchMode(false);
        // Titles need a space before "(" and at least one character before that: "Survey (4)" has
        // "(" at index 7 and checks "Survey"; a title without "(" makes the substring call throw,
        // which getView's catch handles.
        checkBox.setClickable(false);
        // the stored name is the title without its trailing " (...)" part
        if(selectedNames.contains(title.substring(0, title.indexOf("(")-1)))
            checkBox.setChecked(true);
        // The first matching state set wins: unchecked boxes take disabledColor, checked boxes
        // take buttonColor.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked}
                },
                new int[]{
                        Color.parseColor(UiDefaults.disabledColor),
                        Color.parseColor(UiDefaults.buttonColor)
                }
        );
        androidx.core.widget.CompoundButtonCompat.setButtonTintList(checkBox,colorStateList);

        relativeLayout.addView(checkBox);
        relativeLayout.setBackgroundColor(Color.WHITE);

        return relativeLayout;
    }

    /**
     * Starts five icon loads; a row built before its bitmap arrives keeps whatever bitmap the
     * holder had at build time, since getView reads it once per row.
     */
    public FilterListAdapter(Context context, ArrayList<Pair<String, String>> items, ArrayList<String> selectedNames) {
        super();
        this.context = context;
        this.items = items;
        this.selectedNames = selectedNames;

        walkThruImage=new BitmapHolder();
        swtImage=new BitmapHolder();
        shoutOutImage=new BitmapHolder();
        launcherImage=new BitmapHolder();
        surveyImage=new BitmapHolder();

        // Each anonymous listener is passed to loadImage before the variable is reused, so
        // reassigning it does not affect earlier requests. When get() returns null the bitmap is
        // dropped.
        WeakHolder<BitmapHolder> listener = new WeakHolder<BitmapHolder>(walkThruImage){
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                BitmapHolder holder = get();
                if(holder != null)
                    holder.setBitmap(bitmap);
            }
        };
        ImageCache.getInstance().loadImage(SdkIcons.WALKTHROUGH_TYPE_ICON, listener);

        listener = new WeakHolder<BitmapHolder>(swtImage){
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                BitmapHolder holder = get();
                if(holder != null)
                    holder.setBitmap(bitmap);
            }
        };
        ImageCache.getInstance().loadImage(SdkIcons.SWT_TYPE_ICON, listener);

        listener = new WeakHolder<BitmapHolder>(shoutOutImage){
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                BitmapHolder holder = get();
                if(holder != null)
                    holder.setBitmap(bitmap);
            }
        };
        ImageCache.getInstance().loadImage(SdkIcons.SHOUTOUT_TYPE_ICON, listener);

        listener = new WeakHolder<BitmapHolder>(launcherImage){
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                BitmapHolder holder = get();
                if(holder != null)
                    holder.setBitmap(bitmap);
            }
        };
        ImageCache.getInstance().loadImage(SdkIcons.LAUNCHER_TYPE_ICON, listener);

        listener = new WeakHolder<BitmapHolder>(surveyImage){
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                BitmapHolder holder = get();
                if(holder != null)
                    holder.setBitmap(bitmap);
            }
        };
        ImageCache.getInstance().loadImage(SdkIcons.SURVEY_TYPE_ICON, listener);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Builds a fresh row on each call. Examples: ("Title", "Filters") gives a header; ("Button",
     * "Show") a button row; ("Survey", "Survey (2)") a filter row with the survey icon;
     * ("#FF123456", "Blue (1)") a filter row with a rectangle in that colour.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        try{
            Pair<String, String> item = items.get(position);
            switch (item.first){
                case "Button":
                    view = createButtonRow(item.second);
                    break;
                case "Title":
                    view = createTextRow(item.second);
                    break;
                default:
                    view = createFilterRow(item.second);
                    if(filterImage != null)
                        switch (item.first){
                            // These two keys get the oval from createSquareDrawable.
                            case "#FF00EB97":
                            case "#FFFF6060":
                                filterImage.setImageDrawable(createSquareDrawable(item.first));
                                break;
                            case "WalkThru":
                                filterImage.setImageDrawable(new BitmapDrawable(context.getResources(),walkThruImage.getBitmap()));
                                break;
                            case "SWT":
                                filterImage.setImageDrawable(new BitmapDrawable(context.getResources(),swtImage.getBitmap()));
                                break;
                            case "ShoutOut":
                                filterImage.setImageDrawable(new BitmapDrawable(context.getResources(),shoutOutImage.getBitmap()));
                                break;
                            case "Launcher":
                                filterImage.setImageDrawable(new BitmapDrawable(context.getResources(),launcherImage.getBitmap()));
                                break;
                            case "Survey":
                                filterImage.setImageDrawable(new BitmapDrawable(context.getResources(),surveyImage.getBitmap()));
                                break;
                            // Any other key must parse as a colour; otherwise parseColor throws
                            // after view already holds the new row, so that row is returned
                            // without an icon.
                            default:
                                filterImage.setImageDrawable(createCircleDrawable(item.first));
                                break;
                        }
                    break;
            }
        }
        catch (Exception e){
            // When the failure happens before view is reassigned, convertView, possibly null, is
            // returned.
            SdkLog.error("Failed to create filter " + e.getMessage());
        }
        return view;
    }

    /**
     * Filled by the constructor's image loads, possibly after rows are built; read by getView for
     * the icon keys.
     */
    public BitmapHolder walkThruImage, shoutOutImage, launcherImage, surveyImage, swtImage;

    /**
     * Draws a RECTANGLE, not a circle, sized scaleToPx(23) on each side and filled with the parsed
     * colour.
     */
    public final GradientDrawable createCircleDrawable(String color){
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        int size = ViewUtils2.scaleToPx(23);
        gradientDrawable.setSize(size, size);
        gradientDrawable.setColor(Color.parseColor(color));
        return gradientDrawable;
    }

    /**
     * Draws an OVAL of the same size; the two helpers differ only in shape.
     */
    public final GradientDrawable createSquareDrawable(String color){
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        int size = ViewUtils2.scaleToPx(23);
        gradientDrawable.setSize(size, size);
        gradientDrawable.setColor(Color.parseColor(color));
        return gradientDrawable;
    }

}
