package com.selvario.kou.adam;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Colours and styles read from the current theme, used to tint the music controls. */
public class ThemeUtils {

   /** Colour held by a theme attribute, 0 when the theme does not set it. */
   static int getAttrColor(Context context, int attr) {
      // Filled by resolveAttribute; with references followed, a reference to a colour resource
      // lands here as that resource's id.
      TypedValue value = new TypedValue();
      // False when neither the theme nor its parents set the attribute.
      if (!context.getTheme().resolveAttribute(attr, value, true)) {
         return 0;
      }
      // Literal colours (#RGB up to #AARRGGBB) hold the ARGB value itself in data.
      if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
         return value.data;
      }
      // Otherwise a colour resource; it is read with the theme so theme attributes inside it
      // resolve.
      return context.getResources().getColor(value.resourceId, context.getTheme());
   }

   /** Resource id (e.g. a style) held by a theme attribute, 0 when the theme does not set it. */
   static int getAttrResourceId(Context context, int attr) {
      TypedValue value = new TypedValue();
      // References are not followed here, so data is the style's own id rather than something
      // inside it.
      if (!context.getTheme().resolveAttribute(attr, value, false) || value.type != TypedValue.TYPE_REFERENCE) {
         return 0;
      }
      return value.data;
   }

   /** The context's theme with the style applied over it. */
   static Resources.Theme getThemeStyle(Context context, int styleRes) {
      // A fresh theme, so applying the style leaves the context's own theme unchanged.
      Resources.Theme theme = context.getResources().newTheme();
      theme.setTo(context.getTheme());
      // force=true lets the style's values override ones the copied theme already sets.
      theme.applyStyle(styleRes, true);
      return theme;
   }

   /** Primary text colour of the theme. */
   static int getTextColor(Resources.Theme theme) {
      TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
      try {
         return a.getColor(0, Color.WHITE);
      } finally {
         a.recycle();
      }
   }

   /**
    * color dimmed to the opacity of the theme's secondary text colour, for "off" icons; color
    * itself when the theme has no secondary text colour.
    */
   static int getSecondaryColor(Resources.Theme theme, int color) {
      TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
      try {
         if (!a.hasValue(0)) {
            return color;
         }
         // Multiplies the two opacities, e.g. 255 and 138 give 138, and 128 and 138 give 69; the
         // result stays within 0..255.
         int alpha = Color.alpha(color) * Color.alpha(a.getColor(0, color)) / 255;
         // New alpha in the top byte, the colour's RGB kept.
         return (alpha << 24) | (color & 0x00FFFFFF);
      } finally {
         a.recycle();
      }
   }
}
