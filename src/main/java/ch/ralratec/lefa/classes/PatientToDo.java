/*
 * Holds one to-do entry for a patient's case, built either from an org.json object or from a
 * database Cursor row, and passed around through getters and setters. Both constructors parse
 * Start and Stop with Constants.globalDateFormat and turn failures into null. Both also store
 * integer flags as Boolean true only for the value 1. The Cursor form also reads the patient id,
 * the visum status and the documentation and to-do times, which the JSON form leaves unset.
 * is_Equal matches entries by ExtCaseId, and the AsString getters format dates back with the same
 * pattern, giving "" when a date is unset.
 */
package ch.ralratec.lefa.classes;

import android.database.Cursor;

import ch.ralratec.lefa.Constants;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PatientToDo {

    /**
     * No constructor sets it, so it starts at 0 and changes only through setModified.
     */
    private int Modified;
    private String StatusVisum;
    private long ParaId;
    private long ExternalToDoId;
    private String ExtCaseId;
    private String ToDoName;
    private String ToDoCategory;
    private String StatusCode;
    private String VisumCare;
    private String Remarks;
    private String MO;
    private String MI;
    private String NA;
    private String AB;

    private Date Start;
    private Date Stop;
    private Date TimeOfToDo;
    private Date TimeOfDocumentation;
    private Boolean IsRefused;
    private Boolean IsAbsentPatient;
    private Boolean Deleted;
    private long PatientId;
    private long UserId;
    /**
     * Neither constructor fills it; it stays null until setPatient links a Patient object.
     */
    private Patient patient;
    private Boolean IsWithEmployee;

    /**
     * Any null argument, including both, returns false at the first test. Otherwise the ExtCaseId
     * strings are compared with equals, and two null ids count as equal: "A17" and "A17" match
     * whatever the to-do names, while "A17" and null do not.
     */
    public static boolean is_Equal(PatientToDo ToDo1, PatientToDo ToDo2){
        if(ToDo1 == null | ToDo2 == null){
            return false;
        }else if(ToDo1 != null & ToDo2 == null){
            return false;
        }else if(ToDo1 == null & ToDo2 == null){
            return true;
        }else{
            return ToDo1.getExtCaseId() == null
                    ? ToDo2.getExtCaseId() == null
                    : ToDo1.getExtCaseId().equals(ToDo2.getExtCaseId());
        }
    }

    /**
     * Leaves every field at its Java default: null for objects and Booleans, 0 for numbers.
     */
    public PatientToDo(){}

    /**
     * All reads share one try block, so a missing or mistyped key stops reading at that point.
     * getInt and getString throw JSONException for an absent key. Fields read before the failure
     * keep their values, the rest stay at their defaults, and the error is only printed.
     */
    public PatientToDo(JSONObject _ToDo) {
        try {
            setExternalToDoId(_ToDo.getInt("TodoId"));
            setExtCaseId(_ToDo.getString("ExtCaseId"));
            setParaId(_ToDo.getInt("ParaId"));
            setToDoName(_ToDo.getString("ToDoText"));
            setToDoCategory(_ToDo.getString("ToDoCategory"));
            setMO(_ToDo.getString("Mo"));
            setMI(_ToDo.getString("Mi"));
            setNA(_ToDo.getString("Na"));
            setAB(_ToDo.getString("Ab"));
            setStatusCode(_ToDo.getString("StatusCode"));
            setVisumCare(_ToDo.getString("VisumCare"));
            setRemarks(_ToDo.getString("Remarks"));

            // Start and Stop have their own catch, so a missing key or date text that does not
            // parse gives null without leaving the outer block.
            try{
                setStart(Constants.globalDateFormat.parse(_ToDo.getString("Start")));
            }catch (Exception e){
                setStart(null);
            }

            try{
                setStop(Constants.globalDateFormat.parse(_ToDo.getString("Stop")));
            }catch (Exception e){
                setStop(null);
            }

            // Each flag is true only when the number is exactly 1.
            setDeleted(_ToDo.getInt("IsDeleted") == 1);
            setIsRefused(_ToDo.getInt("IsRefused") == 1);
            setIsAbsentPatient(_ToDo.getInt("IsAbsentPatient") == 1);
            setIsWithEmployee(_ToDo.getInt("IsWithEmployee") == 1);

            // These last two assignments run after the reads above, so a fully read object ends
            // with IsWithEmployee false and UserId -1. If the try block was left early they do not
            // run, and the fields stay null and 0.
            setIsWithEmployee(false);
            setUserId(-1);

        } catch(JSONException px){
            px.printStackTrace();

        }
    }

    /**
     * The cursor must be positioned on a row. Columns are looked up by name, and integer columns
     * read with getInt are widened into the long fields.
     */
    public PatientToDo(Cursor cursor){
        setExternalToDoId(cursor.getInt(cursor.getColumnIndex("ExternalToDoId")));
        setParaId(cursor.getInt(cursor.getColumnIndex("ParaId")));
        setExtCaseId(cursor.getString(cursor.getColumnIndex("ExtCaseId")));
        setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
        setPatientId(cursor.getInt(cursor.getColumnIndex("PatientId")));
        setToDoName(cursor.getString(cursor.getColumnIndex("ToDoName")));
        setToDoCategory(cursor.getString(cursor.getColumnIndex("ToDoCategory")));
        setMO(cursor.getString(cursor.getColumnIndex("MO")));
        setMI(cursor.getString(cursor.getColumnIndex("MI")));
        setNA(cursor.getString(cursor.getColumnIndex("NA")));
        setAB(cursor.getString(cursor.getColumnIndex("AB")));
        setStatusCode(cursor.getString(cursor.getColumnIndex("StatusCode")));
        setVisumCare(cursor.getString(cursor.getColumnIndex("VisumCare")));
        // StatusVisum is copied from the same VisumCare column, so both fields start equal and can
        // then be changed separately.
        setStatusVisum(cursor.getString(cursor.getColumnIndex("VisumCare")));
        setRemarks(cursor.getString(cursor.getColumnIndex("Remarks")));

        try{
            setStart(Constants.globalDateFormat.parse(cursor.getString(cursor.getColumnIndex("Start"))));
        }
        catch (Exception px){
            setStart(null);
        }
        try{
            setStop(Constants.globalDateFormat.parse(cursor.getString(cursor.getColumnIndex("Stop"))));
        }
        catch (Exception px){
            setStop(null);
        }
        // A null column skips parsing and leaves the field null; text that fails to parse also
        // yields null.
        try{
            String _tmp = cursor.getString(cursor.getColumnIndex("TimeOfDocumentation"));
            if(_tmp != null){
                setTimeOfDocumentation(Constants.globalDateFormat.parse(_tmp));
            }
        }
        catch (Exception px){
            setTimeOfDocumentation(null);
        }

        // Same handling as TimeOfDocumentation: a null column stays null, and text that does not
        // parse becomes null.
        try{
            String _tmp = cursor.getString(cursor.getColumnIndex("TimeOfTodo"));
            if(_tmp != null){
                setTimeOfToDo(Constants.globalDateFormat.parse(_tmp));
            }
        }
        catch (Exception px){
            setTimeOfToDo(null);
        }

        setDeleted(cursor.getInt(cursor.getColumnIndex("Deleted")) == 1);
        setIsRefused(cursor.getInt(cursor.getColumnIndex("IsRefused")) == 1);
        setIsAbsentPatient(cursor.getInt(cursor.getColumnIndex("IsAbsentPatient")) == 1);
        setIsWithEmployee(cursor.getInt(cursor.getColumnIndex("IsWithEmployee")) == 1);
        // UserId was already read near the top; if this second read throws, the exception is
        // ignored and the earlier value is kept.
        try {
            setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
        }catch (Exception px){

        }

        // The same repeated read for ExternalToDoId, again keeping the earlier value if it throws.
        try {
            setExternalToDoId(cursor.getInt(cursor.getColumnIndex("ExternalToDoId")));
        }catch (Exception px){

        }
    }

    /**
     * Returns "" for an unset Start, otherwise the globalDateFormat text, which the constructors
     * can parse back.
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

    public String getTimeOfDocumentationAsString(){
        if(TimeOfDocumentation != null){
            return Constants.globalDateFormat.format(TimeOfDocumentation);
        }else{
            return "";
        }
    }

    public String getTimeOfToDoAsString(){
        if(TimeOfToDo != null){
            return Constants.globalDateFormat.format(TimeOfToDo);
        }else{
            return "";
        }
    }

    public long getExternalToDoId() {
        return ExternalToDoId;
    }

    public void setExternalToDoId(long externalToDoId) {
        ExternalToDoId = externalToDoId;
    }

    public String getExtCaseId() {
        return ExtCaseId;
    }

    public void setExtCaseId(String extCaseId) {
        ExtCaseId = extCaseId;
    }

    public long getPatientId() {
        return PatientId;
    }

    public void setPatientId(long patientId) {
        PatientId = patientId;
    }

    public long getUserId() {
        return UserId;
    }

    public void setUserId(long userId) {
        UserId = userId;
    }

    public String getToDoName() {
        return ToDoName;
    }

    public void setToDoName(String toDoName) {
        ToDoName = toDoName;
    }

    public String getToDoCategory() {
        return ToDoCategory;
    }

    public void setToDoCategory(String toDoCategory) {
        ToDoCategory = toDoCategory;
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

    public String getRemarks() {
        return Remarks;
    }

    public void setRemarks(String remarks) {
        Remarks = remarks;
    }

    public Boolean getIsRefused() {
        return IsRefused;
    }

    public void setIsRefused(Boolean isRefused) {
        IsRefused = isRefused;
    }

    public Boolean getIsAbsentPatient() {
        return IsAbsentPatient;
    }

    public void setIsAbsentPatient(Boolean isAbsentPatient) {
        IsAbsentPatient = isAbsentPatient;
    }

    public Date getTimeOfToDo() {
        return TimeOfToDo;
    }

    public void setTimeOfToDo(Date timeOfToDo) {
        TimeOfToDo = timeOfToDo;
    }

    public Date getTimeOfDocumentation() {
        return TimeOfDocumentation;
    }

    public void setTimeOfDocumentation(Date timeOfDocumentation) {
        TimeOfDocumentation = timeOfDocumentation;
    }

    public Boolean getDeleted() {
        return Deleted;
    }

    public void setDeleted(Boolean deleted) {
        Deleted = deleted;
    }

    public String getStatusCode() {
        return StatusCode;
    }

    public void setStatusCode(String statusCode) {
        StatusCode = statusCode;
    }

    public Patient getPatient() {
        return patient;
    }

    public void setPatient(Patient patient) {
        this.patient = patient;
    }

    public Boolean getIsWithEmployee() {
        return IsWithEmployee;
    }

    public void setIsWithEmployee(Boolean isWithEmployee) {
        IsWithEmployee = isWithEmployee;
    }

    public long getParaId() {
        return ParaId;
    }

    public void setParaId(long paraId) {
        ParaId = paraId;
    }

    public String getStatusVisum() {
        return StatusVisum;
    }

    public void setStatusVisum(String statusVisum) {
        StatusVisum = statusVisum;
    }

    public int getModified() {
        return Modified;
    }

    public void setModified(int modified) {
        Modified = modified;
    }
}
