/*
 * Holds a prescription's start and stop dates, care and physician visa, case id and remarks from
 * both sides. All values are set through setters, since no constructor takes input. The date
 * getters format with Constants.globalDateFormat and give "" when a date is unset, and the remark
 * setters turn the literal text "null" into an empty string.
 */
package ch.ralratec.lefa.classes;

import ch.ralratec.lefa.Constants;

import java.util.Date;

public class Prescription {

    private long PrescriptionId;
    private Date Start;
    private Date Stop;
    private String VisumCare;
    private String VisumPhysician;
    private long CaseId;
    private String RemarksPhysician;
    private String RemarksCare;

    /**
     * Both date getters check for null first, so an unset date shows as "" rather than failing.
     */
    public String getStartAsString(){
        if(Start != null){
            return Constants.globalDateFormat.format(Start);
        }else{
            return "";
        }
    }
    public String getStopAsString(){
        if(Stop != null){
            return Constants.globalDateFormat.format(Stop);
        }else{
            return "";
        }
    }

    public long getPrescriptionId() {
        return PrescriptionId;
    }

    public String getVisumPhysician() {
        return VisumPhysician;
    }

    public void setVisumPhysician(String visumPhysician) {
        VisumPhysician = visumPhysician;
    }

    public String getVisumCare() {
        return VisumCare;
    }

    public void setVisumCare(String visumCare) {
        VisumCare = visumCare;
    }

    public Date getStop() {
        return Stop;
    }

    public void setStop(Date stop) {
        Stop = stop;
    }

    public Date getStart() {
        return Start;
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

    public String getRemarksPhysician() {
        return RemarksPhysician;
    }

    /**
     * Only the four-letter text "null" is replaced by "". A real null argument fails the equals
     * check and is stored as null.
     */
    public void setRemarksPhysician(String remarksPhysician) {
        if(!"null".equals(remarksPhysician)){
            RemarksPhysician = remarksPhysician;
        }else{
            RemarksPhysician = "";
        }
    }

    public String getRemarksCare() {
        return RemarksCare;
    }

    /**
     * Same rule as setRemarksPhysician: "null" becomes "", and anything else, null included, is
     * kept as given.
     */
    public void setRemarksCare(String remarksCare) {
        if(!"null".equals(remarksCare)){
            RemarksCare = remarksCare;
        }else{
            RemarksCare = "";
        }
    }
}
