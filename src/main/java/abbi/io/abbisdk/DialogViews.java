/*
 * Builds the SDK's dialog pieces: themed text fields, a login dialog builder that stacks a bold
 * title over two caller-supplied fields, and a progress dialog builder that puts an icon above a
 * text-and-spinner row. Each method takes its Context from the activity that ActivityTracker
 * reports as current. The two dialog methods return an unshown AlertDialog.Builder, so the caller
 * calls show() and reads the views it passed in through its own references.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import app.promo.SdkIcons;
import app.promo.UiDefaults;
import app.promo.ViewUtils;
import app.promo.ViewUtils2;

public class DialogViews {

    //region // -------- Interfaces --------

    public interface DialogCallback {
        void onSubmit(String user, String pwd);
        void onDismiss();
    }

    //endregion

    //region // -------- Methods --------

    public static EditText createEditText(String title, String sHint, int inputType) {
        // Returns null when ActivityTracker has no current activity, so callers must check the
        // result before adding it to a layout; otherwise the field is built on a themed wrapper of
        // that activity.
        EditText editText = null;
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if (activity != null) {
            editText = new AppCompatEditText(ViewUtils.wrapWithTheme(activity));
            editText.setInputType(inputType);
            editText.setTextColor(Color.BLACK);
            editText.setHintTextColor(Color.GRAY);

            // Hint and text are set inside a try, so a failure here is only logged and the field
            // is still returned; a null or empty title leaves the field blank so the hint shows.
            try {
                editText.setHint(sHint);

                if (!TextUtils.isEmpty(title))
                    editText.setText(title);
            }
            catch (Exception e) {
                Logger.error(e.toString());
            }

            // mutate() gives this field its own copy of the background drawable, so tinting it
            // leaves other views that share the drawable state unchanged; Color.parseColor throws
            // if the UiDefaults string is not a valid color.
            editText.getBackground().mutate().setColorFilter(Color.parseColor(UiDefaults.borderColor), PorterDuff.Mode.SRC_ATOP);
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Tints the background with the primary color while the field has focus and
                    // returns it to the border color set above when focus leaves.
                    if (hasFocus)
                        v.getBackground().mutate().setColorFilter(Color.parseColor(UiDefaults.primaryColor), PorterDuff.Mode.SRC_ATOP);
                    else
                        v.getBackground().mutate().setColorFilter(Color.parseColor(UiDefaults.borderColor), PorterDuff.Mode.SRC_ATOP);
                }
            });
            ViewUtils2.setCursorColor(editText, Color.GRAY);
        }
        return editText;
    }

    /**
     * The two EditText views are added without being detached first, so they must not already have
     * a parent or addView throws; fields fresh from createEditText meet this.
     */
    public static androidx.appcompat.app.AlertDialog.Builder createLoginDialog(EditText user, EditText pwd, String title) {
        int spacing = 20;
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();

        LinearLayout layout = new LinearLayout(activity);
        layout.setPadding(ViewUtils2.scaleToPx(24), 0, ViewUtils2.scaleToPx(spacing), ViewUtils2.scaleToPx(8));

        layout.setOrientation(LinearLayout.VERTICAL);

        final TextView viewText = new TextView(activity);
        viewText.setTextSize(20);
        viewText.setTypeface(null, Typeface.BOLD);
        viewText.setLineSpacing(1, 1);

        viewText.setText(title);
        viewText.setTextColor(Color.BLACK);

        LinearLayout textLayout = new LinearLayout(activity);
        textLayout.setPadding(ViewUtils2.scaleToPx(1), 0, 0, 60);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.addView(viewText);
        layout.addView(textLayout);

        // The user field gets its own wrapper only for the bottom padding that separates it from
        // the password field added after it.
        LinearLayout usernameLayout = new LinearLayout(activity);
        usernameLayout.setPadding(0, 0, 0, ViewUtils2.scaleToPx(8));
        usernameLayout.setOrientation(LinearLayout.VERTICAL);
        usernameLayout.addView(user);
        layout.addView(usernameLayout);

        layout.addView(pwd);
        ViewUtils2.setCursorColor(pwd, Color.GRAY);


        // UiDefaults.fallbackColor is passed as the builder's theme resource argument.
        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity, UiDefaults.fallbackColor);

        dialogBuilder.setView(layout);
        // Both handlers are empty, so a click only causes AlertDialog's standard dismissal, and
        // the caller reads the credentials through its own references to user and pwd.
        dialogBuilder.setPositiveButton("LOGIN", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });

        return dialogBuilder;
    }

    /**
     * textView must not be null, since it is dereferenced for its context and styling; progressBar
     * may be null, in which case the row holds only the text.
     */
    public static androidx.appcompat.app.AlertDialog.Builder createProgressDialog(TextView textView, ProgressBar progressBar) {
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        // When ActivityTracker returns null, the text view's own context is used instead, so this
        // method still works without a current activity.
        Context context = (activity != null) ? activity : textView.getContext();

        LinearLayout parent = new LinearLayout(context);
        ViewGroup.LayoutParams parentParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(parentParams);
        layoutParams.gravity = Gravity.CENTER;
        parent.setLayoutParams(layoutParams);
        parent.setPadding(100, 100, 100, 100);
        parent.setOrientation(LinearLayout.VERTICAL);

        final LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        iconParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        final ImageView iconView = new ImageView(context);
        iconView.setLayoutParams(iconParams);
        ViewUtils.loadImageIntoView(0, SdkIcons.dialogIcon, iconView);

        LinearLayout.LayoutParams child2Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        child2Params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        child2Params.topMargin = 70;

        LinearLayout child2 = new LinearLayout(context);
        child2.setOrientation(LinearLayout.HORIZONTAL);
        child2.setLayoutParams(child2Params);

        textView.setTextSize(18);
        textView.setLineSpacing(1, 1);
        textView.setTextColor(Color.BLACK);

        // A view can have only one parent, so both views are detached from any earlier container
        // first; this lets a caller pass the same TextView and ProgressBar to later calls.
        if (textView.getParent() != null) ((ViewGroup)textView.getParent()).removeView(textView);
        if (progressBar != null && progressBar.getParent() != null) ((ViewGroup)progressBar.getParent()).removeView(progressBar);

        child2.addView(textView);
        if (progressBar != null) child2.addView(progressBar);

        parent.addView(iconView);
        parent.addView(child2);

        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(context, UiDefaults.fallbackColor);
        dialogBuilder.setView(parent);
        return dialogBuilder;
    }

    //endregion

}
