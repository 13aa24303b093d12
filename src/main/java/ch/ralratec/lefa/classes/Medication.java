/*
 * Describes one medication for a case: the medicament id and name, start and stop dates, dosage
 * and unit, details, physician and care visa and remarks, seven day-of-week flags and further text
 * fields. It is a mutable bean, and apart from the two remarks setters, which turn the text "null"
 * into an empty string, setters store values as given. The start and stop dates are rendered for
 * display, with an empty string when a date is absent.
 */
package ch.ralratec.lefa.classes;

import ch.ralratec.lefa.Constants;

import java.util.Date;

public class Medication {


    private long CaseId;
    private long MedicamentId;
    private String MedicamentName;
    /**
     * Start and Stop may each be null, and nothing here checks that Start comes before Stop.
     */
    private Date Start;
    private Date Stop;
    private String Details;
    private String Dosage;
    private String VisumPhysician;
    private String VisumCare;
    /**
     * Reserve, IsIrregular and PRN are held as strings rather than booleans, and this class does
     * not interpret their content.
     */
    private String Reserve;
    private String MO;
    private String MI;
    private String NA;
    private String AB;
    private String RemarksPhysician;
    private String RemarksCare;
    /**
     * Seven independent flags, all false by default. Nothing here links them to Start or Stop or
     * requires any of them to be set.
     */
    private boolean DayOfWeek1;
    private boolean DayOfWeek2;
    private boolean DayOfWeek3;
    private boolean DayOfWeek4;
    private boolean DayOfWeek5;
    private boolean DayOfWeek6;
    private boolean DayOfWeek7;
    private String Unit;

    private String IsIrregular;
    private String PRN;


    /**
     * Returns "" for an unset start date, so it shows as blank instead of reaching the formatter
     * as null.
     */
    public String getStartAsString() {
        if (Start != null) {
            return Constants.globalDateFormat.format(Start);

        } else {
            return "";
        }
    }

    /**
     * Same rule for Stop: a null stop date yields "".
     */
    public String getStopAsString() {
        if (Stop != null) {
            return Constants.globalDateFormat.format(Stop);
        } else {
            return "";
        }
    }

    public long getMedicamentId() {
        return MedicamentId;
    }

    public void setMedicamentId(final long medicamentId) {
        MedicamentId = medicamentId;
    }

    public String getMedicamentName() {
        return MedicamentName;
    }

    public void setMedicamentName(final String medicamentName) {
        MedicamentName = medicamentName;
    }

    public String getDetails() {
        return Details;
    }

    public void setDetails(final String details) {
        Details = details;
    }

    public String getDosage() {
        return Dosage;
    }

    public void setDosage(final String dosage) {
        Dosage = dosage;
    }

    public String getVisumPhysician() {
        return VisumPhysician;
    }

    public void setVisumPhysician(final String visumPhysician) {
        VisumPhysician = visumPhysician;
    }

    public String getVisumCare() {
        return VisumCare;
    }

    public void setVisumCare(final String visumCare) {
        VisumCare = visumCare;
    }

    public Date getStop() {
        return Stop;
    }

    public void setStop(final Date stop) {
        Stop = stop;
    }

    public Date getStart() {
        return Start;
    }

    public void setStart(final Date start) {
        Start = start;
    }

    public long getCaseId() {
        return CaseId;
    }

    public void setCaseId(final long caseId) {
        CaseId = caseId;
    }

    public String getReserve() {
        return Reserve;
    }

    public void setReserve(final String reserve) {
        Reserve = reserve;
    }

    public String getMO() {
        return MO;
    }

    public void setMO(final String MO) {
        this.MO = MO;
    }

    public String getMI() {
        return MI;
    }

    public void setMI(final String MI) {
        this.MI = MI;
    }

    public String getNA() {
        return NA;
    }

    public void setNA(final String NA) {
        this.NA = NA;
    }

    public String getAB() {
        return AB;
    }

    public void setAB(final String AB) {
        this.AB = AB;
    }

    public String getRemarksPhysician() {
        return RemarksPhysician;
    }

    public void setRemarksPhysician(final String remarksPhysician) {
        // Only the exact text "null" becomes "". A Java null is not equal to it and is stored as
        // null, and text such as "NULL" is kept as is.
        if (!"null".equals(remarksPhysician)) {
            RemarksPhysician = remarksPhysician;
        } else {
            RemarksPhysician = "";
        }
    }

    public String getRemarksCare() {
        return RemarksCare;
    }

    public void setRemarksCare(final String remarksCare) {
        // Same rule as setRemarksPhysician, applied to the care remarks.
        if (!"null".equals(remarksCare)) {
            RemarksCare = remarksCare;
        } else {
            RemarksCare = "";
        }
    }

    public boolean isDayOfWeek1() {
        return DayOfWeek1;
    }

    public void setDayOfWeek1(final boolean dayOfWeek1) {
        DayOfWeek1 = dayOfWeek1;
    }

    public boolean isDayOfWeek2() {
        return DayOfWeek2;
    }

    public void setDayOfWeek2(final boolean dayOfWeek2) {
        DayOfWeek2 = dayOfWeek2;
    }

    public boolean isDayOfWeek3() {
        return DayOfWeek3;
    }

    public void setDayOfWeek3(final boolean dayOfWeek3) {
        DayOfWeek3 = dayOfWeek3;
    }

    public boolean isDayOfWeek4() {
        return DayOfWeek4;
    }

    public void setDayOfWeek4(final boolean dayOfWeek4) {
        DayOfWeek4 = dayOfWeek4;
    }

    public boolean isDayOfWeek5() {
        return DayOfWeek5;
    }

    public void setDayOfWeek5(final boolean dayOfWeek5) {
        DayOfWeek5 = dayOfWeek5;
    }

    public boolean isDayOfWeek6() {
        return DayOfWeek6;
    }

    public void setDayOfWeek6(final boolean dayOfWeek6) {
        DayOfWeek6 = dayOfWeek6;
    }

    public boolean isDayOfWeek7() {
        return DayOfWeek7;
    }

    public void setDayOfWeek7(final boolean dayOfWeek7) {
        DayOfWeek7 = dayOfWeek7;
    }

    public String getUnit() {
        return Unit;
    }

    /**
     * Unit is stored apart from Dosage, and no method here joins the two into one text.
     */
    public void setUnit(final String unit) {
        Unit = unit;
    }

    public String getIsIrregular() {
        return IsIrregular;
    }

    public void setIsIrregular(final String isIrregular) {
        IsIrregular = isIrregular;
    }

    public String getPRN() {
        return PRN;
    }

    public void setPRN(final String PRN) {
        this.PRN = PRN;
    }
}
