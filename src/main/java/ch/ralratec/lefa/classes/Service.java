/*
 * Builds a service record from one database cursor row, reading each column by name into its
 * field. When the SubServiceIds column lists sub-services, the constructor looks each one up
 * through GetData.getService and appends one line per entry to the stored name. As a result,
 * getServiceName returns this expanded display text, while getSubServiceIds keeps the raw list.
 * The remaining accessors only read or write their field.
 */
package ch.ralratec.lefa.classes;

import android.content.Context;
import android.database.Cursor;

import ch.ralratec.lefa.data.GetData;

import java.io.Serializable;

public class Service implements Serializable {

	// Fields

	private long 					ServiceId;
	private String 					ServiceName;
	private String 					Unit;
	private String 					Details;
	private String 					Code;
	private long 					CategoryId;
	private double 					Price;
	/**
	 * Raw list of id:quantity pairs separated by commas, kept exactly as the cursor returns it;
	 * the expanded text lives in ServiceName instead.
	 */
	private String 					SubServiceIds;
	/**
	 * Boxed flag, but the cursor constructor always assigns it true or false, so it is not null
	 * after construction.
	 */
	private Boolean 				Deleted;
	private int 					Quantity;
	private String 					ExternalServiceId;
	private long 					OrganisationUnitId;
	/**
	 * Copied as a plain int from its column, with no conversion to a flag.
	 */
	private int 					TimeRelevant;
	private Boolean					NoPatient;

	// Constructors

	public Service(Context ctx, Cursor cursor) {

		// prepare subservices string
		String subservices = "";
		// Read here for the name expansion, then read again from the cursor further down to store
		// the raw value.
		String ssIds = cursor.getString(cursor.getColumnIndex("SubServiceIds"));
		// Skips the expansion when the column is null, empty or the literal text "null", leaving
		// the suffix empty so the name is stored unchanged.
		if (ssIds != null && ssIds.compareTo("null") != 0 && ssIds.compareTo("") != 0) {
			String[] subservicesids = ssIds.split(",");
			// The colon opens the list, so a service named "Set" with entries becomes "Set:"
			// followed by one line per entry.
			subservices += ":";
			for (String subid : subservicesids) {
				// Each entry is split into the id, parsed as a long, and the quantity, which is
				// used verbatim as text.
				String[] subkey = subid.split(":");
				// Does one database lookup per entry, using the same context passed to this
				// constructor.
				Service serv = GetData.getService(ctx, Long.parseLong(subkey[0]));
				// Example: for "12:2,15:1" the suffix becomes ":\n - 2 " plus the unit and name of
				// service 12, then "\n - 1 " plus the unit and name of service 15.
				subservices += "\n - " + subkey[1] + " " + serv.getUnit() + " " + serv.getServiceName();
			}
		}
		
		setServiceId(cursor.getLong(cursor.getColumnIndex("ServiceId")));
		// The stored name is the column value plus the sub-service suffix, so the bare name cannot
		// be read back from this object.
		setServiceName(cursor.getString(cursor.getColumnIndex("ServiceName")) + subservices);
		setUnit(cursor.getString(cursor.getColumnIndex("Unit")));
		setDetails(cursor.getString(cursor.getColumnIndex("Details")));
		setCode(cursor.getString(cursor.getColumnIndex("Code")));
		setCategoryId(cursor.getLong(cursor.getColumnIndex("CategoryId")));
		setPrice(cursor.getDouble(cursor.getColumnIndex("Price")));
		setSubServiceIds(cursor.getString(cursor.getColumnIndex("SubServiceIds")));
		// Only the value 1 gives true; 0 or any other number gives false.
		setDeleted(cursor.getInt(cursor.getColumnIndex("Deleted")) == 1);
		setQuantity(cursor.getInt(cursor.getColumnIndex("Quantity")));
		setExternalServiceId(cursor.getString(cursor.getColumnIndex("ExternalServiceId")));
		// Read as an int and widened to the long field.
		setOrganisationUnitId(cursor.getInt(cursor.getColumnIndex("OrganisationUnitId")));
		setTimeRelevant(cursor.getInt(cursor.getColumnIndex("TimeRelevant")));
		// Same rule as Deleted: only 1 gives true.
		setNoPatient(cursor.getInt(cursor.getColumnIndex("NoPatient")) == 1);
		
	}

    // Property accessors

    public long getServiceId()
    {
        return ServiceId;
    }

    public void setServiceId(long serviceId)
    {
        ServiceId = serviceId;
    }

    public String getServiceName()
    {
        // Returns the name with any sub-service lines that the constructor appended.
        return ServiceName;
    }

    public void setServiceName(String serviceName)
    {
        ServiceName = serviceName;
    }

    public String getUnit()
    {
        return Unit;
    }

    public void setUnit(String unit)
    {
        Unit = unit;
    }

    public String getDetails()
    {
        return Details;
    }

    public void setDetails(String details)
    {
        Details = details;
    }

    public String getCode()
    {
        return Code;
    }

    public void setCode(String code)
    {
        Code = code;
    }

    public long getCategoryId()
    {
        return CategoryId;
    }

    public void setCategoryId(long categoryId)
    {
        CategoryId = categoryId;
    }

    public double getPrice()
    {
        return Price;
    }

    public void setPrice(double price)
    {
        Price = price;
    }

    public String getSubServiceIds() {
		return SubServiceIds;
	}

	public void setSubServiceIds(String subServiceIds) {
		SubServiceIds = subServiceIds;
	}

	public Boolean getDeleted() {
        return Deleted;
    }

    public void setDeleted(Boolean deleted) {
        Deleted = deleted;
    }

    public int getQuantity() {
        return Quantity;
    }

    public void setQuantity(int quantity) {
        this.Quantity = quantity;
    }

    public String getExternalServiceId() {
        return ExternalServiceId;
    }

    public void setExternalServiceId(String externalServiceId) {
        ExternalServiceId = externalServiceId;
    }

    public long getOrganisationUnitId() {
        return OrganisationUnitId;
    }

    public void setOrganisationUnitId(long organisationUnitId) {
        OrganisationUnitId = organisationUnitId;
    }

    public int getTimeRelevant() {
        return TimeRelevant;
    }

    public void setTimeRelevant(int timeRelevant) {
        TimeRelevant = timeRelevant;
    }
    
    public Boolean getNoPatient() {
		return NoPatient;
	}

	public void setNoPatient(Boolean noPatient) {
		NoPatient = noPatient;	
	}

}
