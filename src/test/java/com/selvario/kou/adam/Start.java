/*
 * Each run launches HomeActivity through the package's launch intent, may switch to another screen
 * picked by its title, then lets pending work finish before drawing the window into a PNG and
 * listing its texts.
 */
package com.selvario.kou.adam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host here (see README): opens the launcher activity, or
 * with -Dopen=TITLE the screen of that title from it, writes a screenshot to target/start.png (or
 * -Dpng=PATH) and prints the texts the screen shows. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

   @Test
   public void start() throws Exception {
      AppHost host = new AppHost();
      Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.selvario.kou.adam");
      Activity shown = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
      String open = System.getProperty("open");
      if (open != null && !open.isEmpty()) {
         // The home screen's first view in its content area is the list of screen titles, whose
         // positions match HomeActivity.SCREENS.
         ListView list = (ListView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
         for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // There is no break, so if two titles are equal the last one opens; a title not in the
            // list keeps the home screen.
            if (open.equals(list.getAdapter().getItem(i))) {
               shown = host.openFromHome(HomeActivity.SCREENS[i].asSubclass(Activity.class));
            }
         }
      }
      host.drain();
      View root = shown.getWindow().getDecorView();
      // Sized to the decor view so the whole window, not only the content area, is drawn.
      Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      String png = System.getProperty("png", "target/start.png");
      try (FileOutputStream out = new FileOutputStream(png)) {
         bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("Screen: " + shown.getClass().getSimpleName() + " \"" + shown.getTitle() + "\", screenshot " + png);
      printTexts(root);
   }

   /**
    * Walks the view tree depth first and prints each shown TextView that holds text, in layout
    * order.
    */
   private static void printTexts(View view) {
      if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
         System.out.println("  " + ((TextView) view).getText());
      }
      if (view instanceof ViewGroup) {
         for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            printTexts(((ViewGroup) view).getChildAt(i));
         }
      }
   }
}
