/*
 * Records one service delivered in a case: the service, patient and user objects, price, quantity,
 * details, unit and the times of service and documentation. It can be built empty, from a Service,
 * from a service id looked up through GetData, as a copy of another instance, or from the current
 * row of an Android Cursor. The cursor path resolves the patient, service and user through
 * GetData. Being Serializable, it can only be serialized if its Service, Patient and User objects
 * are serializable too.
 */
package ch.ralratec.lefa.classes;

import android.content.Context;
import android.database.Cursor;

import ch.ralratec.lefa.Constants;
import ch.ralratec.lefa.data.GetData;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

public class PatService implements Serializable {
    private long PatServiceId;
    private Service service;
    private Patient patient;
    private double Price;
    private int Quantity;
    private long CaseId;
    private String Details;
    private Date TimeOfDocumentation;
    /**
     * The cursor constructor fills unit from the service and the copy constructor copies it. The
     * other constructors leave it null until setUnit is called.
     */
    private String unit;
    private Date TimeOfService;
    private User user;


    /**
     * Only the service is set, looked up through GetData with the given context, and all other
     * fields keep their defaults.
     */
    public PatService(Context context, long serviceId) {
        setService(GetData.getService(context, serviceId));
    }

    public PatService(Service service) {
        setService(service);
    }

    /**
     * A shallow copy: the Service, Patient, User and Date objects are shared with the source, so
     * changing one of them through either instance affects both.
     */
    public PatService(PatService patService) {
        this.PatServiceId = patService.getPatServiceId();
        this.Price = patService.getPrice();
        this.Quantity = patService.getQuantity();
        this.CaseId = patService.getCaseId();
        this.setPatient(patService.getPatient());
        this.Details = patService.getDetails();
        this.TimeOfDocumentation = patService.getTimeOfDocumentation();
        this.TimeOfService = patService.getTimeOfService();
        this.service = patService.getService();
        this.user = patService.getUser();
        this.unit = patService.getUnit();
    }

    public PatService(Context context, Cursor cursor) {
        // The ServiceNumber column supplies PatServiceId.
        setPatServiceId(cursor.getLong(cursor.getColumnIndex("ServiceNumber")));
        setQuantity(cursor.getInt(cursor.getColumnIndex("Quantity")));
        long userId = cursor.getLong(cursor.getColumnIndex("UserId"));
        // CaseId must be set before the next line, which looks up the patient by getCaseId().
        setCaseId(cursor.getLong(cursor.getColumnIndex("CaseId")));
        setPatient(GetData.getPatientDetails(context, getCaseId()));
        setPrice(cursor.getDouble(cursor.getColumnIndex("Price")));
        // Service, user and patient each come from a separate GetData call using the given
        // context.
        setService(GetData.getService(context, cursor.getLong(cursor.getColumnIndex("ServiceId"))));
        setUser(GetData.getUser(context, userId));

        try {
            setTimeOfDocumentation(Constants.globalDateFormat.parse(cursor.getString(cursor.getColumnIndex("TimeOfDocumentation"))));
        } catch (ParseException e) {
            setTimeOfDocumentation(null);
        }
        try {
            setTimeOfService(Constants.globalDateFormat.parse(cursor.getString(cursor.getColumnIndex("TimeOfService"))));
        } catch (ParseException e) {
            setTimeOfService(null);
        }
        // Requires the looked-up service to be non-null. The unit is copied from the service, not
        // read from the cursor, and Details is not read at all, so it stays null.
        setUnit(getService().getUnit());
    }

    public PatService() {
    }

    public long getPatServiceId() {
        return PatServiceId;
    }

    public void setPatServiceId(final long patServiceId) {
        PatServiceId = patServiceId;
    }

    public String getDetails() {
        return Details;
    }

    public void setDetails(final String details) {
        Details = details;
    }

    public double getPrice() {
        return Price;
    }

    public void setPrice(final double price) {
        Price = price;
    }

    public int getQuantity() {
        return Quantity;
    }

    public void setQuantity(final int quantity) {
        Quantity = quantity;
    }

    public long getCaseId() {
        return CaseId;
    }

    public void setCaseId(final long caseId) {
        CaseId = caseId;
    }

    public Date getTimeOfDocumentation() {
        return TimeOfDocumentation;
    }

    public String getTimeOfDocumentationAsString() {
        if (TimeOfDocumentation != null) {
            return Constants.globalDateFormat.format(TimeOfDocumentation);
        } else {
            return "";
        }
    }

    public void setTimeOfDocumentation(final Date timeOfDocumentation) {
        TimeOfDocumentation = timeOfDocumentation;
    }

    public Date getTimeOfService() {
        return TimeOfService;
    }

    public String getTimeOfServiceAsString() {
        if (TimeOfService != null) {
            return Constants.globalDateFormat.format(TimeOfService);
        } else {
            return "";
        }
    }

    public void setTimeOfService(final Date timeOfService) {
        TimeOfService = timeOfService;
    }

    public Service getService() {
        return this.service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public Patient getPatient() {
        return patient;
    }

    public void setPatient(final Patient patient) {
        this.patient = patient;
    }

    public User getUser() {
        return user;
    }

    public void setUser(final User user) {
        this.user = user;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
