/*
 * Holds one wound record as a plain bean, filled entirely through setters because only the default
 * constructor exists. The two string helpers format WoundDate with the shared formats in
 * Constants, one date only and one date and time. Both return an empty string when no date is set.
 */
package ch.ralratec.lefa.classes;

import ch.ralratec.lefa.Constants;

import java.io.Serializable;
import java.util.Date;

public class Wound implements Serializable {

	private long WoundId;
	private String Type;
	private String Localization;
	private String Cause;
	private String Remark;
	private String TextOverview;
	private Date WoundDate;
	private String VisumCare;
	private String ExtCaseId;
	private String ExtUserId;
	/**
	 * Read through isDeleted and written through setDeleted, not through accessors named after the
	 * field.
	 */
	private boolean IsDeleted;

	/**
	 * Returns "" rather than null when WoundDate is unset, so callers always get text.
	 */
	public String getDateAsString() {
		if (WoundDate != null)
			return Constants.globalDateFormatDateOnly.format(WoundDate);
		else
			return "";
	}

	/**
	 * Follows the same null rule but uses the full date-time format instead of the date-only one.
	 */
	public String getDateTimeAsString() {
		if (WoundDate != null)
			return Constants.globalDateFormat.format(WoundDate);
		else
			return "";
	}

	public long getWoundId() {
		return WoundId;
	}

	public void setWoundId(long woundId) {
		WoundId = woundId;
	}

	public String getType() {
		return Type;
	}

	public void setType(String type) {
		Type = type;
	}

	public String getLocalization() {
		return Localization;
	}

	public void setLocalization(String localization) {
		Localization = localization;
	}

	public String getCause() {
		return Cause;
	}

	public void setCause(String cause) {
		Cause = cause;
	}

	public String getRemark() {
		return Remark;
	}

	public void setRemark(String remark) {
		Remark = remark;
	}

	public String getTextOverview() {
		return TextOverview;
	}

	public void setTextOverview(String textOverview) {
		TextOverview = textOverview;
	}

	public Date getWoundDate() {
		return WoundDate;
	}

	public void setWoundDate(Date woundDate) {
		WoundDate = woundDate;
	}

	public String getVisumCare() {
		return VisumCare;
	}

	public void setVisumCare(String visumCare) {
		VisumCare = visumCare;
	}

	public String getExtUserId() {
		return ExtUserId;
	}

	public void setExtUserId(String extUserId) {
		ExtUserId = extUserId;
	}

	public boolean isDeleted() {
		return IsDeleted;
	}

	public void setDeleted(boolean isDeleted) {
		this.IsDeleted = isDeleted;
	}

	public String getExtCaseId() {
		return ExtCaseId;
	}

	public void setExtCaseId(String extCaseId) {
		ExtCaseId = extCaseId;
	}

}
