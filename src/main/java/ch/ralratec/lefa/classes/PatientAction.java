/*
 * Mutable record of one action in a case: its text, case and action ids, a VisumCare string, start
 * and stop times and four free-text fields. PatActionItemAdapter reads it to fill one row. The
 * times can be read back only as formatted text.
 */
package ch.ralratec.lefa.classes;

import ch.ralratec.lefa.Constants;

import java.util.Date;

public class PatientAction {

	private String ActionText;
	/**
	 * Both ids default to 0 until their setters are called.
	 */
	private long CaseId;
	private long ActionId;
	private String VisumCare;
	private Date Start;
	private Date Stop;
	private String MO;
	private String MI;
	private String NA;
	private String AB;

	/**
	 * Uses the shared Constants.globalDateFormat and returns "" while Start is unset, so a bound
	 * TextView stays blank instead of failing.
	 */
	public String getStartAsString() {
		return this.Start != null ? Constants.globalDateFormat.format(Start)
				: "";
	}

	/**
	 * Same rule for Stop; no getter returns either raw Date.
	 */
	public String getStopAsString() {
		return this.Stop != null ? Constants.globalDateFormat.format(Stop) : "";
	}

	public long getActionId() {
		return this.ActionId;
	}

	public void setActionId(long actionId) {
		this.ActionId = actionId;
	}

	public String getActionText() {
		return ActionText;
	}

	public void setActionText(String actionText) {
		this.ActionText = actionText;
	}

	public String getVisumCare() {
		return VisumCare;
	}

	public void setVisumCare(String visumCare) {
		VisumCare = visumCare;
	}

	public void setStop(Date stop) {
		Stop = stop;
	}

	public void setStart(Date start) {
		Start = start;
	}

	public long getCaseId() {
		return CaseId;
	}

	public void setCaseId(long caseId) {
		CaseId = caseId;
	}

	public String getMO() {
		return MO;
	}

	public void setMO(String MO) {
		this.MO = MO;
	}

	public String getMI() {
		return MI;
	}

	public void setMI(String MI) {
		this.MI = MI;
	}

	public String getNA() {
		return NA;
	}

	public void setNA(String NA) {
		this.NA = NA;
	}

	public String getAB() {
		return AB;
	}

	public void setAB(String AB) {
		this.AB = AB;
	}

}
