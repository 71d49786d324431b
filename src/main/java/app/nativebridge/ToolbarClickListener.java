/*
 * Handles toolbar clicks by action code: back, launcher route, overflow menu, reload, or loading
 * the launcher for the app named in the launching intent.
 */
package app.nativebridge;

import android.net.Uri;
import android.view.View;
import android.widget.PopupMenu;

import com.calrinor.suite.MainActivity;

import app.links.AppLinkUtils;

public final class ToolbarClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int action;

    public ToolbarClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0 -> activity.onBackPressed();
            case 1 -> activity.dispatchRoute(activity.launcherUrl);
            case 2 -> {
                // Menu item ids run from 1 to 6 in display order, and MainMenuListener decides
                // what each id does.
                var popup = new PopupMenu(activity, view);
                popup.getMenu().add(0, 1, 0, activity.arabic ? "حسابي" : "My account");
                popup.getMenu().add(0, 2, 1, activity.arabic ? "مشاريعي" : "My projects");
                popup.getMenu().add(0, 3, 2, activity.arabic ? "المساعدة والتعليمات" : "Help and instructions");
                popup.getMenu().add(0, 4, 3, activity.arabic ? "تحديث" : "Refresh");
                popup.getMenu().add(0, 5, 4, activity.arabic ? "تراخيص النطق" : "Speech licenses");
                popup.getMenu().add(0, 6, 5, activity.arabic ? "عن Nova Workspace" : "About Nova Workspace");
                popup.setOnMenuItemClickListener(new MainMenuListener(activity));
                popup.show();
            }
            case 3 -> {
                // The WebView is put back as the only child of contentFrame before reloading.
                activity.contentFrame.removeAllViews(); activity.contentFrame.addView(activity.webView);
                activity.webView.reload();
            }
            default -> {
                String launch = activity.launcherUrl;
                activity.contentFrame.removeAllViews();
                activity.contentFrame.addView(activity.webView);
                // When the intent names an app, its id is URI-encoded into open_app, so
                // "pdf_converter" gives launcherUrl?open_app=pdf_converter; otherwise the plain
                // launcher URL loads.
                String appId = AppLinkUtils.appIdFromIntent(activity.getIntent());
                activity.webView.loadUrl(appId == null ? launch : launch + "?open_app=" + Uri.encode(appId));
            }
        }
    }
}
