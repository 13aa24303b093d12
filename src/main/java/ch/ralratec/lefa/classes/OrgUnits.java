package ch.ralratec.lefa.classes;

import android.content.Context;
import android.database.Cursor;

/**
 * One organisation unit, read from a row with the columns OrganisationUnitId and
 * OrganisationUnitName.
 */
public class OrgUnits {

    private int OrgUnitId;
    private String OrgUnitName;

    public OrgUnits(Context context, Cursor cursor) {
        OrgUnitId = cursor.getInt(cursor.getColumnIndex("OrganisationUnitId"));
        OrgUnitName = cursor.getString(cursor.getColumnIndex("OrganisationUnitName"));
    }

    public int getOrgUnitId() {
        return OrgUnitId;
    }

    public String getOrgUnitName() {
        return OrgUnitName;
    }
}
