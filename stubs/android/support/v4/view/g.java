// Stand-in for the support library's MenuItemCompat (ProGuard-renamed to g): shows and hides a menu item's progress action view.
package android.support.v4.view;

import android.view.MenuItem;

public class g {

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
