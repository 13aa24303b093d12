/*
 * Holds one user's settings. The cursor constructor copies each named column into its field and
 * turns integer flag columns into booleans by comparing them with 1. The no-argument constructor
 * leaves every field at its default, to be filled through setters. Favorites, AllowedCatalogIds,
 * ParaIds and PersonalCaseList are kept as the strings the cursor returns, without parsing.
 */
package ch.ralratec.lefa.classes;

import android.database.Cursor;

import java.io.Serializable;

public class User implements Serializable {

	private long UserId;
	private String UserName;
	private String Password;
	private int PreferedServiceCatalog;
	/**
	 * Boxed, so it is null after the no-argument constructor until it is set.
	 */
	private Boolean SeesOnlyPreferedCatalog;
	private long StationId;
	private String Favorites;
	private long OrgUnitId;
	/**
	 * Primitive field behind Boolean accessors; passing null to its setter throws
	 * NullPointerException on unboxing.
	 */
	private boolean MobileUser;
	private boolean Locked;
	private String ExtUserId;
	private String AllowedCatalogIds;
	/**
	 * Filled from the column named CanChangeOrgUnit, which is spelled differently from this field.
	 */
	private boolean CanCangeOrgUnit;
	private String ParaIds;
	private String Visum;
	private String PersonalCaseList;

	/**
	 * Leaves longs and ints at 0, strings and the boxed flag null, and primitive flags false.
	 */
	public User() {
	}

	public User(Cursor cursor) {
		// Set all values
		setUserId(cursor.getLong(cursor.getColumnIndex("UserId")));
		setExtUserId(cursor.getString(cursor.getColumnIndex("ExtUserId")));
		setUserName(cursor.getString(cursor.getColumnIndex("UserName")));
		setVisum(cursor.getString(cursor.getColumnIndex("Visum")));
		setPassword(cursor.getString(cursor.getColumnIndex("Password")));
		setPreferedServiceCatalog(cursor.getInt(cursor
				.getColumnIndex("PreferedServiceCatalog")));
		setSeesOnlyPreferedCatalog(cursor.getInt(cursor
				.getColumnIndex("SeesOnlyPreferedCatalog")) == 1);
		setStationId(cursor.getLong(cursor.getColumnIndex("StationId")));
		setFavorites(cursor.getString(cursor.getColumnIndex("Favorites")));
		// This field is filled from the OrganisationUnitId column, not a column named after the
		// field.
		setOrgUnitId(cursor
				.getLong(cursor.getColumnIndex("OrganisationUnitId")));
		setParaIds(cursor.getString(cursor.getColumnIndex("ParaIds")));
		setLocked(cursor.getInt(cursor.getColumnIndex("Locked")) == 1);
		setMobileUser(cursor.getInt(cursor.getColumnIndex("MobileUser")) == 1);
		setCanCangeOrgUnit(cursor.getInt(cursor
				.getColumnIndex("CanChangeOrgUnit")) == 1);
		setAllowedCatalogIds(cursor.getString(cursor
				.getColumnIndex("AllowedCatalogIds")));
		setPersonalCaseList(cursor.getString(cursor
				.getColumnIndex("PersonalCaseList")));
	}

	/*
	 * Accessors
	 */

	
	public long getUserId() {
		return UserId;
	}

	public String getExtUserId() {
		return ExtUserId;
	}

	public void setExtUserId(String extUserId) {
		ExtUserId = extUserId;
	}

	public void setUserId(long userId) {
		UserId = userId;
	}

	public String getUserName() {
		return UserName;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}

	public String getPassword() {
		return Password;
	}

	public void setPassword(String password) {
		Password = password;
	}

	public int getPreferedServiceCatalog() {
		return PreferedServiceCatalog;
	}

	public void setPreferedServiceCatalog(int preferedServiceCatalog) {
		PreferedServiceCatalog = preferedServiceCatalog;
	}

	public Boolean getSeesOnlyPreferedCatalog() {
		return SeesOnlyPreferedCatalog;
	}

	public void setSeesOnlyPreferedCatalog(Boolean seesOnlyPreferedCatalog) {
		SeesOnlyPreferedCatalog = seesOnlyPreferedCatalog;
	}

	public long getStationId() {
		return StationId;
	}

	public void setStationId(long stationId) {
		StationId = stationId;
	}

	public String getFavorites() {
		return Favorites;
	}

	public void setFavorites(String favorites) {
		Favorites = favorites;
	}

	public long getOrgUnitId() {
		return OrgUnitId;
	}

	public void setOrgUnitId(long orgUnitId) {
		OrgUnitId = orgUnitId;
	}

	/**
	 * Autoboxes the primitive field, so it never returns null.
	 */
	public Boolean getMobileUser() {
		return MobileUser;
	}

	/**
	 * Unboxes its argument, so a null argument throws NullPointerException.
	 */
	public void setMobileUser(Boolean mobileUser) {
		MobileUser = mobileUser;
	}

	/**
	 * Autoboxes the primitive field, so it never returns null.
	 */
	public Boolean getLocked() {
		return Locked;
	}

	/**
	 * Unboxes its argument, so a null argument throws NullPointerException.
	 */
	public void setLocked(Boolean locked) {
		Locked = locked;
	}

	public boolean isCanCangeOrgUnit() {
		return CanCangeOrgUnit;
	}

	public void setCanCangeOrgUnit(boolean canCangeOrgUnit) {
		CanCangeOrgUnit = canCangeOrgUnit;
	}

	public String getAllowedCatalogIds() {
		return AllowedCatalogIds;
	}

	public void setAllowedCatalogIds(String allowedCatalogIds) {
		AllowedCatalogIds = allowedCatalogIds;
	}

	public String getParaIds() {
		return ParaIds;
	}

	public void setParaIds(String paraIds) {
		ParaIds = paraIds;
	}

	public String getVisum() {
		return Visum;
	}

	public void setVisum(String visum) {
		Visum = visum;
	}

	public String getPersonalCaseList() {
		return PersonalCaseList;
	}

	public void setPersonalCaseList(String personalCaseList) {
		PersonalCaseList = personalCaseList;
	}
}
