package app.nativebridge;

import android.view.View;
import android.view.WindowInsets;

/**
 * Pads the root by the system bars and the keyboard, so the toolbar and the page stay visible.
 */
public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        return insets;
    }
}
