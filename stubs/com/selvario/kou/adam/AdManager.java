// Stand-in for the ad service: it is not rebuilt, so nothing is loaded and nothing is shown.
package com.selvario.kou.adam;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {

   /** Would fill adLayout with a content ad; the layout stays empty. */
   static void loadContentAd(Activity activity, LinearLayout adLayout) {
   }

   /** Would resume the ad session. */
   static void resume() {
   }
}
