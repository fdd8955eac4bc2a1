package com.selvario.kou.adam;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: a plain Activity with the framework action bar, which carries the
 * screen title and, when a parent screen is reachable, the up button to it.
 */
public abstract class AndromoActivity extends Activity {

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      NetworkState.init(this);
      if (isToolbarEnabled()) {
         ActionBar actionBar = getActionBar();
         if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
         }
      }
      setContentView();
   }

   /** Sets the screen's layout; called from onCreate. */
   protected abstract void setContentView();

   protected void setToolbarTitle(int resId) {
      setTitle(resId);
   }

   /** End of the screens' onCreateOptionsMenu(Menu): the base adds nothing, the menu is shown. */
   protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateBaseMenu) {
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      if (item.getItemId() == android.R.id.home && isParentReachable()) {
         Intent intent = new Intent().setClassName(this, findParentClassName(this));
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         startActivity(intent);
         finish();
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   public void onDelayedAdLoad() {
   }

   @Override
   public Object onRetainNonConfigurationInstance() {
      return onRetainCustomNonConfigurationInstance();
   }

   public Object onRetainCustomNonConfigurationInstance() {
      return null;
   }

   protected abstract boolean isDetailActivity();

   /** Class names of the screens up-navigation may lead to, first reachable one wins. */
   public abstract String[] getParentClassNamesArray();

   protected abstract boolean isParentReachable();

   protected abstract boolean isToolbarEnabled();

   protected abstract void onToolbarSwatchReady(int color, int textColor);

   protected abstract boolean getHandleCustomWindowColor();

   protected abstract String getActivityTitleForAnalytics();

   protected abstract String getActivityTypeForAnalytics();

   /** First parent class name that is an activity of this app, or null. */
   private static String findParentClassName(AndromoActivity activity) {
      for (String name : activity.getParentClassNamesArray()) {
         try {
            activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
            return name;
         } catch (PackageManager.NameNotFoundException e) {
            // not an activity of this app: try the next one
         }
      }
      return null;
   }

   public static class ParentChecker {

      /** Whether up-navigation from ctx has a parent screen to go to. */
      boolean isReachable(Context ctx, String style) {
         return findParentClassName((AndromoActivity) ctx) != null;
      }
   }
}
