/*
 * Holds one documented entry (text, title, event and documentation dates, external case and user
 * ids, and flags) as a plain mutable bean whose setters store values without checks. Two accessors
 * turn its dates into display text through the shared formatter in Constants.
 */
package ch.ralratec.lefa.classes;

import ch.ralratec.lefa.Constants;

import java.util.Date;

public class Course {

    private long Id;
    private String Text;
    /**
     * EventDate and TimeOfDocumentation are separate dates, and nothing here keeps them in any
     * order or ensures that either is set.
     */
    private Date EventDate;
    /**
     * The external identifiers are kept as strings, unlike the numeric Id.
     */
    private String ExtCaseId;
    private String ExtUserId;
    private boolean IsImportant;
    private String Title;
    private String VisumCare;
    private Date TimeOfDocumentation;
    private boolean IsAutoGen;
    private boolean IsDeleted;

    public long getId() {
        return Id;
    }

    public void setId(final long id) {
        Id = id;
    }

    public String getText() {
        return Text;
    }

    public void setText(final String text) {
        Text = text;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(final String title) {
        Title = title;
    }

    public String getVisumCare() {
        return VisumCare;
    }

    public void setVisumCare(final String visumCare) {
        VisumCare = visumCare;
    }

    public Date getTimeOfDocumentation() {
        return TimeOfDocumentation;
    }

    /**
     * Unlike the date formatters in the other classes, this has no null check, so
     * TimeOfDocumentation must be set before it is called.
     */
    public String getTimeOfDocumentationAsString() {
        return Constants.globalDateFormat.format(TimeOfDocumentation);
    }

    public void setTimeOfDocumentation(final Date timeOfDocumentation) {
        TimeOfDocumentation = timeOfDocumentation;
    }

    public Date getEventDate() {
        return EventDate;
    }

    /**
     * Likewise needs EventDate to be set first, because the value is passed straight to the
     * formatter.
     */
    public String getEventDateAsString() {
        return Constants.globalDateFormat.format(EventDate);
    }

    public void setEventDate(final Date eventDate) {
        EventDate = eventDate;
    }

    public String getExtCaseId() {
        return ExtCaseId;
    }

    public void setExtCaseId(final String extCaseId) {
        ExtCaseId = extCaseId;
    }

    public boolean isImportant() {
        return IsImportant;
    }

    public void setImportant(final boolean important) {
        IsImportant = important;
    }

    public String getExtUserId() {
        return ExtUserId;
    }

    public void setExtUserId(final String extUserId) {
        ExtUserId = extUserId;
    }

    public boolean isAutoGen() {
        return IsAutoGen;
    }

    public void setAutoGen(final boolean autoGen) {
        IsAutoGen = autoGen;
    }

    public boolean isDeleted() {
        return IsDeleted;
    }

    /**
     * IsDeleted is only a flag, and setting it removes nothing.
     */
    public void setDeleted(final boolean deleted) {
        IsDeleted = deleted;
    }
}
