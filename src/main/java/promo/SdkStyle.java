package promo;

import abbi.io.abbisdk.R;

/**
 * Theme of the SDK's dialogs.
 */
public final class SdkStyle {
    /**
     * A style resource id. Pass it where Android expects a theme id.
     */
    public static final int DIALOG_THEME = R.style.WMDialogTheme;
}
