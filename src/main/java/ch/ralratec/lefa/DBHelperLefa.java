/*
 * Keeps the app's local SQLite database of services, patients, recorded patient services, users,
 * stations, categories, organisation units, to-dos, messages, log entries and warnings. The
 * private static create helpers build each table. The nested SQLiteOpenHelper runs them when the
 * database file is new, and again after dropping most tables when the stored schema version is
 * older than DATABASE_VERSION. An instance must be opened with openReadWrite or openReadOnly
 * before its insert, delete, update and query methods are used, and close releases it. Most query
 * methods return a Cursor already moved to its first row, which the caller then owns. Failures are
 * usually written through LEFA.writeLog when the shared static logLevel is non-zero and rethrown
 * as SQLiteErrorException.
 */
package ch.ralratec.lefa;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import ch.ralratec.lefa.activities.LEFA;
import ch.ralratec.lefa.classes.PatientToDo;
import ch.ralratec.lefa.classes.Service;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All methods work on this instance's SQLiteDatabase, so openReadWrite or openReadOnly must have
 * succeeded on the same instance before any of them is called.
 */
public class DBHelperLefa 
{

	//Names for Database
	private static final String DATABASE_NAME = "Lefa";
	/**
	 * Table names shared by the create helpers, onUpgrade and every query. Renaming one here
	 * points all methods at a new table, and onUpgrade then drops only the new name.
	 */
	private static final String DATABASE_TABLE_SERVICES = "Services";
	private static final String DATABASE_TABLE_PATSERVICES = "PatServices";
	private static final String DATABASE_TABLE_PATIENT = "Patients";
	private static final String DATABASE_TABLE_USERS = "Users";
	private static final String DATABASE_TABLE_STATIONS = "Stations";
	private static final String DATABASE_TABLE_ORGANISATIONUNITS = "OrganisationUnits";
	private static final String DATABASE_TABLE_TODOS = "Todos";
	private static final String DATABASE_TABLE_MESSAGES = "Messages";
	private static final String DATABASE_TABLE_CATEGORIES = "Categories";
	private static final String DATABASE_TABLE_LOG = "Log";


	
	//Names for Services Table
	private static final String KEY_SERVICEID = "ServiceId";
	/**
	 * ServiceName and Code exist in both Services and PatServices; insertPatServiceRecord uses
	 * these constants as PatServices keys while reading the values from a Services row.
	 */
	private static final String SERVICE_NAME = "ServiceName";
	private static final String CODE = "Code";

	//Logging
	private static int logLevel = 0;

	/**
	 * Tag for the Android log line written by onUpgrade.
	 */
	private static final String TAG = "DBHelperLefa";
	
	//Database Version
	private static final int DATABASE_VERSION = 22;


	// Table creation statements

