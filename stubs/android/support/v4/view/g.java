// Stand-in for the support library's obfuscated MenuItemCompat (android.support.v4.view.g):
// the two action-view calls, handed on to the framework's MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

   /** expandActionView */
   public static boolean b(MenuItem item) {
      return item.expandActionView();
   }

   /** collapseActionView */
   public static boolean a(MenuItem item) {
      return item.collapseActionView();
   }
}
