/*
 * Holds one patient row read from an Android database Cursor, as a Serializable value object whose
 * fields are otherwise reached through plain getters and setters. The Cursor constructor fills
 * every field except HasWarnings by column name. It builds FullName from the Name and FirstName
 * columns and turns text dates into Date objects with Constants.globalDateFormat, leaving a date
 * null when it cannot be parsed. The AsString getters format those dates back for display, and
 * is_Equal treats two patients as the same case when their CaseId values match.
 */
package ch.ralratec.lefa.classes;

import android.database.Cursor;

import ch.ralratec.lefa.Constants;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

/**
 * Implements Serializable, so every field must keep a serializable type; the String, Date, Boolean
 * and primitive fields here all are.
 */
public class Patient implements Serializable {

    private long PatientId = 0;
    private String Name = "";
    private String FirstName = "";
    private String FullName = "";
    private String Address = "";
    private String PostalCode = "";
    private String City = "";
    private long StationId = 0;
    private String Station = "";
    private long CaseId = 0;
    private String ExtCaseId = "";
    private String PatientNumber = "";
    private String RoomNumber = "";
    /**
     * Boxed, so it is null until set; the Cursor constructor sets it true only for a stored 1.
     */
    private Boolean Deleted;

    private Date EntryDate;

    private Date LeaveDate;
    private Date Birthday;
    private String Favorites = "";
    private long OrganisationUnitId = 0;
    private String Phone = "";
    /**
     * Not read from the Cursor, so it stays null until setHasWarnings is called; callers that
     * unbox it must check for null first.
     */
    private Boolean HasWarnings;


    /**
     * The cursor must already sit on a row. Each value is looked up by column name, so a column
     * renamed in the query needs the same name here. Integer columns are read with getInt and
     * widened into the long id fields.
     */
    public Patient(Cursor cursor){
        setName(cursor.getString(cursor.getColumnIndex("Name")));
        setFirstName(cursor.getString(cursor.getColumnIndex("FirstName")));
        // FullName is built once as "Name, FirstName", e.g. Muster and Anna give "Muster, Anna".
        // Later setName or setFirstName calls do not update it, and a null column is concatenated
        // as the text "null".
        setFullName(cursor.getString(cursor.getColumnIndex("Name")) + ", " + cursor.getString(cursor.getColumnIndex("FirstName")));
        setAddress(cursor.getString(cursor.getColumnIndex("Address")));
        setPostalCode(cursor.getString(cursor.getColumnIndex("PLZ")));
        setCity(cursor.getString(cursor.getColumnIndex("Location")));

        setStationId(cursor.getInt(cursor.getColumnIndex("StationId")));
        setStation(cursor.getString(cursor.getColumnIndex("Station")));

        setCaseId(cursor.getInt(cursor.getColumnIndex("CaseId")));
        setExtCaseId(cursor.getString(cursor.getColumnIndex("ExtCaseId")));
        setPatientId(cursor.getInt(cursor.getColumnIndex("PatientId")));
        setPatientNumber(cursor.getString(cursor.getColumnIndex("PatientNumber")));
        setRoomNumber(cursor.getString(cursor.getColumnIndex("RoomNumber")));
        // Only a stored value of exactly 1 marks the patient deleted; 0, 2 or any other number
        // give false.
        setDeleted(cursor.getInt(cursor.getColumnIndex("Deleted")) == 1);

        // A date that does not match globalDateFormat leaves EntryDate null instead of failing the
        // whole row.
        try{
            setEntryDate(Constants.globalDateFormat.parse(cursor.getString(cursor.getColumnIndex("EntryDate"))));
        }catch (ParseException px){
            EntryDate = null;
        }
        try{
            setLeaveDate(Constants.globalDateFormat.parse(cursor.getString(cursor.getColumnIndex("LeaveDate"))));
        }catch (ParseException | NullPointerException px){
            // no leave date yet (null column) or one that does not parse
            setLeaveDate(null);
        }

        // Birthday is parsed with the full globalDateFormat but shown by getBirthdayAsString with
        // the date-only format.
        try{
            setBirthday(Constants.globalDateFormat.parse(cursor.getString(cursor.getColumnIndex("Birthday"))));
        }catch (ParseException px){
            setBirthday(null);
        }

        setFavorites(cursor.getString(cursor.getColumnIndex("Favorites")));
        setOrganisationUnitId(cursor.getInt(cursor.getColumnIndex("OrganisationUnitId")));
        setPhone(cursor.getString(cursor.getColumnIndex("Phone")));
    }

