/*
 * Shows the screen titles from resources as a plain list and, on a tap, starts the activity whose
 * class name is at the same position in a second array.
 */
package com.norretia.Doja.Cat.Popular.Song;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the player screens by title and opens the one tapped.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The two arrays are matched by index, so both must list the screens in the same order.
        final String[] classes = getResources().getStringArray(R.array.main_screen_classes);
        String[] titles = getResources().getStringArray(R.array.main_screen_titles);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent().setClassName(this, classes[position])));
        setContentView(list);
    }
}
