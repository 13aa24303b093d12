/*
 * Carries one measured value of a curve for a case. It holds the curve's name and unit alongside
 * the value, keeps the value both as text and as a number, and stores care remarks, a visa and
 * chart and deletion flags. Setters store what they get, except that the remarks setter turns the
 * text "null" into an empty string. The date is rendered for display with an empty fallback.
 */
package ch.ralratec.lefa.classes;

import ch.ralratec.lefa.Constants;

import java.util.Date;

public class CurveData {
    private long ValueId;
    private long CurveId;
    private String CurveName;
    private String CurveUnit;
    private long CaseId;
    private Date DateValue;
    private String RemarksCare;
    private String VisumCare;
    /**
     * ValueAsString and ValueNum are set separately and neither setter updates the other, so
     * callers must keep the two consistent.
     */
    private String ValueAsString;
    private double ValueNum;
    private boolean InChart;
    /**
     * Deleted is a flag only, and nothing here removes the entry.
     */
    private boolean Deleted;

    /**
     * Returns "" when no date is set, so a missing date shows as blank instead of reaching the
     * formatter as null.
     */
    public String getDateAsString() {
        if (DateValue != null) {
            return Constants.globalDateFormat.format(DateValue);
        } else {
            return "";
        }
    }

    public long getValueId() {
        return ValueId;
    }

    public void setValueId(final long valueId) {
        ValueId = valueId;
    }

    public long getCurveId() {
        return CurveId;
    }

    public void setCurveId(final long curveId) {
        CurveId = curveId;
    }

    public String getCurveName() {
        return CurveName;
    }

    public void setCurveName(final String curveName) {
        CurveName = curveName;
    }

    public long getCaseId() {
        return CaseId;
    }

    public void setCaseId(final long caseId) {
        CaseId = caseId;
    }

    public String getRemarksCare() {
        return RemarksCare;
    }

    public void setRemarksCare(final String remarksCare) {
        // Only the exact text "null" is replaced by "". A Java null fails the equals check and is
        // stored as null, and text such as "NULL" is kept unchanged.
        if (!"null".equals(remarksCare)) {
            RemarksCare = remarksCare;
        } else {
            RemarksCare = "";
        }
    }

    public String getVisumCare() {
        return VisumCare;
    }

    public void setVisumCare(final String visumCare) {
        VisumCare = visumCare;
    }

    public String getValueAsString() {
        return ValueAsString;
    }

    public void setValueAsString(final String valueAsString) {
        ValueAsString = valueAsString;
    }

    public double getValueNum() {
        return ValueNum;
    }

    public void setValueNum(final double valueNum) {
        ValueNum = valueNum;
    }

    public Date getDate() {
        return DateValue;
    }

    public void setDate(final Date date) {
        DateValue = date;
    }

    public String getCurveUnit() {
        return CurveUnit;
    }

    public void setCurveUnit(final String unit) {
        CurveUnit = unit;
    }

    public boolean isInChart() {
        return InChart;
    }

    public void setInChart(final boolean inChart) {
        InChart = inChart;
    }

    public boolean isDeleted() {
        return Deleted;
    }

    public void setDeleted(final boolean deleted) {
        Deleted = deleted;
    }
}