    /**
     * Any null argument, including both, makes the first test return false. Otherwise only CaseId
     * is compared: patients with CaseId 42 and 42 match even if their names differ, while 42 and
     * 43 do not.
     */
    public static boolean is_Equal(Patient Patient1, Patient Patient2){
        if(Patient1 == null | Patient2 == null){
            return false;
        }else if(Patient1 != null & Patient2 == null){
            return false;
        }else if(Patient1 == null & Patient2 == null){
            return true;
        }else{
            return Patient1.getCaseId() == Patient2.getCaseId();
        }
    }

    public long getPatientId() {
        return PatientId;
    }

    public void setPatientId(long patientId) {
        PatientId = patientId;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getFirstName() {
        return FirstName;
    }

    public void setFirstName(String firstName) {
        FirstName = firstName;
    }

    public String getFullName() {
        return FullName;
    }

    public void setFullName(String fullName) {
        FullName = fullName;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public String getPostalCode() {
        return PostalCode;
    }

    public void setPostalCode(String postalCode) {
        PostalCode = postalCode;
    }

    public String getCity() {
        return City;
    }

    public void setCity(String city) {
        City = city;
    }

    public long getStationId() {
        return StationId;
    }

    public void setStationId(long stationId) {
        StationId = stationId;
    }

    public String getStation() {
        return Station;
    }

    public void setStation(String station) {
        Station = station;
    }

    public long getCaseId() {
        return CaseId;
    }

    public void setCaseId(long caseId) {
        CaseId = caseId;
    }

    public String getPatientNumber() {
        return PatientNumber;
    }

    public void setPatientNumber(String patientNumber) {
        PatientNumber = patientNumber;
    }

    public String getRoomNumber() {
        return RoomNumber;
    }

    public void setRoomNumber(String roomNumber) {
        RoomNumber = roomNumber;
    }

    public Boolean getDeleted() {
        return Deleted;
    }

    public void setDeleted(Boolean deleted) {
        Deleted = deleted;
    }

    public Date getEntryDate() {
        return EntryDate;
    }

    /**
     * Returns "" for a missing date, else the date in globalDateFormat, the same pattern the
     * constructor parses, so the text can be read back.
     */
    public String getEntryDateAsString(){

        if(EntryDate != null){
            return Constants.globalDateFormat.format(EntryDate);
        }else{
            return "";
        }
    }

    public void setEntryDate(Date entryDate) {
        EntryDate = entryDate;
    }

    public Date getLeaveDate() {
        return LeaveDate;
    }

    public String getLeaveDateAsString(){

        if(LeaveDate == null){
            return "";
        }else{
            return Constants.globalDateFormat.format(LeaveDate);
        }
    }

    public void setLeaveDate(Date leaveDate) {
        LeaveDate = leaveDate;
    }

    public Date getBirthday() {
        return Birthday;
    }

    /**
     * Unlike the other date getters this uses the date-only format, dropping any time part.
     */
    public String getBirthdayAsString(){

        if(Birthday != null){
            return Constants.globalDateFormatDateOnly.format(Birthday);
        }else{
            return "";
        }
    }

    public void setBirthday(Date birthday) {
        Birthday = birthday;
    }

    public String getFavorites() {
        return Favorites;
    }

    public void setFavorites(String favorites) {
        Favorites = favorites;
    }

    public long getOrganisationUnitId() {
        return OrganisationUnitId;
    }

    public void setOrganisationUnitId(long organisationUnitId) {
        OrganisationUnitId = organisationUnitId;
    }

    public String getPhone() {
        return Phone;
    }

    public void setPhone(String phone) {
        Phone = phone;
    }

    public String getExtCaseId() {
        return ExtCaseId;
    }

    public void setExtCaseId(String extCaseId) {
        ExtCaseId = extCaseId;
    }

    public Boolean getHasWarnings() {
        return HasWarnings;
    }

    public void setHasWarnings(Boolean hasWarnings) {
        HasWarnings = hasWarnings;
    }
}
