/*
 * Fragment that shows a full-screen dimmed overlay that absorbs touches, with a large
 * indeterminate spinner centered in it. The overlay is built once in onCreate, and onCreateView
 * returns that same view, so onCreate must run before onCreateView.
 */
package abbi.io.abbisdk;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import app.promo.UiDefaults;
import app.promo.ViewUtils2;

public class ProgressFragment extends Fragment {
	public RelativeLayout layout;
	public Context context;

	public final void buildOverlay()
	{
		Point pt = ViewUtils2.getUsableScreenSize();

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pt.x, pt.y);
		layout = new RelativeLayout(getActivity());
		layout.setLayoutParams(params);

		layout.setBackgroundColor(UiDefaults.overlayColor);
		RelativeLayout.LayoutParams layoutParams =
				new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(layoutParams);

		ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.VISIBLE);

		RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		layoutParams1.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(progressBar, layoutParams1);
		// Because the overlay is clickable, it consumes touches, so views underneath cannot be
		// tapped while it is shown.
		layout.setClickable(true);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the context saved in onAttach with the hosting activity before the overlay is
		// built, because the spinner is created with this context.
		context = getActivity();
		buildOverlay();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Returns the view built in onCreate instead of inflating one; the inflater and container
		// are not used.
		return layout;
	}
}
