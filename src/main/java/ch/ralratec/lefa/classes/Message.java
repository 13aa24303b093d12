/*
 * Represents one message between two external users, with sent and read flags and times, content,
 * a UUID and deletion and modification markers. An instance is built empty, copied from another
 * message, or read from the current row of an Android Cursor; the cursor path parses each date
 * column with its own shared format and turns integer flags into booleans. differsFrom reports
 * whether two messages disagree in a chosen set of fields. The AsString methods render dates for
 * display and return "" for null.
 */
package ch.ralratec.lefa.classes;

import android.database.Cursor;

import ch.ralratec.lefa.Constants;

import java.text.ParseException;
import java.util.Date;
import java.util.Objects;

public class Message {
    private long MessageId;
    private Date Created;    //seconds (sqlite only on support on seconds)
    private Date LastModified; //milliseconds
    private long ExtUserIdSender;
    private long ExtUserIdRecipient;
    private boolean Sent;
    private boolean Read;
    private String Content;
    private Date TimeSent;
    private Date TimeRead;
    private long ExtMessageId;
    private boolean Deleted;
    private int AuthorType;
    private String UUID;

    /**
     * Modified is a boxed Integer, so it is null until set.
     */
    private Integer Modified;

    public Message() {
    }

    // returns true when the messages differ
    public boolean differsFrom(final Message message) {
        // Each check only ever sets changed to true, so one differing field is enough for a true
        // result. Only UUID, sender, recipient, Sent, TimeSent, Read, TimeRead, Content and
        // Created are compared, and the argument must not be null.
        boolean changed = false;

        // Objects.equals counts two nulls as equal and null against non-null as different, so a
        // UUID missing on both sides is no change.
        if (!Objects.equals(this.UUID, message.UUID)) {
            changed = true;
        }
        if (this.ExtUserIdSender != message.ExtUserIdSender) {
            changed = true;
        }
        if (this.ExtUserIdRecipient != message.ExtUserIdRecipient) {
            changed = true;
        }
        if (this.Sent != message.Sent) {
            changed = true;
        }
        // Date.equals compares to the millisecond, so 12:00:00.000 and 12:00:00.500 count as
        // different.
        if (!Objects.equals(this.TimeSent, message.TimeSent)) {
            changed = true;
        }
        if (this.Read != message.Read) {
            changed = true;
        }
        if (!Objects.equals(this.TimeRead, message.TimeRead)) {
            changed = true;
        }
        if (!Objects.equals(this.Content, message.Content)) {
            changed = true;
        }
        if (!Objects.equals(this.Created, message.Created)) {
            changed = true;
        }
        if (!Objects.equals(this.Created, message.Created)) {
            changed = true;
        }

        return changed;
    }

    /**
     * The Date objects are shared with the source, not cloned. MessageId, AuthorType and Modified
     * are not copied, so they stay 0, 0 and null.
     */
    public Message(Message message) {
        this.UUID = message.UUID;
        this.ExtMessageId = message.ExtMessageId;
        this.ExtUserIdSender = message.ExtUserIdSender;
        this.ExtUserIdRecipient = message.ExtUserIdRecipient;
        this.Sent = message.Sent;
        this.TimeSent = message.TimeSent;
        this.Read = message.Read;
        this.TimeRead = message.TimeRead;
        this.Created = message.Created;
        this.LastModified = message.LastModified;
        this.Deleted = message.Deleted;
        this.Content = message.Content;
    }

