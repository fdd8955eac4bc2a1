/*
 * Checks that the launcher intent opens HomeActivity, that its list has one row per screen with
 * that screen's title, and that clicking a row starts that screen.
 */
package com.selvario.kou.adam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

   @Test
   public void launcherIntentShowsEveryScreenAndOpensTheChosenOne() {
      Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.selvario.kou.adam");
      assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
      HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
      // The list is the first child of the content view.
      ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
      assertEquals(HomeActivity.SCREENS.length, list.getAdapter().getCount());
      for (int i = 0; i < HomeActivity.SCREENS.length; i++) {
         assertEquals(home.getString(HomeActivity.TITLES[i]), list.getAdapter().getItem(i));
         // getNextStartedActivity takes each start off the queue, so each pass sees the activity
         // its own click started.
         list.performItemClick(list, i, i);
         assertEquals(HomeActivity.SCREENS[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
      }
   }
}
