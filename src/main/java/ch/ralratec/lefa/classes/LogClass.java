/*
 * Builds a log entry from the current row of an Android Cursor, reading the Id, Created, Level and
 * Description columns by name, and formats its creation time for display.
 */
package ch.ralratec.lefa.classes;

import android.database.Cursor;

import ch.ralratec.lefa.Constants;

import java.text.ParseException;
import java.util.Date;

public class LogClass {


    private long id;
    private Date created;
    private int level;
    private String Description;

    /**
     * The cursor must already be positioned on a row that has all four of these columns.
     */
    public LogClass(Cursor cursor) {
        setId(cursor.getLong(cursor.getColumnIndex("Id")));
        try {
            setCreated(Constants.globalDateFormat.parse(cursor.getString(cursor.getColumnIndex("Created"))));
        } catch (ParseException e) {
            setCreated(null);
        }
        setLevel(cursor.getInt(cursor.getColumnIndex("Level")));
        setDescription(cursor.getString(cursor.getColumnIndex("Description")));
    }

    public String getDateTimeAsString() {
        if (created != null) {
            return Constants.globalDateFormat.format(created);
        } else {
            return "";
        }
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(final Date created) {
        this.created = created;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(final int level) {
        this.level = level;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(final String description) {
        Description = description;
    }

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }
}
