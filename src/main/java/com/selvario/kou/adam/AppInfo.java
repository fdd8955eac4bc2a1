package com.selvario.kou.adam;

import android.content.Context;

/** The app's own name, as its manifest label gives it. */
public class AppInfo {

   /** String resource id of the app label. */
   static int getAppNameResId(Context context) {
      return context.getApplicationInfo().labelRes;
   }

   static String getAppName(Context context, int resId) {
      return context.getString(resId);
   }
}