	// Create Table Patients
	private static void createPatientTable(SQLiteDatabase db) 
	{
		// IF NOT EXISTS makes this a no-op on an existing Patients table, so column changes here
		// take effect only on a fresh database or after onUpgrade drops the table. CaseId is the
		// column the delete, update and lookup methods match on, but the schema does not make it
		// unique.
		try 
		{
			db.execSQL("CREATE TABLE IF NOT EXISTS " +
					DATABASE_TABLE_PATIENT + " (" +
					"PatientId integer," +
					"	Name Text," +
					"	FirstName Text," +
					"	Address Text," +
					"	PLZ Text," +
					"	Location Text," +
					"	StationId integer," +
					"	Station Text, " +
					"CaseId integer, " +
					"ExtCaseId Text, " +
					"PatientNumber Text," +
					"	RoomNumber Text," +
					"	Deleted integer, " +
					"EntryDate Text, " +
					"LeaveDate Text," +
					"	Birthday Text, " +
					"Favorites Text, " +
					"Phone Text, " +
					"OrganisationUnitId integer,  " +
					"Modified integer" +
			");");
		}
		catch (Exception e)
		{
			// Logging is skipped when logLevel is 0, but the exception is rethrown either way, so
			// a failed CREATE aborts whichever open call triggered it.
			if (logLevel!=0)
			{
				LEFA.writeLog("Error createPatientTable " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}

	// Create Table Services
	private static void createServiceTable(SQLiteDatabase db) 
	{
		// ServiceId has no primary key or uniqueness, so duplicates are possible, and
		// insertPatServiceRecord then copies nothing. Keep ServiceName, Unit and Code at positions
		// 1, 2 and 4 of this list, because that method reads them by index.
		try 
		{
			db.execSQL("CREATE TABLE IF NOT EXISTS " +
					DATABASE_TABLE_SERVICES + " (" +
					KEY_SERVICEID + " integer," +
					"	ServiceName Text," +
					"	Unit Text," +
					"	Details Text," +
					"	Code Text, " +
					"CategoryId integer," +
					"	Price Real," +
					"	SubServiceIds Text," +
					"	Deleted integer, " +
					"Quantity integer, " +
					"ExternalServiceId Text, " +
					"OrganisationUnitId integer, " +
					" TimeRelevant integer, " +
					" NoPatient integer" +
					");");
		}
		catch (Exception e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error createServiceTable " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}

	// Create Table Users
	private static void createUsersTable(SQLiteDatabase db) 
	{
		try
		{
			// AllowedCatalogIds is declared without a type, so SQLite gives it no affinity and
			// stores values exactly as inserted. Only SQLiteException is caught here, while some
			// other helpers catch every Exception.
			db.execSQL("CREATE TABLE IF NOT EXISTS " +
					DATABASE_TABLE_USERS + " (" +
					"UserId integer, " +
					"ParaIds Text, " +
					"ExtUserId Text," +
					"	UserName Text," +
					"	Visum Text," +
					"	Password Text," +
					"	PreferedServiceCatalog integer, " +
					"SeesOnlyPreferedCatalog integer, " +
					"CanChangeOrgUnit integer," +
					"	StationId integer, " +
					"Favorites Text, " +
					"OrganisationUnitId integer, " +
					"Locked integer, " +
					"MobileUser integer, " +
					"AllowedCatalogIds, " +
					"CareAccessRights Text, "+
					"PersonalCaseList Text"+
					");");
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error createUsersTable " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}

	// Create Table PatServices
	private static void createPatServicesTable(SQLiteDatabase db) 
	{
		try
		{
			// ServiceNumber is the autoincremented row key that deletePatServiceRecord,
			// updatePatServiceRecord and movePatServiceRecord match on. ServiceName, Unit, Details
			// and Code hold copies taken when the row is inserted.
			db.execSQL("CREATE TABLE IF NOT EXISTS " +
					DATABASE_TABLE_PATSERVICES + " (" +
					"ServiceNumber integer primary key autoincrement, " +
					"ServiceId integer, " +
					"Quantity integer, " +
					"Price Real, "+
					"UserId integer, " +
					"PatientId integer, " +
					"CaseId integer," +
					"	ServiceName Text," +
					"	Unit Text, " +
					"Details Text,"  +
					"	Code Text, " +
					"TimeOfService Text, " +
					"TimeOfDocumentation Text"+
					");");
		}
		catch (Exception e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error createPatServicesTable " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}

	// Create Table Stations
	private static void createStationTable(SQLiteDatabase db) 
	{
		try
		{
			// OrganisationUnitId has no declared type. getStationRecord(int, int) compares it with
			// an integer literal, which matches rows from insertStationRecord because that method
			// stores a long.
			db.execSQL("CREATE TABLE IF NOT EXISTS " +
					DATABASE_TABLE_STATIONS + " (" +
					"StationId integer," +
					"	StationName Text, "+
					"OrganisationUnitId"+
					");");
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error createStationTable " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}

	// Create Table OrganisationUnits
	private static void createOrgUnitTable(SQLiteDatabase db) 
	{
		try
		{
			// No key or uniqueness, so inserting the same id twice gives duplicate rows; only
			// getOrganisationUnitRecords(String) collapses them with DISTINCT.
			db.execSQL("CREATE TABLE IF NOT EXISTS " +
					DATABASE_TABLE_ORGANISATIONUNITS + " (" +
					"OrganisationUnitId integer," +
					"	OrganisationUnitName Text"+
					");");
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error createStationTable " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}
	
	// Create Table Todos
	private static void createTodosTable(SQLiteDatabase db) 
	{
		try
		{
			// ExternalToDoId identifies rows for getToDoRecord, updateToDo and deleteToDoRecord.
			// getToDoRecords matches its userId argument against ParaId, and getModifiedToDos
			// tests UserId against -1. The column is spelled TimeOfTodo; updateToDo's TimeOfToDo
			// key reaches the same column because SQLite column names are case-insensitive.
			db.execSQL("CREATE TABLE IF NOT EXISTS " +
					DATABASE_TABLE_TODOS + " ( " +
					"ExternalToDoId integer, " +
					"ParaId integer, " +
					"ExtCaseId text, " +
					"UserId integer, " +
					"PatientId integer," +
					"	ToDoName Text,"+
					"	ToDoCategory Text,"+
					"	MO Text,"+
					"	MI Text,"+
					"	NA Text,"+
					"	AB Text,"+
					"	StatusCode Text, " +
					"VisumCare Text," +
					"	Start Text," +
					"	Stop Text, " +
					"Remarks Text," +
					"	IsRefused integer," +
					"	IsWithEmployee integer," +
					"	IsAbsentPatient integer, " +
					"TimeOfTodo Text, " +
					"TimeOfDocumentation Text," +
					"	Deleted integer, " +
					"Modified integer" +
					");");
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error createStationTable " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}
	
	// Create Table Categories
	private static void createCategoriesTable(SQLiteDatabase db) 
	{
		try
		{
			// OrganisationUnitId is untyped here as well. Categories are filtered by unit in
			// getCategoryRecord and joined to units in getOrganisationUnitRecords(String).
			db.execSQL("CREATE TABLE IF NOT EXISTS " +
					DATABASE_TABLE_CATEGORIES + " (" +
					"CategoryId integer," +
					"	CategoryName Text, "+
					"OrganisationUnitId"+
					");");
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error createCategoriesTable " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}
	
	// Create Table Messages
		private static void createMessagesTable(SQLiteDatabase db) 
		{
			try
			{
				// MessageId is generated locally, but deletes, updates and single lookups go by
				// UUID. getModifiedMessages picks rows with Modified = 1, and the conversation
				// queries test Read and Deleted against 0.
				db.execSQL("CREATE TABLE IF NOT EXISTS " +
						DATABASE_TABLE_MESSAGES + " (" +
				    	"MessageId integer primary key autoincrement, " + 
				    	"ExtMessageId integer, " + 
				    	"SenderId integer, " + 
				    	"RecipientId integer, " +
				    	"Sent integer, " + 
				    	"TimeSent Text, " + 
				    	"Read integer, " + 
				    	"TimeRead Text, " +
				    	"Created Text, " +
				    	"LastModified Text, " +
				    	"Deleted integer, " +
				    	"Content Text, " +
				    	"UUID Text,  "+
				    	"Modified integer" +
						");");
			}
			catch (SQLiteException e)
			{
				if (logLevel!=0)
				{
					LEFA.writeLog("Error createCategoriesTable " + e.toString());		
				}
				throw new SQLiteErrorException(e.getLocalizedMessage());
			}
		}
		
		// Create Table Log
		private static void createLogTable(SQLiteDatabase db) 
		{
			try
			{
				// Id autoincrements, so the Id >= '0' filter in getLogRecords matches every row.
				// deleteLog drops the table and recreates it through this helper.
				db.execSQL("CREATE TABLE IF NOT EXISTS " +
						DATABASE_TABLE_LOG + " (" +
				    	"Id integer primary key autoincrement," + 
				    	"	Created Text, " +
				    	"Level integer,  " +
				    	"Description Text" +
						");");
			}
			catch (SQLiteException e)
			{
				if (logLevel!=0)
				{
					LEFA.writeLog("Error createLogTable " + e.toString());		
				}
				throw new SQLiteErrorException(e.getLocalizedMessage());
			}
		}
		
		// Create Table Warnings
				private static void createWarningTable(SQLiteDatabase db) 
				{
					try
					{
						// The table name comes from Constants, unlike the others. The delete and
						// lookup methods filter on WarningId and ExtCaseId; no method here filters
						// on Id.
						db.execSQL("CREATE TABLE IF NOT EXISTS " +
								Constants.DATABASE_TABLE_WARNINGS + " (" +
						    	"Id integer primary key autoincrement," + 
						    	"	WarningId integer," +
						    	"	WarningText Text," +
						    	"	Remarks Text," +
						    	"	Active integer," +
						    	"	Deleted integer," +
						    	"	InHeader integer," +
						    	"	Start Text, " +
						    	"Stop integer, " +
						    	" ExtCaseId Text"+
								");");
					}
					catch (SQLiteException e)
					{
						if (logLevel!=0)
						{
							LEFA.writeLog("Error createLogTable " + e.toString());		
						}
						throw new SQLiteErrorException(e.getLocalizedMessage());
					}
				}

	
	
	//End database creation

	private DatabaseHelper DBHelper;
	/**
	 * This instance's database, opened by its own DBHelper, so close on another instance (another
	 * thread) leaves it open. Until one of the open methods succeeds it is null, so every other
	 * method throws NullPointerException.
	 */
	private SQLiteDatabase db;

	/**
	 * Building the helper opens nothing; the database file is created or upgraded on the first
	 * openReadWrite or openReadOnly.
	 */
	public DBHelperLefa(Context ctx)
	{
		this.DBHelper = new DatabaseHelper(ctx);
		// logLevel is static, so this overwrites it for every instance and for the static create
		// helpers, which log only when it is non-zero.
		logLevel = LEFA.logLevel;
	}

	/**
	 * SQLiteOpenHelper calls onCreate when the database file is new and onUpgrade when its stored
	 * version is lower than DATABASE_VERSION. Both are called from inside getWritableDatabase or
	 * getReadableDatabase.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			// DATABASE_VERSION (22) is recorded in the database file. Raising it makes the next
			// open run onUpgrade, which empties most tables.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// No table references another, so the order of these calls does not matter.
			// SQLiteOpenHelper runs onCreate in a transaction, so an exception from any helper
			// leaves the version unset and the next open tries again.
			try
			{
				createServiceTable(db);
				createPatientTable(db);
				createPatServicesTable(db);
				createUsersTable(db);
				createStationTable(db);
				createCategoriesTable(db);
				createOrgUnitTable(db);
				createTodosTable(db);
				createMessagesTable(db);
				createLogTable(db);
				createWarningTable(db);
			}
			catch (SQLiteException e)
			{
				if (logLevel!=0)
				{
					LEFA.writeLog("Error onCreate " + e.toString());		
				}
				throw new SQLiteErrorException(e.getLocalizedMessage());
			}
		}



		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			// Messages and Log are not dropped. They keep their rows and, because every create
			// statement uses IF NOT EXISTS, also their old columns. The other nine tables are
			// dropped and come back empty.
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS "+ DATABASE_TABLE_SERVICES);
			db.execSQL("DROP TABLE IF EXISTS "+ DATABASE_TABLE_PATSERVICES);
			db.execSQL("DROP TABLE IF EXISTS "+ DATABASE_TABLE_PATIENT);
			db.execSQL("DROP TABLE IF EXISTS "+ DATABASE_TABLE_USERS);
			db.execSQL("DROP TABLE IF EXISTS "+ DATABASE_TABLE_STATIONS);
			db.execSQL("DROP TABLE IF EXISTS "+ DATABASE_TABLE_CATEGORIES);
			db.execSQL("DROP TABLE IF EXISTS "+ DATABASE_TABLE_ORGANISATIONUNITS);			
			db.execSQL("DROP TABLE IF EXISTS "+ DATABASE_TABLE_TODOS);
			db.execSQL("DROP TABLE IF EXISTS "+ Constants.DATABASE_TABLE_WARNINGS);
			// Recreates all eleven tables; for Messages and Log this does nothing.
			onCreate(db);	
		}
	}
	
	public void deleteAll(String table)
	{
		// A null where clause removes every row of the named table. The name is used as given, and
		// failures reach the caller unwrapped and unlogged.
		db.delete(table, null, null);
	}


	public DBHelperLefa openReadWrite() throws SQLException
	{
		try
		{
			// This call may run DatabaseHelper.onCreate or onUpgrade before it returns. Returning
			// this lets a caller chain the next call onto the open.
			db = DBHelper.getWritableDatabase();
		}
		catch (Exception e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error openReadWrite " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}

		return this;
	}

	public void openReadOnly() throws SQLException
	{
		try
		{
			// Unlike openReadWrite, a failure here is only logged. db keeps its previous value,
			// which is null on a fresh instance, and a later call then fails on it.
			db = DBHelper.getReadableDatabase();
		}
		catch (Exception e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error openReadOnly " + e.toString());		
			}
		}
	}

	private static String placeholders(int count)
	{
		// Joins count question marks with commas, so the IN list has exactly as many slots as
		// values are bound: 3 gives ?,?,? and 0 gives an empty string.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++)
		{
			if (i > 0)
			{
				sb.append(",");
			}
			sb.append("?");
		}
		return sb.toString();
	}

	private static String[] trimmed(String[] values)
	{
		// Trims every element into a new array, so 12 and " 15 " become 12 and 15 before being
		// bound as arguments. String.split yields no null elements, so the loop needs no null
		// check.
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++)
		{
			result[i] = values[i].trim();
		}
		return result;
	}

	/**
	 * Closes this instance's database; other instances keep theirs.
	 */
	public void close()
	{
		try
		{
			// Closes the database opened through this helper; unlike most methods, a failure is
			// rethrown without logging. db still refers to the closed object afterwards, so
			// another open call is needed before further use.
			DBHelper.close();
		}
		catch (Exception e)
		{
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}
	
	

	public void deleteServiceRecord(Long serviceId)
	{
		try
		{
		// Because the catch takes every Exception, a null serviceId (unboxed for Long.toString) or
		// an unopened db also ends up as SQLiteErrorException. An unknown id deletes nothing and
		// reports nothing.
		db.delete(DATABASE_TABLE_SERVICES, KEY_SERVICEID + "=?", new String[]{Long.toString(serviceId)});
		}
		catch (Exception e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error deleteServiceRecord " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}

	public void deletePatientRecord(long caseId) 
	{
		try
		{
		// Removes every Patients row with this CaseId, since CaseId is not unique.
		db.delete(DATABASE_TABLE_PATIENT, "CaseId=?", new String[]{Long.toString(caseId)});
		}
		catch (Exception e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error deletePatientRecord " + e.getMessage());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}	
	
	public void deleteUserRecord(long userId) 
	{
		try
		{
		db.delete(DATABASE_TABLE_USERS, "UserId=?", new String[]{Long.toString(userId)});
		}
		catch (Exception e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error deleteUserRecord " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}	
	
	public void deleteToDoRecord(long externalToDoId) 
	{
		try
		{
		// Removes every to-do that shares this ExternalToDoId.
		db.delete(DATABASE_TABLE_TODOS, "ExternalToDoId=?", new String[]{Long.toString(externalToDoId)});
		}
		catch (Exception e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error deleteToDoRecord " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}	
	
	public boolean deletePatServiceRecord(long serviceNumber)
	{
		// Failure is reported by returning false instead of throwing. The deleted-row count is
		// discarded, so true only means no exception occurred, and an unknown ServiceNumber also
		// yields true.
		Boolean ret = true;
		try
		{
			db.delete(DATABASE_TABLE_PATSERVICES, "ServiceNumber=?", new String[]{String.valueOf(serviceNumber)});
		}
		catch (Exception e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error deletePatServiceRecord " + e.toString());		
			}
			Log.e("RalraTec DBHelper", e.toString());
			ret = false;
		}
		return ret;
	}

	public void deleteStationRecord(long stationId) 
	{
		try
		{
		db.delete(DATABASE_TABLE_STATIONS, "StationId=?", new String[]{Long.toString(stationId)});
		}
		catch (Exception e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error deleteStationRecord " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}

	public void deleteOrganisationUnitRecord(long unitId)
	{
		// There is no try block, so failures, including an unopened db, reach the caller as they
		// are and without logging.
		db.delete(DATABASE_TABLE_ORGANISATIONUNITS, "OrganisationUnitId=?", new String[]{Long.toString(unitId)});
	}
	
	public void deleteCategoryRecord(long categoryId) 
	{
		try
		{
		db.delete(DATABASE_TABLE_CATEGORIES, "CategoryId=?", new String[]{Long.toString(categoryId)});
		}
		catch (Exception e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error deleteCategoryRecord " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}
	
	public void deleteMessageRecord(String UUID) 
	{
		try
		{
		// The UUID is bound as an argument, so any text is matched literally.
		db.delete(DATABASE_TABLE_MESSAGES, "UUID=?", new String[]{UUID});
		}
		catch (Exception e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error deleteMessageRecord " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}
	
	public void deleteLog()
	{
		// Drops and recreates the table instead of deleting rows, so the table also takes on the
		// current createLogTable schema. Only a failure inside createLogTable is wrapped; a
		// failing DROP propagates as thrown.
		db.execSQL("DROP TABLE IF EXISTS "+ DATABASE_TABLE_LOG);
		createLogTable(db);
	}

	public void deleteWarningRecord(long warningId)
	{
		try
		{
			db.delete(Constants.DATABASE_TABLE_WARNINGS, "WarningId=?", new String[]{Long.toString(warningId)});
		}
		catch (Exception e)
		{
			if (logLevel!=0)
			{
			LEFA.writeLog("Error deleteWarningRecord " + e.toString());
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}

	public void insertLogRecord(ContentValues values) 
	{
		try
		{
			// SQLiteDatabase.insert catches SQL errors itself and returns -1. That result is
			// ignored here, so a rejected row passes silently and this catch seldom runs.
			db.insert(DATABASE_TABLE_LOG, null, values);
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error insertLogRecord " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}


	public void insertRecord(String table, ContentValues values) 
	{
		try
		{
			// Same silent -1 behaviour as insertLogRecord. The caller chooses the table, and its
			// name goes into the log message.
			db.insert(table, null, values);
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error insertRecord " + table + " " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}

	public void insertServiceRecord(ContentValues values) 
	{
		try
		{
			db.insert(DATABASE_TABLE_SERVICES, null, values);
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error insertServiceRecord " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}

	/**
	 * The row is written only when exactly one Services row has this id. Zero matches or duplicate
	 * ids insert nothing and report nothing. ServiceName, Unit and Code are read by position (1, 2, 4)
	 * from SELECT *, so reordering the Services columns changes what is copied. The copied values stay
	 * in the PatServices row even if the Services row changes later.
	 */
	public void insertPatServiceRecord(long serviceId, long quantity, double price, String details, long patientId, long caseId, long userId, String timeOfService, String timeOfDocumentation) 
	{
		// The (int) cast truncates ids outside the int range before getServicesRecord(long) widens
		// the value again. For example, 4294967297 becomes 1, and service 1's name, unit and code
		// are copied.
		Cursor tmpCursor = getServicesRecord((int)serviceId);
		if (tmpCursor.getCount()==1)
		{
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_SERVICEID, serviceId);
			initialValues.put("Quantity", quantity);
			initialValues.put("Price", price);
			initialValues.put("UserId", userId);
			initialValues.put("PatientId", patientId);
			initialValues.put("CaseId", caseId);
			// Positions count from 0 in SELECT *, where position 0 is ServiceId.
			initialValues.put(SERVICE_NAME, tmpCursor.getString(1));
			initialValues.put("Unit", tmpCursor.getString(2));
			initialValues.put(CODE, tmpCursor.getString(4));
			// Details comes from the caller, not from the Services row.
			initialValues.put("Details", details);
			initialValues.put("TimeOfService", timeOfService);
			initialValues.put("TimeOfDocumentation", timeOfDocumentation);
			try
			{
				db.insert(DATABASE_TABLE_PATSERVICES, null, initialValues);
			}
			catch (Exception e)
			{
				if (logLevel!=0)
				{
					LEFA.writeLog("Error insertPatServiceRecord " + e.toString());		
				}
				throw new SQLiteErrorException(e.getLocalizedMessage());
			}
		}
	}

	public void insertPatientRecord(ContentValues values) 
	{
		try
		{
			db.insert(DATABASE_TABLE_PATIENT, null, values);
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error insertPatientRecord " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}

	public void insertStationRecord(long stationId, long organisationUnitId, String name) 
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("StationId", stationId);
		initialValues.put("StationName", name);
		initialValues.put("OrganisationUnitId", organisationUnitId);
		try
		{
			db.insert(DATABASE_TABLE_STATIONS, null, initialValues);
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error insertStationRecord " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}

	public void insertUserRecord(ContentValues values) 
	{
		try
		{
			db.insert(DATABASE_TABLE_USERS, null, values);
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error insertUserRecord " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}

	public void insertOrganisationRecord(long unitId, String name) 
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("OrganisationUnitName", name);
		initialValues.put("OrganisationUnitId", unitId);
		try
		{
			db.insert(DATABASE_TABLE_ORGANISATIONUNITS, null,initialValues);
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error insertOrganisationUnitRecord " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}
	
	public void insertCategoryRecord(JSONObject category) 
	{
		ContentValues initialValues = new ContentValues();
		try
		{
			// getInt and getString throw JSONException when a key is missing or its value cannot
			// be read as that type. The empty catch below then drops the whole category, unlogged,
			// before anything is inserted.
			initialValues.put("CategoryId", category.getInt("CategoryId"));
			initialValues.put("CategoryName", category.getString("CategoryName"));
			initialValues.put("OrganisationUnitId", category.getInt("OrganisationUnitId"));
			try
			{
				db.insert(DATABASE_TABLE_CATEGORIES, null,initialValues);
			}
			catch (SQLiteException e)
			{
				if (logLevel!=0)
			{
				LEFA.writeLog("Error insertCategoryRecord " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
			}
			
		}
		catch (JSONException e)
		{
			
		}
		
	}

	public void insertToDoRecord(ContentValues initialValues) 
	{
		try
		{
			db.insert(DATABASE_TABLE_TODOS, null, initialValues);
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error insertToDoRecord " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}
	
	public void insertMessageRecord(ContentValues initialValues) 
	{
		try
		{
			db.insert(DATABASE_TABLE_MESSAGES, null, initialValues);
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error insertMessageRecord " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}
	
	public void updateMessage(ContentValues contentValues, String UUID)
	{
		// There is no try block, so errors propagate unwrapped. The returned row count is dropped,
		// so an unknown UUID updates nothing without notice.
		db.update(DATABASE_TABLE_MESSAGES, contentValues, "UUID = ?", new String[] { 
		UUID });

	}
	
	public Cursor getModifiedMessages()
	{
		Cursor tmpCursor = null;
	 	try
		{ 
		// A failed query is swallowed and null is returned. A successful cursor is not moved, so
		// callers must test for null and position it themselves.
		tmpCursor = db.query(DATABASE_TABLE_MESSAGES, new String[]{"*"}, " Modified = 1", null, null, null, null);
		}
		catch (SQLiteException e)
		{

		}
		return tmpCursor;		
	}
	
	public Cursor getLogRecords()
	{
	 	try
		{ 
			// Id has integer affinity, so the text '0' is compared as the number 0, and
			// autoincremented ids start at 1, so every row matches. There is no ORDER BY.
			Cursor tmpCursor = db.query(DATABASE_TABLE_LOG, new String[]{"*"}, "Id >= '0'", null, null, null, null);
			if (tmpCursor!=null)
			{
				tmpCursor.moveToFirst();
			}
			return tmpCursor;
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error getLogRecord " + "ID" + " " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}
	
	
	
	
	public Cursor getMessageRecord(String UUID)
	{
	 	try
		{ 
			// String.valueOf turns a null UUID into the text null, which is then searched for
			// literally instead of failing.
			Cursor tmpCursor = db.query(DATABASE_TABLE_MESSAGES, new String[]{"*"}, "UUID = ?", new String[]{String.valueOf(UUID)}, null, null, null);
			if (tmpCursor!=null)
			{
				tmpCursor.moveToFirst();
			}
			return tmpCursor;
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error getMessageRecord " + "UUID" + " " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}

	public Cursor getToDoRecord(long externalToDoId) 
	{
	 	try
		{ 
			Cursor tmpCursor = db.query(DATABASE_TABLE_TODOS, new String[]{"*"}, "ExternalToDoId="+externalToDoId, null, null, null, "ToDoName");
			if (tmpCursor!=null)
			{
			tmpCursor.moveToFirst();
			}

			return tmpCursor;
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error getServicesRecord " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}
	
	public Cursor getModifiedToDos()
	{
		try
		{ 
			// The selection uses UserId, not the Modified column: a row is returned once its
			// UserId is anything but -1, for example after updateToDo sets one. Rows with a NULL
			// UserId are also left out, because NULL != -1 is not true in SQL.
			Cursor tmpCursor = db.query(DATABASE_TABLE_TODOS, new String[]{"*"}, "UserId != -1", null, null, null, null);
			if (tmpCursor!=null)
			{
			tmpCursor.moveToFirst();
			}
			return tmpCursor;
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error getModifiedToDos " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}

	public Cursor getToDoRecords(String externalCaseId, String userId, String StatusCode) 
	{
		if (StatusCode==null)
		{
			StatusCode = Constants.TODO_STATUS_ALL;
		}
	 	try
		{ 
			Cursor tmpCursor;
			if (StatusCode.equals(Constants.TODO_STATUS_ALL))
			{
				// The userId argument is matched against ParaId, not UserId. Start is text, so
				// ascending order is string order, which follows time order only when every value
				// uses one fixed-width format.
				tmpCursor = db.query(DATABASE_TABLE_TODOS, new String[]{"*"}, "ExtCaseId = ? AND ParaId = ?", new String[]{String.valueOf(externalCaseId), String.valueOf(userId)}, null, null, "Start asc");
				if (tmpCursor!=null)
				{
					tmpCursor.moveToFirst();
				}

			}	
			else
			{
				// Same query with the status code bound as a third argument; the arguments must
				// stay in the order of the ? marks.
				tmpCursor = db.query(DATABASE_TABLE_TODOS, new String[]{"*"}, "ExtCaseId = ? AND ParaId = ? AND StatusCode = ?", new String[]{String.valueOf(externalCaseId), String.valueOf(userId), StatusCode}, null, null, "Start asc");
				if (tmpCursor!=null)
				{
					tmpCursor.moveToFirst();
				}
			}

			return tmpCursor;
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error getToDoRecords " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}

	}


	public void updateToDo(PatientToDo ptd) 
	{
		ContentValues contentValues = new ContentValues();
		// Only these six columns change, so Modified and Deleted keep their values. A UserId other
		// than -1 is what makes the row appear in getModifiedToDos.
		contentValues.put("StatusCode", ptd.getStatusCode());
		contentValues.put("Remarks", ptd.getRemarks());
		contentValues.put("TimeOfToDo", ptd.getTimeOfToDoAsString());
		contentValues.put("TimeOfDocumentation", ptd.getTimeOfDocumentationAsString());
		contentValues.put("IsWithEmployee", ptd.getIsWithEmployee());
		contentValues.put("UserId", ptd.getUserId());
		// Updates every row with this ExternalToDoId. The returned count is ignored, and errors
		// are not wrapped or logged.
		db.update(DATABASE_TABLE_TODOS, contentValues, "ExternalToDoId = ?", 
				new String[] { String.valueOf(ptd.getExternalToDoId()) });
	}

	public Cursor getServicesRecord(long serviceId) throws SQLiteException
	{
		try
		{ 
			// Returns every Services row with this id, sorted by name. insertPatServiceRecord
			// relies on the count being 1 and on the cursor already standing on the first row.
			Cursor tmpCursor = db.query(DATABASE_TABLE_SERVICES, new String[]{"*"}, KEY_SERVICEID+"="+ serviceId, null, null, null, "ServiceName");
			if (tmpCursor!=null)
			{
				tmpCursor.moveToFirst();
			}
			return tmpCursor;
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error getServicesRecord " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}

	public Cursor getFavoritesRecords(String favorites, String categories, String searchText) throws SQLiteException 
	{
		// Ids are split on ';' and bound one per placeholder. ServiceId's integer affinity lets
		// the bound text match stored numbers. An empty favorites string still gives one empty
		// argument, which matches no integer id.
		String[] favoriteIds = trimmed(favorites.split(";"));
		String selection;
		String[] selectionArgs;

		// search text is bound as a parameter
		if (categories.length()>0)
		{
			String[] cats = trimmed(categories.split(";"));
			selection = KEY_SERVICEID +" in ( "+placeholders(favoriteIds.length)+") and "+SERVICE_NAME+" like ? and CategoryId in ("+placeholders(cats.length)+")";
			selectionArgs = new String[favoriteIds.length + 1 + cats.length];
			System.arraycopy(favoriteIds, 0, selectionArgs, 0, favoriteIds.length);
			// The surrounding % signs match the text anywhere in the name, and SQLite's LIKE
			// ignores letter case for ASCII. A null searchText becomes the pattern %null%.
			selectionArgs[favoriteIds.length] = "%"+searchText+"%";
			System.arraycopy(cats, 0, selectionArgs, favoriteIds.length + 1, cats.length);
		}
		else
		{
			// With no categories, the category filter is left out entirely.
			selection = KEY_SERVICEID +" in ( "+placeholders(favoriteIds.length)+") and "+SERVICE_NAME+" like ? ";
			selectionArgs = new String[favoriteIds.length + 1];
			System.arraycopy(favoriteIds, 0, selectionArgs, 0, favoriteIds.length);
			selectionArgs[favoriteIds.length] = "%"+searchText+"%";
		}

		try
		{ 
			Cursor tmpCursor = db.query(DATABASE_TABLE_SERVICES, new String[]{"*"}, selection, selectionArgs, null, null, SERVICE_NAME);
			if (tmpCursor!=null)
			{
				tmpCursor.moveToFirst();
			}
			return tmpCursor;
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error getServicesRecord " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}
	
	public Cursor getServicesRecordsOfSameTyp(Service service, long organisationUnitId) throws SQLiteException
	{
		// The three numeric values are put into the SQL as literals, while the unit is bound. A
		// null unit is bound as the text null through String.valueOf.
		String timeRelevant = String.valueOf(service.getTimeRelevant());
		String categoryId = String.valueOf(service.getCategoryId());
		String noPatient = service.getNoPatient()?"1":"0";
		String unit = service.getUnit();
		// SubServiceIds is 'null' compares with the four-letter text, not with SQL NULL. Only
		// services whose SubServiceIds was stored as that text match; a NULL column does not.
		String selection = "OrganisationUnitId = " + organisationUnitId + " " +
						   "AND TimeRelevant = " + timeRelevant + " " +
						   "AND NoPatient = " + noPatient + " " +
						   "AND CategoryId = " + categoryId + " " +
						   "AND SubServiceIds is 'null' " +
						   "AND Unit = ?" ;
		
		try
		{ 
			Cursor tmpCursor = db.query(DATABASE_TABLE_SERVICES, new String[]{"*"}, selection, new String[]{String.valueOf(unit)}, null, null, SERVICE_NAME);
			if (tmpCursor!=null)
			{
				tmpCursor.moveToFirst();
			}
			return tmpCursor;
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error getServicesRecord " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}


	public Cursor getServicesRecord(long organisationUnitId, String searchText, String catalogs) throws SQLiteException
	{
		// This method splits catalogs on commas, while the other id lists here use ';'. Example:
		// catalogs 4, 7 and searchText x give arguments %x%, %x%, 4, 7 for the name, code and two
		// CategoryId placeholders.
		String[] catalogIds = trimmed(catalogs.split(","));
		String[] selectionArgs = new String[catalogIds.length + 2];
		selectionArgs[0] = "%"+searchText+"%";
		selectionArgs[1] = "%"+searchText+"%";
		System.arraycopy(catalogIds, 0, selectionArgs, 2, catalogIds.length);
		try
		{ 
			// NoPatient = 0 leaves out services flagged 1, which getServicesRecordNoPatient lists,
			// and also rows where NoPatient is NULL.
			Cursor tmpCursor = db.query(DATABASE_TABLE_SERVICES, new String[]{"*"},"(ServiceName LIKE ? OR " +
					"Code LIKE ?) AND " +
					"CategoryId in ("+placeholders(catalogIds.length)+") AND " +
					"OrganisationUnitId = "+organisationUnitId +" AND " +
					"NoPatient = 0"
					, selectionArgs, null, null, "ServiceName");
			tmpCursor.moveToFirst();

			return tmpCursor;
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error getServicesRecord " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}
	
	public Cursor getServicesRecordNoPatient(long organisationUnitId)
		throws SQLiteException
	{
		try
		{
			// Only ServiceId and ServiceName are selected, so callers can read just positions 0
			// and 1.
			Cursor tmpCursor = db.query(DATABASE_TABLE_SERVICES,
						new String[]{"ServiceId", "ServiceName"},
						"OrganisationUnitId = "+organisationUnitId+" AND " +
								"NoPatient = 1",
						null, null, null, "ServiceName");
			tmpCursor.moveToFirst();
			
			return tmpCursor;
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error getServicesRecordNoPatient " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}

	public Cursor getPatServicesRecord(long caseId) throws SQLiteException 
	{
		try
		{ 						
			Cursor tmpCursor;
			// A negative caseId returns every PatServices row. TimeOfService is text, so the rows
			// are ordered by string comparison.
			if (caseId>=0)
			{
				tmpCursor = db.query(DATABASE_TABLE_PATSERVICES, new String[]{"*"}, "CaseId == "+caseId, null, null, null, "TimeOfService");
			}
			else
			{
				tmpCursor = db.query(DATABASE_TABLE_PATSERVICES, new String[]{"*"}, null, null, null, null, "TimeOfService");
			}
			
			tmpCursor.moveToFirst();
			return tmpCursor;
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error getPatServicesRecord " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}

	}
	
	public Cursor getUserServicesRecord(long userId) throws SQLiteException 
	{
		try
		{ 		
			Cursor tmpCursor = null;
			// For a negative userId no query runs and null is returned. getPatServicesRecord
			// returns all rows in the same case instead.
			if (userId>=0)
			{

				tmpCursor = db.query(DATABASE_TABLE_PATSERVICES, new String[]{"*"}, "UserId  = "+userId, null, null, null, "TimeOfService");

			}
			
			if (tmpCursor!=null)
			{
				tmpCursor.moveToFirst();
			}

			return tmpCursor;
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error getUserServicesRecord " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}
	
	public Cursor getMessagesOfUser(long userId, long myUserId) 
	{
		try
		{ 		
			// Selects both directions of the conversation between the two users, excluding deleted
			// messages and rows with a NULL Deleted. Without ORDER BY, the row order is whatever
			// SQLite produces.
			Cursor tmpCursor = db.query(DATABASE_TABLE_MESSAGES, 
										new String[]{"*"}, 
										" ((SenderId  = "+userId 
										+ " AND RecipientId = " 
										+ myUserId 
										+ ") Or (SenderId = " 
										+ myUserId 
										+ " AND RecipientId = "
										+ userId 
										+ ")) AND Deleted = 0", 
										null, null, null, null);
			
			if (tmpCursor!=null)
			{
				tmpCursor.moveToFirst();
			}

			return tmpCursor;
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error getMessagesOfUser " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}
	
	public Cursor getUnreadMessagesOfUser(long userId, long otherUserId) 
	{
		try
		{ 		
			// Selects unread, undeleted messages sent to userId by anyone except otherUserId. READ
			// reaches the Read column because SQLite column names ignore case.
			Cursor tmpCursor = db.query(DATABASE_TABLE_MESSAGES, 
										new String[]{"*"}, 
										" (RecipientId = " + userId 
										+ " And SenderId <> " 
										+ otherUserId 
										+ ") AND READ = 0 AND Deleted = 0", 
										null, null, null, null);
			
			if (tmpCursor!=null)
			{
				tmpCursor.moveToFirst();
			}

			return tmpCursor;
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error getMessagesOfUser " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}

	public void updatePatServiceRecord(long serviceNumber, int quantity, double price, String timeOfService, String timeOfDocumentation) 
	{
			// Changes quantity, price and both times of the row with this ServiceNumber. The
			// copied service name, unit, code and details keep their values, and errors propagate
			// unwrapped.
			ContentValues contentValues = new ContentValues();
			contentValues.put("Quantity", quantity);
			contentValues.put("Price", price);
			contentValues.put("TimeOfService", timeOfService);
			contentValues.put("TimeOfDocumentation", timeOfDocumentation);
			db.update(DATABASE_TABLE_PATSERVICES, contentValues, "ServiceNumber = ?", 
					new String[] { String.valueOf(serviceNumber) });
	}
	
	public void movePatServiceRecord(long serviceNumber, long caseId) 
	{
			// Reassigning CaseId makes the row appear under the new case in getPatServicesRecord.
			ContentValues contentValues = new ContentValues();
			contentValues.put("CaseId", caseId);
			db.update(DATABASE_TABLE_PATSERVICES, contentValues, "ServiceNumber = ?", 
					new String[] { String.valueOf(serviceNumber) });
	}
	
	public void updatePatientFavorites(long caseId, String favorites) 
	{
			// Setting Modified to 1 is what puts the patient into getModifiedPatientRecords.
			// resetPatientModified clears the flag, so it has to run after the modified rows were
			// read, or the change drops out of that list.
			ContentValues contentValues = new ContentValues();
			contentValues.put("Favorites", favorites);
			contentValues.put("Modified", 1);
			db.update(DATABASE_TABLE_PATIENT, contentValues, "CaseId = ?", 
					new String[] { String.valueOf(caseId) });
	}
	
	public void resetPatientModified(long caseId)
	{
		// Clears the flag on every Patients row with this CaseId.
		ContentValues contentValues = new ContentValues();
		contentValues.put("Modified", 0);
		db.update(DATABASE_TABLE_PATIENT, contentValues, "CaseId = ?", 
				new String[] { String.valueOf(caseId) });

		
	}

	public Cursor getPatientRecordOfExtCase(String externalCaseId) throws SQLiteException 
	{
		try
		{ 
			// Unlike getPatientRecord, the cursor is returned unmoved, before the first row. A
			// null id is searched for as the text null.
			return db.query(DATABASE_TABLE_PATIENT, new String[]{"*"}, "ExtCaseId = ?", new String[]{String.valueOf(externalCaseId)}, null, null, "Name");
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error getPatientRecordOfExtCase " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}

	}

	public Cursor getPatientRecord(long caseId) throws SQLiteException 
	{
		try
		{ 
			Cursor tmpCursor;
			// A negative caseId lists every patient, sorted by Name.
			if (caseId>=0)
			{
				tmpCursor = db.query(DATABASE_TABLE_PATIENT, new String[]{"*"}, "CaseId = "+caseId, null, null, null, "Name");
			}
			else
			{
				tmpCursor = db.query(DATABASE_TABLE_PATIENT, new String[]{"*"}, null, null, null, null, "Name");
			}
			tmpCursor.moveToFirst();
			return tmpCursor;
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error getPatientRecord " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}


	public Cursor getPatientRecord(long unitId, int stationId, String searchText, int filterMode) throws SQLiteException 
	{
		String selection;
		String[] selectionArgs;
		switch (filterMode)
		{
		case Constants.SEARCH_NAME_ABD_FIRSTNAME:
			// Each mode is a prefix match. For example, searchText Ab with SEARCH_NAME_ONLY and
			// unitId 5 gives (Name LIKE ?) AND OrganisationUnitId = 5 with the argument Ab%.
			selection = "(Name LIKE ? OR FirstName LIKE ?) AND OrganisationUnitId = "+unitId;
			selectionArgs = new String[]{searchText+"%", searchText+"%"};
			break;
		case Constants.SEARCH_NAME_ONLY:
			selection = "(Name LIKE ?) AND OrganisationUnitId = "+unitId;
			selectionArgs = new String[]{searchText+"%"};
			break;
		case Constants.SEARCH_FIRSTNAME_ONLY:
			selection = "(FirstName LIKE ?) AND OrganisationUnitId = "+unitId;
			selectionArgs = new String[]{searchText+"%"};
			break;
		// Any other filterMode falls back to the name-or-first-name search.
		default:
			selection = "(Name LIKE ? OR FirstName LIKE ?) AND OrganisationUnitId = "+unitId;
			selectionArgs = new String[]{searchText+"%", searchText+"%"};
		}

		try
		{
			Cursor tmpCursor;
			// A stationId of 0 or less means no station filter.
			if (stationId > 0)
			{
				tmpCursor = db.query(DATABASE_TABLE_PATIENT, new String[]{"*"}, selection+" AND StationId = "+stationId, selectionArgs, null, null, "Name");
			}
			else
			{
				tmpCursor = db.query(DATABASE_TABLE_PATIENT, new String[]{"*"}, selection, selectionArgs, null, null, "Name");
			}
			tmpCursor.moveToFirst();
			return tmpCursor;
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
			LEFA.writeLog("Error getPatientRecord " + e.toString());
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}

	public Cursor getPatientRecordsOfUser(long unitId, String careIdsOfUser, String searchText, int filterMode) throws SQLiteException 
	{
		// careIdsOfUser is comma-separated. Integer.parseInt throws NumberFormatException,
		// uncaught here, for any entry that is not a plain integer, including an empty string or
		// one with spaces. As a result, only integer text reaches the IN list.
		String[] careIds = careIdsOfUser.split(",");
		int[] idsOfUser = new int[careIds.length];
		String caseIds  = "(";
		for (int i= 0; i< careIds.length; i++)
		{
			idsOfUser[i] = Integer.parseInt(careIds[i]);
			caseIds += careIds[i]+",";
		}
		
		// Replaces the trailing comma with the closing bracket: 12,34 first builds (12,34, and
		// then becomes (12,34).
		caseIds = caseIds.substring(0, caseIds.length()-1)+ ")";


		String selection;
		String[] selectionArgs;
		switch (filterMode)
		{
		case Constants.SEARCH_NAME_ABD_FIRSTNAME:
			selection = "(Name LIKE ? OR FirstName LIKE ?) AND OrganisationUnitId = "+unitId;
			selectionArgs = new String[]{searchText+"%", searchText+"%"};
			break;
		case Constants.SEARCH_NAME_ONLY:
			selection = "(Name LIKE ?) AND OrganisationUnitId = "+unitId;
			selectionArgs = new String[]{searchText+"%"};
			break;
		case Constants.SEARCH_FIRSTNAME_ONLY:
			selection = "(FirstName LIKE ?) AND OrganisationUnitId = "+unitId;
			selectionArgs = new String[]{searchText+"%"};
			break;
		default:
			selection = "(Name LIKE ? OR FirstName LIKE ?) AND OrganisationUnitId = "+unitId;
			selectionArgs = new String[]{searchText+"%", searchText+"%"};
		}
		
		try
		{
			Cursor tmpCursor;
			// The numbers are compared against ExtCaseId, a text column. Its text affinity turns
			// each of them into text such as '12' before comparing.
			tmpCursor = db.query(DATABASE_TABLE_PATIENT, new String[]{"*"}, selection +" AND ExtCaseId IN "+caseIds, 
								 selectionArgs, null, null, "Name");
			tmpCursor.moveToFirst();
			return tmpCursor;
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
			LEFA.writeLog("Error getPatientRecord " + e.toString());
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}


	public Cursor getModifiedPatientRecords()
	{
		Cursor tmpCursor = null;
	 	try
		{ 
		// As in getModifiedMessages, a failed query yields null, and a successful cursor is not
		// moved to its first row.
		tmpCursor = db.query(DATABASE_TABLE_PATIENT, new String[]{"*"}, " Modified = 1", null, null, null, "Name");
		}
		catch (SQLiteException e)
		{

		}
		return tmpCursor;		
	}

	public Cursor getUserRecord(long userId) throws SQLiteException 
	{
		try
		{ 
			Cursor tmpCursor;
			// A negative userId returns all users, sorted by UserName.
			if (userId>=0)
			{
				tmpCursor = db.query(DATABASE_TABLE_USERS, new String[]{"*"}, "UserID = "+userId, null, null, null, "UserName");
			}
			else
			{
				tmpCursor = db.query(DATABASE_TABLE_USERS, new String[]{"*"}, null, null, null, null, "UserName");
			}
			tmpCursor.moveToFirst();
			return tmpCursor;
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error getUserRecord " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}

	public Cursor getStationRecord(long stationId) throws SQLiteException 
	{
		try
		{ 
			Cursor tmpCursor;
			// Only StationId and StationName are returned. A negative id lists all stations,
			// whatever their unit.
			if (stationId>=0)
			{
				tmpCursor = db.query(DATABASE_TABLE_STATIONS, new String[]{"StationId","StationName"}, "StationID = "+stationId, null, null, null, "StationName");
			}
			else
			{
				tmpCursor = db.query(DATABASE_TABLE_STATIONS, new String[]{"StationId","StationName"}, null, null, null, null, "StationName");
			}
			tmpCursor.moveToFirst();		
			return tmpCursor;
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error getStationRecord " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}
	
	public Cursor getCategoryRecord(int unitId, int categoryId) throws SQLiteException 
	{
		try
		{ 
			Cursor tmpCursor;
			// A non-negative categoryId ignores unitId entirely; only a negative one lists the
			// unit's categories.
			if (categoryId>=0)
			{
				tmpCursor = db.query(DATABASE_TABLE_CATEGORIES, new String[]{"CategoryId","CategoryName"}, "CategoryID = "+categoryId, null, null, null, "CategoryName");
			}
			else
			{ 
				tmpCursor = db.query(DATABASE_TABLE_CATEGORIES, new String[]{"CategoryId","CategoryName"}, "OrganisationUnitId = "+unitId, null, null, null, "CategoryName");
			}
			tmpCursor.moveToFirst();		
			return tmpCursor;
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error getCategoryRecord " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}
	
	public Cursor getCategoryRecord(int unitId, String categoryIds) throws SQLiteException 
	{
		// Ids are ';'-separated and bound one per placeholder, and both filters must hold. For
		// example, 3; 8 gives CategoryId in (?,?) with arguments 3 and 8.
		String[] ids = trimmed(categoryIds.split(";"));
		

		
		
		try
		{ 
			Cursor tmpCursor;

				tmpCursor = db.query(DATABASE_TABLE_CATEGORIES, new String[]{"CategoryId","CategoryName"}, "OrganisationUnitId = "+unitId+" and CategoryId in ("+placeholders(ids.length)+")", ids, null, null, "CategoryName");
			
			tmpCursor.moveToFirst();		
			return tmpCursor;
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error getCategoryRecord " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}

	public Cursor getStationRecord(int unitId, int stationId) throws SQLiteException 
	{
		try
		{ 
			Cursor tmpCursor;
			// A non-negative stationId ignores unitId; only a negative one lists the unit's
			// stations.
			if (stationId>=0)
			{
				tmpCursor = db.query(DATABASE_TABLE_STATIONS, new String[]{"StationId","StationName"}, "StationId = "+stationId, null, null, null, "StationName");
			}
			else
			{ 
				tmpCursor = db.query(DATABASE_TABLE_STATIONS, new String[]{"StationId","StationName"}, "OrganisationUnitId = "+unitId, null, null, null, "StationName");
			}
			tmpCursor.moveToFirst();		
			return tmpCursor;
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error getStationRecord " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}

	public Cursor getOrganisationUnitRecords() throws SQLiteException
	{
		try
		{ 
			// Lists every unit, sorted by name, with no catalog filter.
			Cursor tmpCursor = db.query(DATABASE_TABLE_ORGANISATIONUNITS, new String[]{"OrganisationUnitId","OrganisationUnitName"}, null, null, null, null, "OrganisationUnitName");
			tmpCursor.moveToFirst();		
			return tmpCursor;
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error getOrganisationUnitRecord " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}
	
	/**
	 * The entries of catalogIds are bound against CategoryId, not against OrganisationUnitId. DISTINCT
	 * collapses the one row per matching category that the join produces for each unit.
	 */
	public Cursor getOrganisationUnitRecords(String catalogIds) throws SQLiteException
	{
		String[] ids = trimmed(catalogIds.split(";"));
		
		
		// CategoryId needs no table prefix here, because of the two joined tables only Categories
		// has that column.
		String sql = "Select DISTINCT OrganisationUnits.OrganisationUnitId, " +
				"OrganisationUnits.OrganisationUnitName " +
				"From OrganisationUnits " + 
				" inner Join Categories " +
				" on OrganisationUnits.OrganisationUnitId=Categories.OrganisationUnitId where CategoryId in ("+placeholders(ids.length)+") ORDER BY OrganisationUnitName";
		
		try
		{ 
			Cursor tmpCursor = db.rawQuery(sql, ids);
			tmpCursor.moveToFirst();		
			return tmpCursor;
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error getOrganisationUnitRecord " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}
	
	public Cursor getOrganisationUnitRecord(int unitId) throws SQLiteException
	{
		try
		{ 
			// Duplicate ids in OrganisationUnits would return several rows here.
			Cursor tmpCursor = db.query(DATABASE_TABLE_ORGANISATIONUNITS, new String[]{"OrganisationUnitId","OrganisationUnitName"}, "OrganisationUnitId = "+unitId, null, null, null, "OrganisationUnitName");
			tmpCursor.moveToFirst();		
			return tmpCursor;
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
				LEFA.writeLog("Error getOrganisationUnitRecord " + e.toString());		
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}
	
	public Cursor getWarningRecord(long warningId)
	{
		try
		{
			// The order argument is the text null, so the SQL reads ORDER BY null. That sorts by a
			// constant and leaves the row order unspecified.
			Cursor tmpCursor = db.query(Constants.DATABASE_TABLE_WARNINGS, new String[]{"*"}, "WarningId = "+warningId, null, null, null, "null" );
			tmpCursor.moveToFirst();
			return tmpCursor;
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
			LEFA.writeLog("Error getWarningRecord " + e.toString());
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}

	public Cursor getWarningRecordFromCase(String extCaseId)
	{
		try
		{
			// A null extCaseId is looked up as the text null. Every warning of the case is
			// returned, whatever its Active or Deleted value.
			Cursor tmpCursor = db.query(Constants.DATABASE_TABLE_WARNINGS, new String[]{"*"}, "ExtCaseId = ?", new String[]{String.valueOf(extCaseId)}, null, null, null );
			tmpCursor.moveToFirst();
			return tmpCursor;
		}
		catch (SQLiteException e)
		{
			if (logLevel!=0)
			{
			LEFA.writeLog("Error getWarningRecord " + e.toString());
			}
			throw new SQLiteErrorException(e.getLocalizedMessage());
		}
	}
	
}
