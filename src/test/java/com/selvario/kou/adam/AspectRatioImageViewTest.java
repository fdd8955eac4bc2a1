/*
 * Checks how AspectRatioImageView measures a 200x100 image, a 2:1 ratio, against exact measure
 * specs. Each test calls measure, which builds a fresh view from an attribute set, puts it in a
 * 300x300 FrameLayout set as the activity's content, and reads back the measured size. The match
 * mode chooses which side of the given space the image fills. The tests expect a named relative
 * ancestor to shrink the space by the ratios first, and an id that matches no ancestor to leave
 * the space unchanged.
 */
package com.selvario.kou.adam;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

   private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

   /** A view showing a 200x100 image, measured in the given space; returns {width, height}. */
   private int[] measure(String match, String relativeView, int width, int height) {
      Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, match);
      if (relativeView != null) {
         // Both ratios are 0.5, so a found 300x300 ancestor leaves a 150x150 space.
         attrs.addAttribute(R.attr.relativeView, relativeView).addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.heightRatio, "0.5");
      }
      AttributeSet set = attrs.build();
      AspectRatioImageView view = new AspectRatioImageView(activity, set);
      view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
      FrameLayout frame = new FrameLayout(activity);
      // The capping test names this id as relativeView, so this frame is the ancestor it finds.
      frame.setId(android.R.id.widget_frame);
      frame.addView(view);
      // The 300x300 size given here is the ancestor size that the 0.5 ratios scale.
      activity.setContentView(frame, new ViewGroup.LayoutParams(300, 300));
      view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
      return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
   }

   @Test
   public void keepsTheImageRatioInEachMatchMode() {
      int[] width = measure("width", null, 300, 1000);
      assertEquals(300, width[0]);
      assertEquals(150, width[1]);
      assertEquals(200, measure("height", null, 1000, 100)[0]);
      // With both sides given as 400x400, the 2:1 image fits by width as 400x200.
      int[] both = measure("width|height", null, 400, 400);
      assertEquals(400, both[0]);
      assertEquals(200, both[1]);
   }

   @Test
   public void anAncestorCapsTheSpaceByItsRatios() {
      // The asked space is 400x400, but the frame's 300x300 times 0.5 gives 150x150, and the 2:1
      // image fits in that as 150x75.
      int[] capped = measure("width|height", "@android:id/widget_frame", 400, 400);
      assertEquals(150, capped[0]);
      assertEquals(75, capped[1]);
   }

   @Test
   public void anAncestorIdThatMatchesNothingLeavesTheSpaceAsItIs() {
      int[] size = measure("width|height", "@android:id/empty", 400, 400);
      assertEquals(400, size[0]);
      assertEquals(200, size[1]);
   }
}
