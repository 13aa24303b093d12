/*
 * Reads every Log row through GetData, turns each into a map of three display strings and binds
 * the maps to a list through a SimpleAdapter. The clear button deletes the rows through GetData
 * and then rebuilds the list, so the screen shows the emptied table at once.
 */
package ch.ralratec.lefa.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import ch.ralratec.lefa.classes.LogClass;
import ch.ralratec.lefa.data.GetData;

import java.util.ArrayList;
import java.util.HashMap;

import lefa.ralratec.R;

/**
 * Lists the rows of the local Log table and clears it on request.
 */
public class LogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.log_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // used to close activity, when Home button is pressed
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Re-reading after the clear keeps the list in step with the table; without showLogs the
        // old adapter would still show the removed rows.
        findViewById(R.id.clear_log_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GetData.clearLog(LogActivity.this);
                showLogs();
            }
        });

        // Fills the list once when the screen opens; later refreshes only happen after a clear.
        showLogs();
    }

    private void showLogs() {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (LogClass log : GetData.getLogs(this)) {
            // Each key must match an entry of the from array below: SimpleAdapter copies the value
            // of from[i] into the view to[i], so "Level" lands in log_level.
            HashMap<String, String> row = new HashMap<>();
            row.put("Created", log.getDateTimeAsString());
            row.put("Level", levelText(log.getLevel()));
            row.put("Description", log.getDescription());
            rows.add(row);
        }
        ListView list = findViewById(R.id.log_list);
        // A new adapter is set on every call, so the rows replace the earlier ones rather than
        // being added to them.
        list.setAdapter(new SimpleAdapter(this, rows, R.layout.log_line,
                new String[]{"Created", "Level", "Description"},
                new int[]{R.id.log_created, R.id.log_level, R.id.log_description}));
    }

    /**
     * Levels as in Constants: 1 error, 2 warning, 3 hint.
     */
    private static String levelText(int level) {
        // Any level outside 1 to 3 shows as its plain number, so a level of 5 appears as "5"
        // rather than being hidden.
        switch (level) {
            case 1:
                return "Fehler";
            case 2:
                return "Warnung";
            case 3:
                return "Hinweis";
            default:
                return Integer.toString(level);
        }
    }
}
