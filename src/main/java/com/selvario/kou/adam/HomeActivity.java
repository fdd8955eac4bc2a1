/*
 * Shows a plain list of the audio screens, built in code from two parallel static arrays, and
 * starts the screen whose row is tapped.
 */
package com.selvario.kou.adam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the audio screens by their titles and opens the chosen one. It is the
 * parent screen named in R.array.activity_000_classes.
 */
public class HomeActivity extends Activity implements AdapterView.OnItemClickListener {

   /**
    * The tapped row's position indexes this array, so entry i must be the screen titled by
    * TITLES[i].
    */
   static final Class<?>[] SCREENS = {
      Audio567231.class,
      Audio567232.class,
      Audio567234.class,
      Audio567235.class,
      Audio567236.class,
      Audio567237.class,
      Audio567246.class,
      Audio567248.class,
      Audio567249.class,
      Audio567250.class,
      Audio567253.class,
   };
   /**
    * String resources for the rows, one per screen. It needs at least as many entries as SCREENS,
    * or getString in onCreate fails on a missing index.
    */
   static final int[] TITLES = {
      R.string.Audio567231_activity_title,
      R.string.Audio567232_activity_title,
      R.string.Audio567234_activity_title,
      R.string.Audio567235_activity_title,
      R.string.Audio567236_activity_title,
      R.string.Audio567237_activity_title,
      R.string.Audio567246_activity_title,
      R.string.Audio567248_activity_title,
      R.string.Audio567249_activity_title,
      R.string.Audio567250_activity_title,
      R.string.Audio567253_activity_title,
   };

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      String[] titles = new String[SCREENS.length];
      for (int i = 0; i < SCREENS.length; i++) {
         // Titles are resolved once here, so the list shows the strings for the locale current at
         // creation.
         titles[i] = getString(TITLES[i]);
      }
      ListView list = new ListView(this);
      list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
      list.setOnItemClickListener(this);
      setContentView(list);
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // The row position equals the array index because ArrayAdapter shows the titles in array
      // order.
      startActivity(new Intent(this, SCREENS[position]));
   }
}
