// Stand-in for the support library's obfuscated AlertDialog class (android.support.v7.app.c):
// only its builder c.a, handing each call on to the framework's android.app.AlertDialog.Builder.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

   public static class a {
      private final AlertDialog.Builder builder;

      public a(Context context) {
         builder = new AlertDialog.Builder(context);
      }

      /** setTitle */
      public a a(int titleRes) {
         builder.setTitle(titleRes);
         return this;
      }

      /** setMessage */
      public a b(CharSequence message) {
         builder.setMessage(message);
         return this;
      }

      /** setView */
      public a a(View view) {
         builder.setView(view);
         return this;
      }

      /** OK button */
      public a a(DialogInterface.OnClickListener listener) {
         builder.setPositiveButton(android.R.string.ok, listener);
         return this;
      }

      /** Cancel button */
      public a b(DialogInterface.OnClickListener listener) {
         builder.setNegativeButton(android.R.string.cancel, listener);
         return this;
      }

      /** setOnCancelListener */
      public a a(DialogInterface.OnCancelListener listener) {
         builder.setOnCancelListener(listener);
         return this;
      }

      /** create */
      public AlertDialog a() {
         return builder.create();
      }
   }
}
