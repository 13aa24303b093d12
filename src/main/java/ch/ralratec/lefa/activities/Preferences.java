/*
 * Activity that only shows the prefs_fragment layout and has no logic of its own.
 */
package ch.ralratec.lefa.activities;

import android.app.Activity;
import android.os.Bundle;

import lefa.ralratec.R;

public class Preferences extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prefs_fragment);
    }
}
