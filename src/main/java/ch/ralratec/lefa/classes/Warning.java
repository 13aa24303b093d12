/*
 * Represents one warning, built either from a JSON object or from a cursor row, and both
 * constructors use the same keys. Flags become true only for the value 1. Start and Stop are
 * parsed with Constants.globalDateFormat, and a parse failure is swallowed, leaving the dates from
 * that point on unset.
 */
package ch.ralratec.lefa.classes;

import android.database.Cursor;

import ch.ralratec.lefa.Constants;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Warning {

	private String Text;
	private String Remarks;
	private Date Start;
	private Date Stop;
	private boolean isActive;
	private boolean isDeleted;
	private boolean isInHeader;
	private String ExtCaseId;

	public Warning(JSONObject json) {
		try {

			// Keys are read in this order, and the first missing or mistyped key raises
			// JSONException, which is caught below. Every field after it then keeps its default:
			// for example, a missing Remarks key leaves Start, Stop and Text null.
			setActive(json.getInt("Active") == 1);
			setDeleted(json.getInt("Deleted") == 1);
			setInHeader(json.getInt("InHeader") == 1);
			setExtCaseId(json.getString("ExtCaseId"));
			setRemarks(json.getString("Remarks"));
			// Start is parsed first. If Stop fails, Start keeps its value and Stop stays null; if
			// Start fails, neither date is set.
			try {
				setStart(Constants.globalDateFormat.parse(json
						.getString("Start")));
				setStop(Constants.globalDateFormat.parse(json.getString("Stop")));
			} catch (Exception ex) {
			}
			// Runs after the guarded date block, so a bad date does not stop the text from being
			// read.
			setText(json.getString("WarningText"));
		} catch (JSONException e) {
			// The object is still constructed, so callers receive a partly filled warning rather
			// than an exception.
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the JSON constructor, only the date parsing is guarded here; any other exception from
	 * the cursor reaches the caller.
	 */
	public Warning(Cursor cursor) {
		setActive(cursor.getInt(cursor.getColumnIndex("Active")) == 1);
		setDeleted(cursor.getInt(cursor.getColumnIndex("Deleted")) == 1);
		setInHeader(cursor.getInt(cursor.getColumnIndex("InHeader")) == 1);
		setExtCaseId(cursor.getString(cursor.getColumnIndex("ExtCaseId")));
		setRemarks(cursor.getString(cursor.getColumnIndex("Remarks")));
		try {
			setStart(Constants.globalDateFormat.parse(cursor.getString(cursor
					.getColumnIndex("Start"))));
			setStop(Constants.globalDateFormat.parse(cursor.getString(cursor
					.getColumnIndex("Stop"))));
		} catch (Exception ex) {
		}
		setText(cursor.getString(cursor.getColumnIndex("WarningText")));
	}

	public String getText() {
		return Text;
	}

	public void setText(String text) {
		Text = text;
	}

	public String getRemarks() {
		return Remarks;
	}

	public void setRemarks(String remarks) {
		Remarks = remarks;
	}

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public boolean isDeleted() {
		return isDeleted;
	}

	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public boolean isInHeader() {
		return isInHeader;
	}

	public void setInHeader(boolean isInHeader) {
		this.isInHeader = isInHeader;
	}

	public Date getStart() {
		return Start;
	}

	public void setStart(Date start) {
		Start = start;
	}

	public Date getStop() {
		return Stop;
	}

	public void setStop(Date stop) {
		Stop = stop;
	}

	public String getExtCaseId() {
		return ExtCaseId;
	}

	public void setExtCaseId(String extCaseId) {
		ExtCaseId = extCaseId;
	}

}
