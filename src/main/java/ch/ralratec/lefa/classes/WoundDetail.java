/*
 * Serializable holder for one dated wound entry: text classifications, three size values, linked
 * wound, case and user ids, and a deletion flag. Apart from plain accessors, it only formats the
 * entry date with the shared formats in Constants, yielding an empty string instead of failing
 * when no date is set.
 */
package ch.ralratec.lefa.classes;

import ch.ralratec.lefa.Constants;

import java.io.Serializable;
import java.util.Date;

public class WoundDetail implements Serializable
{
    private long WoundDetailId;
    private long WoundId;
    private Date WoundDetailDate;
    private String Remarks;
    private String Severity;
    private String Stadium;
    private String Derma;
    private String Factor;
    private String Treatment;
    /**
     * Wrapper type, so it can hold null; getAcute passes null through, and unboxing it into a
     * primitive boolean would throw NullPointerException.
     */
    private Boolean IsAcute;
    /**
     * SizeL, SizeB and SizeD are primitive doubles, so an entry that never had a size set reports
     * 0.0 rather than "unknown".
     */
    private double SizeL;
    private double SizeB;
    private double SizeD;
    private long CaseId;
    private String VisumCare;
    private String ExtUserId;
    /**
     * Primitive flag, so a new instance starts out not deleted until setDeleted(true) is called.
     */
    private boolean IsDeleted;

    /**
     * Formats with the date-only pattern; a null date yields "", which keeps list and label code
     * from receiving null.
     */
    public String getDateAsString(){
        if(WoundDetailDate != null){
            return Constants.globalDateFormatDateOnly.format(WoundDetailDate);
        } else
            return "";
    }

    /**
     * Same null handling as getDateAsString, but uses the full date-and-time pattern from
     * Constants.
     */
    public String getDateTimeAsString(){
        if(WoundDetailDate != null){
            return Constants.globalDateFormat.format(WoundDetailDate);
        } else
            return "";
    }

    public long getWoundDetailId(){
        return this.WoundDetailId;
    }

    public void setWoundDetailId(long WoundDetailId){
        this.WoundDetailId = WoundDetailId;
    }

    public long getWoundId(){
        return this.WoundId;
    }

    public void setWoundId(long WoundId){
        this.WoundId = WoundId;
    }

    public Date getWoundDetailDate(){
        return this.WoundDetailDate;
    }

    public void setWoundDetailDate(Date WoundDetailDate){
        this.WoundDetailDate = WoundDetailDate;
    }

    public String getRemarks(){
        return this.Remarks;
    }

    public void setRemarks(String Remarks){
        this.Remarks = Remarks;
    }

    public String getSeverity(){
        return this.Severity;
    }

    public void setSeverity(String Severity){
        this.Severity = Severity;
    }

    public String getStadium(){
        return this.Stadium;
    }

    public void setStadium(String Stadium){
        this.Stadium = Stadium;
    }

    public String getDerma(){
        return this.Derma;
    }

    public void setDerma(String Derma){
        this.Derma = Derma;
    }

    public String getFactor(){
        return this.Factor;
    }

    public void setFactor(String Factor){
        this.Factor = Factor;
    }

    public String getTreatment(){
        return this.Treatment;
    }

    public void setTreatment(String Treatment){
        this.Treatment = Treatment;
    }

    public Boolean getAcute(){
        return this.IsAcute;
    }

    public void setAcute(Boolean Acute){
        this.IsAcute = Acute;
    }

    public double getSizeL() { return this.SizeL; }

    public void setSizeL(double SizeL) { this.SizeL = SizeL; }

    public double getSizeB() { return this.SizeB; }

    public void setSizeB(double SizeB) { this.SizeB = SizeB; }

    public double getSizeD() { return this.SizeD; }

    public void setSizeD(double SizeD) { this.SizeD = SizeD; }

    public long getCaseId() { return CaseId; }

    public void setCaseId(long caseId) { CaseId = caseId;   }

    public String getVisumCare() { return VisumCare; }

    public void setVisumCare(String visumCare) { VisumCare = visumCare; }

    public String getExtUserId() { return ExtUserId; }

    public void setExtUserId(String extUserId) {ExtUserId = extUserId; }

    public boolean isDeleted() { return IsDeleted; }

    public void setDeleted(boolean deleted) { IsDeleted = deleted; }
}