    /**
     * The cursor must be positioned on a row with these columns. The SenderId and RecipientId
     * columns feed the ExtUserId fields, and AuthorType is not read, so it stays 0.
     */
    public Message(Cursor cursor) {
        setUUID(cursor.getString(cursor.getColumnIndex("UUID")));
        setMessageId(cursor.getLong(cursor.getColumnIndex("MessageId")));
        setExtMessageId(cursor.getLong(cursor.getColumnIndex("ExtMessageId")));
        setExtUserIdSender(cursor.getLong(cursor.getColumnIndex("SenderId")));
        setExtUserIdRecipient(cursor.getLong(cursor.getColumnIndex("RecipientId")));
        // Only the value 1 maps to true, so 0, 2 or any other integer gives false.
        setSent(cursor.getInt(cursor.getColumnIndex("Sent")) == 1);
        setRead(cursor.getInt(cursor.getColumnIndex("Read")) == 1);
        // The int from getInt is autoboxed, so Modified is never null after this constructor.
        setModified(cursor.getInt(cursor.getColumnIndex("Modified")));

        try {
            setTimeSent(Constants.globalDateFormat.parse(cursor.getString(cursor.getColumnIndex("TimeSent"))));
        } catch (Exception e) {
            setTimeSent(null);
        }

        try {
            setTimeRead(Constants.globalDateFormat.parse(cursor.getString(cursor.getColumnIndex("TimeRead"))));
        } catch (Exception e) {
            setTimeRead(null);
        }

        try {
            // Created uses the seconds formatter and LastModified the milliseconds one. Only
            // ParseException is caught for these two columns, so other exceptions leave the
            // constructor.
            setCreated(Constants.globalDateFormatSeconds.parse(cursor.getString(cursor.getColumnIndex("Created"))));
        } catch (ParseException e) {
            setCreated(null);
        }
        try {
            setLastModified(Constants.globalDateFormatMillies.parse(cursor.getString(cursor.getColumnIndex("LastModified"))));
        } catch (ParseException e) {
            setLastModified(null);
        }

        setDeleted(cursor.getInt(cursor.getColumnIndex("Deleted")) == 1);

        setContent(cursor.getString(cursor.getColumnIndex("Content")));
    }

    public String getTimeSentAsString() {
        if (TimeSent != null) {
            return Constants.globalDateFormatTimeOnly.format(TimeSent);
        } else {
            return "";
        }
    }

    public String getTimeReadAsString() {
        if (TimeRead != null) {
            return Constants.globalDateFormatTimeOnly.format(TimeRead);
        } else {
            return "";
        }
    }

    public String getCreatedAsString() {
        if (Created != null) {
            return Constants.globalDateFormatSeconds.format(Created);
        } else {
            return "";
        }
    }

    public String getCreatedShortAsString() {
        if (Created != null) {
            return Constants.globalDateFormatTimeOnly.format(Created);
        } else {
            return "";
        }
    }

    public String getLastModifiedAsString() {
        if (LastModified != null) {
            // LastModified is parsed with the milliseconds formatter but rendered here with the
            // seconds formatter used for Created.
            return Constants.globalDateFormatSeconds.format(LastModified);
        } else {
            return "";
        }
    }

    public long getMessageId() {
        return MessageId;
    }

    public void setMessageId(final long messageId) {
        MessageId = messageId;
    }

    public long getExtUserIdSender() {
        return ExtUserIdSender;
    }

    public void setExtUserIdSender(final long extUserIdSender) {
        ExtUserIdSender = extUserIdSender;
    }

    public long getExtUserIdRecipient() {
        return ExtUserIdRecipient;
    }

    public void setExtUserIdRecipient(final long extUserIdRecipient) {
        ExtUserIdRecipient = extUserIdRecipient;
    }

    public boolean isSent() {
        return Sent;
    }

    public void setSent(final boolean sent) {
        Sent = sent;
    }

    public boolean isRead() {
        return Read;
    }

    public void setRead(final boolean read) {
        Read = read;
    }

    public String getContent() {
        return Content;
    }

    public void setContent(final String content) {
        Content = content;
    }

    public Date getTimeSent() {
        return TimeSent;
    }

    public void setTimeSent(final Date timeSent) {
        TimeSent = timeSent;
    }

    public Date getTimeRead() {
        return TimeRead;
    }

    public void setTimeRead(final Date timeRead) {
        TimeRead = timeRead;
    }

    public Date getCreated() {
        return Created;
    }

    public void setCreated(final Date created) {
        Created = created;
    }

    public Date getLastModified() {
        return LastModified;
    }

    public void setLastModified(final Date lastModified) {
        LastModified = lastModified;
    }

    public boolean isDeleted() {
        return Deleted;
    }

    public void setDeleted(final boolean deleted) {
        Deleted = deleted;
    }

    public long getExtMessageId() {
        return ExtMessageId;
    }

    public void setExtMessageId(final long extMessageId) {
        ExtMessageId = extMessageId;
    }

    public int getAuthorType() {
        return AuthorType;
    }

    public void setAuthorType(int authorType) {
        AuthorType = authorType;
    }

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public Integer getModified() {
        return Modified;
    }

    public void setModified(Integer modified) {
        Modified = modified;
    }
}
