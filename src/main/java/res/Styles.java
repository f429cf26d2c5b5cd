package res;

import abbi.io.abbisdk.R;

/**
 * The SDK's own style resources.
 */
public final class Styles {
    /**
     * Style resource ids. Use them where Android expects a theme or style id.
     */
    public static final int wrapperTheme = R.style.WMWrapperTheme;
    public static final int popupMenuTheme = R.style.WMPopupMenuTheme;
}
