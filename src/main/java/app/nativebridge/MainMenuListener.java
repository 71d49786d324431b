/*
 * Dispatches the main popup menu's item ids for MainActivity. Ids 1 to 3 route to fixed web pages,
 * 4 reloads the content, 5 posts DialogRunnable 2, and 6 shows an about dialog. Each of these ids
 * returns true; any other id returns false, so the menu treats it as not handled.
 */
package app.nativebridge;

import android.app.AlertDialog;
import android.view.MenuItem;
import android.widget.PopupMenu;

import app.update.DialogRunnable;

import com.calrinor.suite.MainActivity;

public final class MainMenuListener
implements PopupMenu.OnMenuItemClickListener {
    public final MainActivity activity;

    public MainMenuListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        String url = "";
        switch (menuItem.getItemId()) {
        case 1:
            url =
            "https://vendor.example/BuildYourBusiness/account.php?suite=1" ;
            activity.dispatchRoute(url);
            return true;
        case 2:
            url =
            "https://vendor.example/BuildYourBusiness/user-portal.php?suite=1" ;
            activity.dispatchRoute(url);
            return true;
        case 3:
            // The instructions page's lang parameter follows activity.arabic: ar when set, en
            // otherwise.
            url =
            "https://vendor.example/BuildYourBusiness/instructions.php?app=mrtech_suite&lang=" +
            (activity.arabic ?
            "ar" : "en") ;
            activity.dispatchRoute(url);
            return true;
        case 4:
            // Reload needs a WebView; without one the item is still reported as handled.
            if (activity.webView != null) {
                // Offline, the WebView is made the only child of contentFrame again before
                // reloading, so whatever view had replaced it is removed. Online, the reload goes
                // through confirmLeave with NavigationAction 3.
                if (activity.offline) {
                    activity.contentFrame.removeAllViews();
                    activity.contentFrame.addView(activity.webView);
                    activity.webView.reload();
                } else {
                    activity.confirmLeave(new NavigationAction(activity, 3));
                }
            }
            return true;
        case 5:
            activity.runOnUiThread(new DialogRunnable(activity, 2));
            return true;
        case 6:
            // Title, text and buttons switch to Arabic when activity.arabic is set. Close has no
            // listener, so it only dismisses the dialog, while Licenses uses DialogClickListener
            // kind 1.
            new AlertDialog.Builder(activity)
                .setTitle("Example Suite 1.4.17")
                .setMessage((activity.arabic ?
                "جميع تطبيقاتك في مساحة واحدة. الأصوات الاصطناعية الإنجليزية والعربية ونموذج تقييم النطق مدمجة على هذا الجهاز." :
                "All your applications in one workspace. English and Arabic synthetic voices and pronunciation models are included on this device.") +
                "\n\nwww.suite.example\ninfo@suite.example")
                .setPositiveButton(activity.arabic ?
                "إغلاق" : "Close", null)
                .setNeutralButton(activity.arabic ?
                "التراخيص" : "Licenses",
                new DialogClickListener(activity, 1))
                .show();
            return true;
        }
        return false;
    }
}
