/*
 * Moves data between a REST back end and the app's local database, and turns both into model
 * objects for the screens. Incoming sync methods fetch records changed since a timestamp and
 * replace each matching local row by deleting and re-inserting it; an empty timestamp first clears
 * the table. Outgoing sync methods read locally flagged rows, send them as JSON, and clear the
 * flag or the row only when the server accepts. Write methods choose server or local storage from
 * the online and auto-sync flags in CombinedView, and each method opens and closes its own
 * DBHelperLefa, so calls share no database state.
 */
package ch.ralratec.lefa.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import ch.ralratec.lefa.Constants;
import ch.ralratec.lefa.DBHelperLefa;
import ch.ralratec.lefa.Installation;
import ch.ralratec.lefa.RestfullClient;
import ch.ralratec.lefa.SynchronizeErrorException;
import ch.ralratec.lefa.activities.CombinedView;
import ch.ralratec.lefa.activities.LEFA;
import ch.ralratec.lefa.classes.Course;
import ch.ralratec.lefa.classes.Curve;
import ch.ralratec.lefa.classes.CurveData;
import ch.ralratec.lefa.classes.LogClass;
import ch.ralratec.lefa.classes.MediRichten;
import ch.ralratec.lefa.classes.Medication;
import ch.ralratec.lefa.classes.Message;
import ch.ralratec.lefa.classes.OrgUnits;
import ch.ralratec.lefa.classes.PatService;
import ch.ralratec.lefa.classes.Patient;
import ch.ralratec.lefa.classes.PatientToDo;
import ch.ralratec.lefa.classes.QA;
import ch.ralratec.lefa.classes.Service;
import ch.ralratec.lefa.classes.TextBlock;
import ch.ralratec.lefa.classes.UploadImage;
import ch.ralratec.lefa.classes.User;
import ch.ralratec.lefa.classes.Warning;
import ch.ralratec.lefa.classes.Wound;
import ch.ralratec.lefa.classes.WoundDetail;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import lefa.ralratec.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetData {

    /**
     * Fetches the server clock and parses "GetServerTimeResult" with the shared global date
     * format. Any failure yields null, and the cause is never reported: a network error, a missing
     * key and unparseable text all look the same. Callers must therefore check for null before
     * comparing or formatting the result.
     */
    public static Date getServertime(String urlLefa) {
        Date servertime = null;
        try {
            JSONObject json = RestfullClient.connect(urlLefa);
            String time = json.getString("GetServerTimeResult");
            servertime =  Constants.globalDateFormat.parse(time);
        } catch (Exception e) {
        }
        return servertime;
    }

    /**
     * Turns each entry of "GetPropertiesCollectionResult" into a two-key map, with "Authorisation"
     * taken from uuid and "UserFavorites" from userFavorites. Any error, even a single entry
     * missing one key, discards the list built so far. It then surfaces as a
     * SynchronizeErrorException with no message, so callers get either the full list or nothing.
     */
    public static ArrayList<HashMap<String, String>> getAuthorisation(String url) throws Exception {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        JSONObject json = null;
        try {
            json = RestfullClient.connect(url);
            JSONArray posts = json.getJSONArray("GetPropertiesCollectionResult");
            for (int i = 0; i < posts.length(); i++) {
                json = posts.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                map.put("Authorisation", json.getString("uuid"));
                map.put("UserFavorites", json.getString("userFavorites"));
                list.add(map);
            }
        } catch (Exception e) {
            throw new SynchronizeErrorException();
        }

        return list;
    }

    /**
     * Pulls messages changed since date into the local Messages table and returns how many rows
     * were inserted. Unlike copyToLocalDB it never throws for a database or JSON failure: the
     * outer handler prints the error and returns the count reached so far. A caller therefore
     * cannot tell a partial run from a short list.
     */
    static long copyMessagesToDB(Context context, String baseUrl, String date) {
        JSONObject json;
        long messages = 0;

        json = RestfullClient.connect(baseUrl + "ServiceVersion");
        int version = 0;
        try {
            // A reply without "getServiceVersionResult" leaves version at 0. That falls below the
            // threshold, so message sync is skipped instead of failing.
            version = json.getInt("getServiceVersionResult");
        } catch (Exception e) {
        }
        // Servers reporting a version below 2028 get no message sync. The method returns 0 before
        // a database connection is opened or any table is touched.
        if (version < 2028) {
            return 0;
        }

        // An empty date selects a full resync. The Messages table is cleared further down, and the
        // fixed timestamp takes the date's place in the request path.
        boolean full_resync = date.equals("");
        if (full_resync) {
            date = "20000101000000000"; //quasi ohne Vergleichsdatum
        }

        DBHelperLefa dbh = new DBHelperLefa(context);
        try {
            if (dbh.openReadWrite() != null) {

                // Colons in the timestamp become 'x' before it goes into the URL path, so "10:15"
                // is sent as "10x15". The list requests in copyToLocalDB send the date unchanged.
                String url = baseUrl + "ModifiedMessageList/" + date.replace(":", "x");

                json = RestfullClient.connect(url);

                // The wipe runs after the list request returns and before the result array is
                // read. A reply without "GetModifiedMessageCollectionResult" therefore leaves the
                // table empty and ends the method through the outer handler with a count of 0.
                if (full_resync) {
                    dbh.deleteAll("Messages");
                }

                JSONArray posts = json.getJSONArray("GetModifiedMessageCollectionResult");

                for (int j = 0; j < posts.length(); j++) {
                    json = posts.getJSONObject(j);
                    ContentValues cv = new ContentValues();

                    // The server's MessageId is stored as ExtMessageId, while UUID is the key used
                    // to find and replace an existing local copy.
                    cv.put("UUID", json.getString("UUID"));
                    cv.put("ExtMessageId", json.getInt("MessageId"));
                    cv.put("SenderId", json.getString("SenderId"));
                    cv.put("RecipientId", json.getString("RecipientId"));
                    cv.put("Sent", json.getString("Sent"));
                    // TimeSent and TimeRead are optional. When either key is missing, getString
                    // throws, the catch leaves the column out of the row, and the insert gets
                    // whatever default the table defines.
                    try {
                        cv.put("TimeSent", json.getString("TimeSent"));
                    } catch (Exception e) {
                    }
                    cv.put("Read", json.getString("Read"));
                    try {
                        cv.put("TimeRead", json.getString("TimeRead"));
                    } catch (Exception e) {
                    }
                    cv.put("Created", json.getString("Created"));
                    cv.put("LastModified", json.getString("LastModified"));
                    cv.put("Deleted", json.getInt("Deleted"));
                    cv.put("Content", json.getString("Content"));
                    // A row with the same UUID is deleted before the insert, so a message sent
                    // again replaces its local copy instead of duplicating it. The delete runs
                    // only when exactly one row matches; with two or more matching rows nothing is
                    // removed first.
                    Cursor cur = dbh.getMessageRecord(json.getString("UUID"));
                    if (cur != null) {
                        if (cur.getCount() == 1) {
                            dbh.deleteMessageRecord(json.getString("UUID"));
                        }
                        cur.close();
                    }

                    // A failed insert is printed and not counted, and the loop moves on to the
                    // next message. One bad row therefore does not stop the rest, and the returned
                    // count stays below the array length.
                    try {
                        dbh.insertMessageRecord(cv);
                        messages += 1;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return messages;
    }

    /**
     * Synchronises one reference table, chosen by mode, from the server into the local database
     * using the records changed since date. Each branch fetches, optionally clears its table, then
     * for every entry deletes the row with the same id and inserts the new one. Any exception
     * closes the helper and is rethrown as SynchronizeErrorException with its localized message,
     * so callers see one failure type whatever the cause. A mode matching no case does nothing.
     */
    static void copyToLocalDB(Context context, String baseUrl, String date, int mode) {
        JSONObject json;

        boolean full_resync = date.equals("");
        if (full_resync) {
            date = "20000101000000000"; //quasi ohne Vergleichsdatum
        }

        DBHelperLefa dbh = new DBHelperLefa(context);
        try {
            // When the database cannot be opened for writing, the switch is skipped and the helper
            // is closed normally. Nothing is synchronised and no exception reaches the caller.
            if (dbh.openReadWrite() != null) {
                switch (mode) {
                    case Constants.WARNING_LIST:
                        String url = baseUrl + "ServiceVersion";
                        json = RestfullClient.connect(url);
                        // Only servers reporting version 1004 or higher receive warnings.
                        // writeWarnings stores them through its own database connection, separate
                        // from the one opened here.
                        int version = getCareServiceVersionNumber(baseUrl);
                        if (version >= 1004) {
                            url = baseUrl + "GetPatWarningsModified/" + date;
                            json = RestfullClient.connect(url);
                            writeWarnings(json.getJSONArray("GetPatWarningsResult"), context);
                        }
                        break;

                    case Constants.SERVICES_LIST:
                        json = RestfullClient.connect(baseUrl + "ServiceVersion");
                        int serviceVersion = 0;
                        try {
                            // An unreadable version reply leaves serviceVersion at 0, which
                            // selects the older unpaged ServiceList request below.
                            serviceVersion = json.getInt("getServiceVersionResult");
                        } catch (Exception e) {
                        }

                        if (full_resync) {
                            dbh.deleteAll("Services");
                        }
                        // On servers from 2027 on, services are paged: the number of changed
                        // records is fetched first, then fetched in ranges. A count that cannot be
                        // fetched or parsed falls back to 0, so no services are requested on this
                        // path, even after a full resync has just cleared the table.
                        if (serviceVersion >= 2027) {
                            url = baseUrl + "CountModifiedServices/" + date;
                            json = null;
                            int count = 0;
                            try {
                                json = RestfullClient.connect(url);
                                count = Integer.parseInt(json.getString("CountModifiedServicesResult"));
                            } catch (Exception ex) {
                                ex.getMessage();
                                count = 0;
                            }
                            if (count>0) {
                                // fetch the modified services in batches of 500
                                int maximal = Constants.NUMBER_OF_RECORDS;
                                // The loop runs maxIndex + 1 times, with maxIndex = count / batch
                                // size. With a batch size of 500 and a count of 1200, pages start
                                // at 0, 500 and 1000 and ask for 500, 500 and 200 records; only
                                // the last start meets start + 499 > 1200, so it gets the
                                // remainder. With a count of exactly 1000, the third pass starts
                                // at 1000 and asks for 0 records.
                                int maxIndex = count/maximal;
                                for (int index = 0; index <= maxIndex; index++) {
                                    int start = index * maximal;
                                    int anzahlProbatch = (start + maximal - 1) > count ? count - start : maximal;
                                    // A failed page request becomes an empty JSON object. The
                                    // getJSONObject call that follows then throws, and the whole
                                    // sync ends through the outer handler instead of skipping the
                                    // page.
                                    try {
                                        url = baseUrl + "ServiceListPart/" + date + "/" + start + "/" + anzahlProbatch;
                                        json = RestfullClient.connect(url);
                                    } catch (Exception ex) {
                                        json = new JSONObject();
                                    }
                                    json = json.getJSONObject("GetServiceCollectionModifiedPartResult");
                                    String retcode = json.getString("Status");
                                    // A page whose Status is not "OK" stops the remaining pages
                                    // and carries the server's Error text in the exception. Pages
                                    // written before it stay in the table, since each was
                                    // committed through writeService.
                                    if (!retcode.equals("OK")) {
                                        String retmessage = json.getString("Error");
                                        throw new SynchronizeErrorException(retmessage);
                                    } else {
                                        JSONArray posts = json.getJSONArray("ServiceReturn");
                                        writeService(posts,context);
                                    }
                                }
                            }
                        } else {
                            // Older servers deliver all changed services in one unpaged response,
                            // which writeService stores in one pass.
                            url = baseUrl + "ServiceList/" + date;
                            json = RestfullClient.connect(url);
                            JSONArray posts = json.getJSONArray("GetServiceCollectionModifiedResult");
                            writeService(posts, context);
                        }
                        break;

                    // Users are replaced by UserId. The JSON key "Favourites" is stored in the
                    // column "Favorites", and "ExtUserId" in "ExtuserId", so the JSON and column
                    // names differ.
                    case Constants.USER_LIST: // Users
                        url = baseUrl + "UserList/" + date;
                        json = RestfullClient.connect(url);

                        if (full_resync) {
                            dbh.deleteAll("Users");
                        }
                        JSONArray posts = json.getJSONArray("GetUserCollectionModifiedResult");

                        for (int j = 0; j < posts.length(); j++) {
                            json = posts.getJSONObject(j);
                            ContentValues cv = new ContentValues();
                            cv.put("UserId", json.getInt("UserId"));
                            cv.put("ParaIds", json.getString("ParaIds"));
                            cv.put("ExtuserId", json.getString("ExtUserId"));
                            cv.put("UserName", json.getString("UserName"));
                            cv.put("Visum", json.getString("Visum"));
                            cv.put("Password", json.getString("Password"));
                            cv.put("StationId", json.getInt("StationId"));
                            cv.put("PreferedServiceCatalog", json.getInt("PreferedServiceCatalog"));
                            cv.put("OrganisationUnitId",json.getInt("OrganisationUnitId"));
                            cv.put("Favorites", json.getString("Favourites"));
                            cv.put("SeesOnlyPreferedCatalog", json.getBoolean("SeesOnlyPreferedCatalog"));
                            cv.put("Locked", json.getBoolean("Locked"));
                            cv.put("MobileUser", json.getBoolean("MobileUser"));
                            cv.put("CanChangeOrgUnit", json.getBoolean("CanChangeOrgUnit"));
                            cv.put("AllowedCatalogIds", json.getString("AllowedCatalogIds"));
                            cv.put("PersonalCaseList", json.getString("PersonalCaseList"));
                            // The existing user row is removed only when the lookup returns
                            // exactly one row, as in the other branches.
                            Cursor cur = dbh.getUserRecord(json.getInt("UserId"));
                            if (cur != null) {
                                if (cur.getCount() == 1) {
                                    dbh.deleteUserRecord(json.getInt("UserId"));
                                }
                                cur.close();
                            }

                            // Only the user branch wraps its insert in a catch, so a failed user
                            // insert is printed and skipped. In the other branches a failed insert
                            // ends the sync through the outer handler.
                            try {
                                dbh.insertUserRecord(cv);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    case Constants.PATIENT_LIST: //Patients:
                        // The patient request includes Installation.id(context), so the server
                        // receives this installation's id along with the date.
                        url = baseUrl + "PatientListWithId/" + Installation.id(context) + "/" + date;
                        json = RestfullClient.connect(url);
                        if (full_resync) {
                            dbh.deleteAll("Patients");
                        }
                        JSONArray postsPat = json.getJSONArray("GetPatientCollectionModifiedWithIdResult");

                        for (int j = 0; j < postsPat.length(); j++) {
                            json = postsPat.getJSONObject(j);
                            int lcpatientId = json.getInt("PatientId");
                            String leavedate = json.getString("LeaveDate");
                            int caseid = json.getInt("CaseId");
                            int deleted = json.getInt("Deleted");
                            ContentValues cv = new ContentValues();
                            cv.put("PatientId", lcpatientId);
                            cv.put("Name", json.getString("Name"));
                            cv.put("FirstName", json.getString("FirstName"));
                            cv.put("Address", json.getString("Address"));
                            cv.put("PLZ", json.getString("PLZ"));
                            cv.put("Location", json.getString("Location"));
                            cv.put("StationId", json.getInt("StationId"));
                            cv.put("CaseId", json.getInt("CaseId"));
                            cv.put("ExtCaseId", json.getInt("ExtCaseId"));
                            cv.put("EntryDate", json.getString("EntryDate"));
                            cv.put("LeaveDate", leavedate);
                            cv.put("Birthday", json.getString("Birthday"));
                            cv.put("RoomNumber",json.getString("RoomNumber"));
                            cv.put("OrganisationUnitId", json.getInt("OrganisationUnitId"));
                            cv.put("Favorites", json.getString("Favourites"));
                            // Incoming patients are stored with Modified 0. A server copy thus
                            // never counts as a local change waiting for sendModifiedPatients.
                            cv.put("Modified", 0);
                            // Phone is optional. When the key is missing, the column is left out
                            // of the row.
                            try {
                                cv.put("Phone",json.getString("Phone"));
                            } catch (Exception e) {
                            }

                            // Patients are matched by CaseId, not by PatientId. The delete
                            // therefore removes the stored case, not every row that shares the
                            // PatientId.
                            Cursor cur = dbh.getPatientRecord(caseid);
                            if (cur != null) {
                                if (cur.getCount() == 1) {
                                    dbh.deletePatientRecord(caseid);
                                }
                                cur.close();
                            }

                            // The old row has already been deleted. A case is re-inserted only
                            // when its LeaveDate is not before now and its Deleted flag is 0, so
                            // discharged and deleted cases drop out of the local list. A LeaveDate
                            // that cannot be parsed leaves alreadyLeaved false, and the case is
                            // kept.
                            boolean alreadyLeaved=false;
                            try {
                                alreadyLeaved = Constants.globalDateFormat.parse(leavedate).before(new Date());
                            } catch (Exception e) {
                                // Ignore
                            }
                            if (!alreadyLeaved&&(deleted==0)) {
                                dbh.insertPatientRecord(cv);
                            }
                        }
                        break;

                    case Constants.ORGUNIT_LIST:     //Organisations
                        url = baseUrl + "OrganisationUnitList/" + date;
                        json = RestfullClient.connect(url);
                        if (full_resync) {
                            // The table is cleared only when a second read-write open succeeds,
                            // and the list is written whatever the result.
                            if (dbh.openReadWrite() != null) {
                                dbh.deleteAll("OrganisationUnits");
                            }
                        }

                        JSONArray postsO = json.getJSONArray("GetModifiedOrganisationUnitCollectionResult");

                        for (int j = 0; j < postsO.length(); j++) {
                            json = postsO.getJSONObject(j);
                            String OrgUnitName = json.getString("OrganisationUnitName");
                            int organisationUnitID = json.getInt("OrganisationUnitId");

                            Cursor cur = dbh.getOrganisationUnitRecord(organisationUnitID);
                            if (cur != null) {
                                if (cur.getCount() == 1) {
                                    dbh.deleteOrganisationUnitRecord(organisationUnitID);
                                }
                                cur.close();
                            }
                            // Organisation units are stored with only their id and name.
                            dbh.insertOrganisationRecord(organisationUnitID, OrgUnitName);
                        }
                        break;

                    case Constants.STATION_LIST:
                        url = baseUrl + "StationList/" + date;
                        json = RestfullClient.connect(url);
                        if (full_resync) {
                            if (dbh.openReadWrite() != null) {
                                dbh.deleteAll("Stations");
                            }
                        }

                        JSONArray postsS = json.getJSONArray("GetModifiedStationCollectionResult");

                        for (int j = 0; j < postsS.length(); j++) {
                            json = postsS.getJSONObject(j);
                            String stationName = json.getString("StationName");
                            // The station id is read as an int and widened to long, because the
                            // station record methods take a long.
                            long stationId = json.getInt("StationId");
                            int organisationUnitId = json.getInt("OrganisationUnitId");
                            Cursor cur = dbh.getStationRecord(stationId);
                            if (cur != null) {
                                if (cur.getCount() == 1) {
                                    dbh.deleteStationRecord(stationId);
                                }
                                cur.close();
                            }
                            dbh.insertStationRecord(stationId, organisationUnitId, stationName);
                        }
                        break;

                    case Constants.CATEGORY_LIST: // Categories
                        url = baseUrl + "CategoryList/" + date;
                        json = RestfullClient.connect(url);
                        if (full_resync) {
                            dbh.deleteAll("Categories");
                        }

                        JSONArray postsCat = json.getJSONArray("GetModifiedCategoryCollectionResult");
                        for (int j = 0; j < postsCat.length(); j++) {
                            json = postsCat.getJSONObject(j);
                            int categoryID = json.getInt("CategoryId");
                            // The existing category is looked up with 0 as the first argument and
                            // the category id as the second. insertCategoryRecord receives the raw
                            // JSON object, so DBHelperLefa does the mapping of its columns.
                            Cursor cur = dbh.getCategoryRecord(0,categoryID);
                            if (cur != null) {
                                if (cur.getCount() == 1) {
                                    dbh.deleteCategoryRecord(categoryID);
                                }
                                cur.close();
                            }
                            dbh.insertCategoryRecord(json);
                        }
                        break;

                    case Constants.TODO_LIST: // Todos
                        url = baseUrl + "ServiceVersion";
                        json = RestfullClient.connect(url);
                        try {
                            version = json.getInt("getServiceVersionResult");
                        } catch (Exception e) {
                            version = 0;
                        }

                        if (version >= 1003) {

                            if (full_resync) {
                                dbh.deleteAll("Todos");
                            }

                            url = baseUrl + "CountModifiedToDos/" + date;
                            json = null;
                            int count = 0;
                            try {
                                json = RestfullClient.connect(url);
                                count = Integer.parseInt(json.getString("CountModifiedToDosResult"));
                            } catch (Exception ex) {
                                ex.getMessage();
                                count = 0;
                            }

                            if (count>0) {
                                // fetch the modified todos in batches of 500
                                int maximal = Constants.NUMBER_OF_RECORDS;
                                int maxIndex = count/maximal;
                                for (int index = 0; index <= maxIndex; index++) {
                                    int start = index * maximal;
                                    int anzahlProbatch = (start + maximal - 1) > count ? count - start : maximal;
                                    try {
                                        url = baseUrl + "ToDoListModifiedPart/" + date + "/" + start + "/" + anzahlProbatch;
                                        json = RestfullClient.connect(url);
                                    } catch (Exception ex) {
                                        json = new JSONObject();
                                    }
                                    // Each page must carry Status "OK". Any other status stops the
                                    // sync with the server's Error text, and pages stored before
                                    // it remain.
                                    json = json.getJSONObject("GetTodoCollectionModifiedPartResult");
                                    String retcode = json.getString("Status");
                                    if (!retcode.equals("OK")) {
                                        String retmessage = json.getString("Error");
                                        throw new SynchronizeErrorException(retmessage);
                                    } else {
                                        JSONArray postsTodo = json.getJSONArray("ToDoList");
                                        writeToDos(postsTodo,context);
                                    }
                                }
                            }
                        } else {
                            url = baseUrl + "ToDoListModified/" + date;
                            json = RestfullClient.connect(url);
                            JSONArray postsTodo = json.getJSONArray("GetPatTodoCollectionModifiedResult");
                            writeToDos(postsTodo, context);
                        }
                        break;

                    default:
                        break;
                }

            }
        } catch (Exception e) {
            // The helper is closed before the exception is rethrown. The success path closes it
            // after the switch, so the connection is released on both paths.
            dbh.close();
            throw new SynchronizeErrorException(e.getLocalizedMessage());
        }
        dbh.close();
    }

    /**
     * Replaces warnings by WarningId. Every incoming entry removes its old row, but only entries
     * with Deleted 0 are inserted again, so a warning deleted on the server disappears locally.
     * The helper is opened here and closed in finally. Any error becomes a
     * SynchronizeErrorException with the original message, which copyToLocalDB wraps again.
     */
    private static void writeWarnings(JSONArray posts, Context context) {
        DBHelperLefa dbh = new DBHelperLefa(context).openReadWrite();
        try {
            for (int j = 0; j < posts.length(); j++) {
                JSONObject json = posts.getJSONObject(j);
                long warningId = json.getInt("WarningId");
                int deleted = json.getInt("Deleted");

                ContentValues cv = new ContentValues();
                cv.put("WarningId", warningId);
                cv.put("Active", json.getInt("Active"));
                cv.put("Deleted", deleted);
                cv.put("InHeader", json.getInt("InHeader"));
                // The warning is linked to a patient through ExtCaseId, which getPatients and
                // getActiveWarnings later look up. The JSON key "Text" is stored in the column
                // WarningText.
                cv.put("ExtCaseId", json.getString("ExtCaseId"));
                cv.put("Remarks", json.getString("Remarks"));
                cv.put("WarningText", json.getString("Text"));
                cv.put("Start", json.getString("Start"));
                cv.put("Stop", json.getString("Stop"));

                Cursor cur = dbh.getWarningRecord(warningId);
                if (cur != null) {
                    if (cur.getCount() == 1) {
                        dbh.deleteWarningRecord(warningId);
                    }
                    cur.close();
                }

                if (deleted == 0) {
                    dbh.insertRecord(Constants.DATABASE_TABLE_WARNINGS,cv);
                }
            }
        } catch (Exception e) {
            throw new SynchronizeErrorException(e.getMessage());
        } finally {
            dbh.close();
        }
    }

    /**
     * Replaces services by ServiceId in the same delete-then-insert way as writeWarnings. Only
     * entries with Deleted 0 are written back, so services deleted on the server vanish from the
     * local catalogue. Its own helper is closed in finally, and any failure is rethrown as
     * SynchronizeErrorException.
     */
    private static void writeService(JSONArray posts, Context context) {
        DBHelperLefa dbh = new DBHelperLefa(context).openReadWrite();
        try {
            for (int j = 0; j < posts.length(); j++) {
                JSONObject json = posts.getJSONObject(j);
                long serviceId = json.getInt("ServiceId");
                int deleted = json.getInt("Deleted");
                ContentValues cv = new ContentValues();
                cv.put("ServiceId", serviceId);
                cv.put("ServiceName", json.getString("ServiceName"));
                cv.put("Details",json.getString("Details"));
                cv.put("Code", json.getString("Code"));
                if(deleted==0) {
                    cv.put("CategoryId", json.getInt("CategoryId"));
                } else {
                    cv.put("CategoryId", -1);
                }
                cv.put("Price", json.getDouble("Price"));
                cv.put("SubServiceIds", json.getString("SubServiceIds"));
                cv.put("Deleted", deleted);
                cv.put("Quantity", json.getInt("Quantity"));
                // ExternalServiceId is always stored as an empty string, whatever the server
                // sends.
                cv.put("ExternalServiceId", "");
                cv.put("OrganisationUnitId", json.getInt("OrganisationUnitId"));
                cv.put("TimeRelevant", json.getInt("TimeRelevant"));
                cv.put("Unit", json.getString("Unit"));
                cv.put("NoPatient", json.getBoolean("NoPatient"));

                Cursor cur = dbh.getServicesRecord(serviceId);
                if (cur != null) {
                    if (cur.getCount() == 1) {
                        dbh.deleteServiceRecord(serviceId);
                    }
                    cur.close();
                }

                if (deleted == 0) {
                    dbh.insertServiceRecord(cv);
                }
            }
        } catch (Exception e) {
            throw new SynchronizeErrorException(e.getMessage());
        } finally {
            dbh.close();
        }
    }

    private static int writeToDos(JSONArray posts, Context context) {
        DBHelperLefa dbh = new DBHelperLefa(context).openReadWrite();
        Cursor cur;
        try {
            for (int j = 0; j < posts.length(); j++) {
                JSONObject json = posts.getJSONObject(j);
                ContentValues cv = new ContentValues();
                long todoid= json.getInt("ToDoId");
                cv.put("ExternalToDoId",todoid);
                cv.put("ParaId", json.getInt("ParaId"));
                cv.put("ExtCaseId", json.getString("ExtCaseId"));
                cv.put("ToDoName", json.getString("ToDoText"));
                cv.put("ToDoCategory" , json.getString("ToDoCategory"));
                cv.put("MO", json.getString("Mo"));
                cv.put("MI", json.getString("Mi"));
                cv.put("NA", json.getString("Na"));
                cv.put("AB", json.getString("Ab"));
                cv.put("StatusCode",json.getString("StatusCode"));
                cv.put("VisumCare",json.getString("VisumCare"));
                cv.put("Start",json.getString("Start"));
                cv.put("Stop",json.getString("Stop"));
                cv.put("Remarks",json.getString("Remarks"));
                cv.put("IsRefused",json.getInt("IsRefused"));
                cv.put("Deleted",json.getInt("IsDeleted"));
                cv.put("IsAbsentPatient",json.getInt("IsAbsentPatient"));

                // Any number of existing rows triggers the delete, unlike the other writers, which
                // require exactly one. The cursor is closed only after the insert.
                cur = dbh.getToDoRecord(todoid);
                if (cur!=null) {
                    if (cur.getCount()>0) {
                        cur.moveToFirst();
                        dbh.deleteToDoRecord(todoid);
                    }
                }
                dbh.insertToDoRecord(cv);
                if (cur!=null) {
                    cur.close();
                }
            }
        } catch (Exception e) {
            throw new SynchronizeErrorException(e.getMessage());
        } finally {
            dbh.close();
        }
        return 0;
    }

    /**
     * Appends a log row stamped with the current time in the global date format. A failed insert
     * is rethrown as SynchronizeErrorException, and in that case the helper is left open because
     * close comes after the try.
     */
    public static void writeLog(int Level, String Description, Context context) {
        DBHelperLefa dbh = new DBHelperLefa(context);
        dbh.openReadWrite();
        try {
            ContentValues cv = new ContentValues();
            cv.put("Created", Constants.globalDateFormat.format(new Date()));
            cv.put("Level", Level);
            cv.put("Description", Description);
            dbh.insertLogRecord(cv);

        } catch (Exception e) {
            throw new SynchronizeErrorException(e.getMessage());
        }
        dbh.close();
    }

    /**
     * Sends a changed service to the server. The price is rounded to two decimals first, so 3.456
     * becomes round(345.6) / 100 = 3.46. Quantity is sent as a string and Price as a number. A
     * JSONException while building the body is only printed, so the request can go out with fewer
     * fields. A refused update throws SynchronizeErrorException, which updatePatService catches to
     * fall back to the local table.
     */
    static void updateServiceRecord(String URLLefa, PatService ms) throws Exception {
        String serviceNumber = String.valueOf(ms.getPatServiceId());
        double d = Math.round(ms.getPrice() * 100.0) / 100.0;
        String timeOfService = ms.getTimeOfServiceAsString();
        String timeOfDoc = ms.getTimeOfDocumentationAsString();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ServiceNumber", serviceNumber);
            jsonObject.put("Quantity",Long.toString(ms.getQuantity()));
            jsonObject.put("Price",d);
            jsonObject.put("TimeOfService",timeOfService);
            jsonObject.put("TimeOfDocumentation", timeOfDoc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!RestfullClient.updateData(URLLefa + "PatService/" + serviceNumber, jsonObject)) {
            throw new SynchronizeErrorException();
        }
    }

    /**
     * Moves a recorded service to another case on the server by sending its new CaseId along with
     * both times. The result is the updateData answer as is; unlike updateServiceRecord, nothing
     * throws on refusal.
     */
    public static Boolean moveServiceRecord(String URLLefa, PatService ms) {
        String serviceNumber = String.valueOf(ms.getPatServiceId());
        String timeOfService = ms.getTimeOfServiceAsString();
        String timeOfDoc = ms.getTimeOfDocumentationAsString();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ServiceNumber", serviceNumber);
            jsonObject.put("TimeOfService", timeOfService);
            jsonObject.put("TimeOfDocumentation", timeOfDoc);
            jsonObject.put("CaseId", Long.toString(ms.getCaseId()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RestfullClient.updateData(URLLefa + "MovePatService/" + serviceNumber, jsonObject);
    }

    /**
     * Pushes a patient's favourites to the server. The result is true only when the JSON body was
     * built and the update was accepted. updateData is called before the && check, so the request
     * is sent even when building the body failed.
     */
    private static boolean updatePatientFavorites(String URLLefa, Patient patient) {
        boolean result = false;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("CaseId", patient.getCaseId());
            jsonObject.put("Favourites",patient.getFavorites());
            result = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        result = RestfullClient.updateData(URLLefa + "Patient/" + patient.getCaseId(), jsonObject) && result;
        return result;
    }

    /**
     * Sends a new service record to the server. A service without a patient is sent with PatId -1,
     * and the service and user must be set, because their ids are read without a check. A quantity
     * of 0 or less sends nothing and returns normally, so insertPatService reports success for it.
     * A refused request throws SynchronizeErrorException.
     */
    private static void insertServiceRecord(String URLLefa, PatService patService) {
        long caseId = patService.getCaseId();
        long patientId = patService.getPatient() == null ? -1 : patService.getPatient().getPatientId();
        long serviceId = patService.getService().getServiceId();
        long userId = patService.getUser().getUserId();
        double d = Math.round(patService.getPrice() * 100.0) / 100.0;
        String details = patService.getDetails();
        String timeOfService = patService.getTimeOfServiceAsString();
        String timeOfDoc = patService.getTimeOfDocumentationAsString();

        if (patService.getQuantity() > 0) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("ServiceId", Long.toString(serviceId));
                jsonObject.put("PatId", Long.toString(patientId));
                jsonObject.put("CaseId", Long.toString(caseId));
                jsonObject.put("Quantity",Long.toString(patService.getQuantity()));
                jsonObject.put("Price",d);
                jsonObject.put("TimeOfService",timeOfService);
                jsonObject.put("TimeOfDocumentation", timeOfDoc);
                jsonObject.put("Details",details);
                jsonObject.put("UserId",Long.toString(userId));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (!RestfullClient.sendData(URLLefa + "PatService", jsonObject)) {
                throw new SynchronizeErrorException();
            }
        }
    }

    /**
     * Uploads one locally stored service from the values sendAllPatServices packed into the
     * bundle. Quantity is sent as a number here, while the PatService overload sends it as a
     * string. A quantity of 0 or less sends nothing and returns true, so the caller treats such a
     * row as uploaded and deletes it locally.
     */
    private static boolean insertServiceRecord(String URLLefa, Bundle bundle, int quantity) {
        long caseId = bundle.getLong("CaseId");
        long patientId = bundle.getLong("PatId");
        long serviceId = bundle.getLong("ServiceId");
        long userId = bundle.getLong("UserId");
        double d = Math.round(bundle.getDouble("Price") * 100.0) / 100.0;
        String details = bundle.getString("Details");
        String timeOfService = bundle.getString("TimeOfService");
        String timeOfDoc = bundle.getString("TimeOfDocumentation");

        boolean ok=true;
        if (quantity>0) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("ServiceId", Long.toString(serviceId));
                jsonObject.put("PatId", Long.toString(patientId));
                jsonObject.put("CaseId", Long.toString(caseId));
                jsonObject.put("Quantity", quantity);
                jsonObject.put("Price", d);
                jsonObject.put("TimeOfService", timeOfService);
                jsonObject.put("TimeOfDocumentation", timeOfDoc);
                jsonObject.put("Details", details);
                jsonObject.put("UserId", Long.toString(userId));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ok = RestfullClient.sendData(URLLefa + "PatService", jsonObject);
        }
        return ok;
    }

    /**
     * Stores a service in the local table while offline or after a failed upload. A missing user
     * or patient is stored as -1, and a quantity of 0 or less stores nothing.
     */
    private static void insertServiceRecord(Context context, PatService ms) {
        DBHelperLefa dbh = new DBHelperLefa(context);
        dbh.openReadWrite();
        long anzahl = ms.getQuantity();
        long userID = ms.getUser() == null ? -1 : ms.getUser().getUserId();
        long patientID = ms.getPatient() == null ? -1 : ms.getPatient().getPatientId();

        if (anzahl > 0) {
            dbh.insertPatServiceRecord(ms.getService().getServiceId(), ms.getQuantity(),
                    ms.getPrice(), ms.getDetails(), patientID, ms.getCaseId(), userID,
                    ms.getTimeOfServiceAsString(), ms.getTimeOfDocumentationAsString());
        }
        dbh.close();
    }

    /**
     * Reads one local list, chosen by mode, into string maps for list adapters. Any exception
     * closes the helper and returns the items gathered so far, and a mode matching no case returns
     * an empty list.
     */
    public static ArrayList<HashMap<String, String>> getList(Context context, int id, String kategorie, int mode) {
        ArrayList<HashMap<String, String>> ret = new ArrayList<>();
        DBHelperLefa dbh = new DBHelperLefa(context);
        // A null category is treated as empty, which selects the lookup by id below.
        if (kategorie==null) kategorie="";
        try {
            dbh.openReadOnly();

            Cursor cur;
            HashMap<String, String> item;
            switch (mode) {
                case Constants.USER_LIST:
                    cur = dbh.getUserRecord(-1L);
                    int anzahl = cur.getCount();
                    for (int j = 0; j < anzahl; j++) {
                        cur.moveToPosition(j);
                        item = new HashMap<>();
                        item.put("UserId", cur.getString(cur.getColumnIndex("UserId")));
                        item.put("UserName", cur.getString(cur.getColumnIndex("UserName")));
                        item.put("Visum", cur.getString(cur.getColumnIndex("Visum")));
                        item.put("Password", cur.getString(cur.getColumnIndex("Password")));
                        item.put("StationId", cur.getString(cur.getColumnIndex("StationId")));
                        item.put("OrganisationUnitId", cur.getString(cur.getColumnIndex("OrganisationUnitId")));
                        // A user is kept only when Locked is 0 and MobileUser is 1. The
                        // non-short-circuit & evaluates both, which only matters for speed because
                        // both operands are plain booleans.
                        boolean nSperre = (cur.getInt(cur.getColumnIndex("Locked"))==0) ;
                        boolean mUser =   (cur.getInt(cur.getColumnIndex("MobileUser"))==1);
                        if (nSperre&mUser) {
                            ret.add(item);
                        }
                    }
                    cur.close();
                    break;

                case Constants.CATEGORY_LIST:
                    // With no category name, categories are looked up by id with -1 as the second
                    // argument. Otherwise the name string is passed with the id.
                    if (kategorie.equals("")) {
                        cur = dbh.getCategoryRecord(id,-1);
                    } else {
                        cur = dbh.getCategoryRecord(id,kategorie);
                    }
                    anzahl = cur.getCount();
                    for (int j = 0; j < anzahl; j++) {
                        cur.moveToPosition(j);
                        item = new HashMap<>();
                        item.put("CategoryId", cur.getString(cur.getColumnIndex("CategoryId")));
                        item.put("CategoryName", cur.getString(cur.getColumnIndex("CategoryName")));
                        ret.add(item);
                    }
                    cur.close();
                    break;

                case Constants.STATION_LIST:
                    cur = dbh.getStationRecord(id,-1);
                    anzahl = cur.getCount();
                    for (int j = 0; j < anzahl; j++) {
                        cur.moveToPosition(j);
                        item = new HashMap<>();
                        item.put("StationId", cur.getString(cur.getColumnIndex("StationId")));
                        item.put("StationName", cur.getString(cur.getColumnIndex("StationName")));
                        ret.add(item);
                    }
                    cur.close();
                    break;

                case Constants.SERVICES_LIST_NOPATIENT:
                    cur = dbh.getServicesRecordNoPatient(id);
                    anzahl = cur.getCount();
                    for (int j = 0; j < anzahl; j++) {
                        cur.moveToPosition(j);
                        item = new HashMap<>();
                        item.put("ServiceId", cur.getString(cur.getColumnIndex("ServiceId")));
                        item.put("ServiceName", cur.getString(cur.getColumnIndex("ServiceName")));
                        // Every service in this list is tagged Locally "True", so consumers can
                        // tell these maps apart from others built without the key.
                        item.put("Locally", "True");
                        ret.add(item);
                    }
                    cur.close();
                    break;

            }
            dbh.close();
        } catch (Exception e) {
            dbh.close();
        }
        return ret;
    }

    /**
     * Builds a User for every row the -1 lookup returns. Errors are swallowed, so a failure
     * mid-way returns a shorter list and leaves the helper open.
     */
    public static ArrayList<User> getUserList(Context context) {
        ArrayList<User> myUsers=new ArrayList<>();
        DBHelperLefa dbh = new DBHelperLefa(context);
        try {
            dbh.openReadOnly();
            Cursor cur = dbh.getUserRecord(-1L);
            int anzahl = cur.getCount();
            for (int j = 0; j < anzahl; j++) {
                cur.moveToPosition(j);
                myUsers.add(new User(cur));
            }
            cur.close();
            dbh.close();
        } catch (Exception e) {
        }
        return myUsers;
    }

    /**
     * Changes only the local favourites of the case. The server copy is written by the URL
     * overload, which sendModifiedPatients calls for each row returned by
     * getModifiedPatientRecords.
     */
    public static void updatePatientFavorites(Context context, Patient patient) {
        DBHelperLefa db=new DBHelperLefa(context);
        db.openReadWrite();
        db.updatePatientFavorites(patient.getCaseId(), patient.getFavorites());
        db.close();
    }

    /**
     * Updates a local service row. The price is rounded through whole cents: 3.456 becomes
     * Math.round(345.6) = 346, and 346 / 100.0 gives 3.46. A quantity of 0 or less leaves the row
     * unchanged.
     */
    static void updateServiceRecord(Context context, PatService ms) {
        DBHelperLefa dbh = new DBHelperLefa(context);
        dbh.openReadWrite();
        long updateId = ms.getPatServiceId();
        long d = 0;
        d = Math.round(ms.getPrice() * 100);
        String updateTimeOfService= ms.getTimeOfServiceAsString();
        String updateTimeOfDoc = ms.getTimeOfDocumentationAsString();
        double price=d/100.0;
        int anzahl = ms.getQuantity();
        if (anzahl > 0) {
            dbh.updatePatServiceRecord(updateId, anzahl, price, updateTimeOfService, updateTimeOfDoc);
        }
        dbh.close();
    }

    /**
     * Moves the local service row to the case held in ms. Unlike the URL overload, it reports no
     * result.
     */
    public static void moveServiceRecord(Context context, PatService ms) {
        DBHelperLefa dbh = new DBHelperLefa(context);
        dbh.openReadWrite();
        long updateId = ms.getPatServiceId();
        long caseId = ms.getCaseId();
        dbh.movePatServiceRecord(updateId, caseId);
        dbh.close();
    }

    private static void deletePatService(Context context, long updateId) {
        DBHelperLefa dbh = new DBHelperLefa(context);
        dbh.openReadWrite();
        dbh.deletePatServiceRecord(updateId);
        dbh.close();
    }

    /**
     * Pushes locally changed patient favourites to the server, one case at a time. The modified
     * flag is reset only when the server accepts, so a refused or failing case stays flagged for
     * the next run. An exception in one row is swallowed and the loop continues.
     */
    static void sendModifiedPatients(Context context, String URLLefa) {
        DBHelperLefa dbh = new DBHelperLefa(context);
        if (dbh.openReadWrite() != null) {
            Cursor c = dbh.getModifiedPatientRecords();
            if (c != null) {
                int anzahl = c.getCount();
                if (anzahl > 0) {
                    for (int i = 0; i < anzahl; i++) {
                        c.moveToPosition(i);
                        try {
                            Patient lcpatient = new Patient(c);
                            if (updatePatientFavorites(URLLefa, lcpatient)) {
                                dbh.resetPatientModified(lcpatient.getCaseId());
                            }
                        } catch (Exception e) { }
                    }
                }
                c.close();
            }
            dbh.close();
        }
    }

    static boolean sentModifiedToDos(Context context, String URLLefa) {
        DBHelperLefa dbh = new DBHelperLefa(context);
        if (dbh.openReadWrite() != null) {
            Cursor c = dbh.getModifiedToDos();
            if (c != null) {
                int anzahl = c.getCount();
                if (anzahl > 0) {
                    for (int i = 0; i < anzahl; i++) {
                        c.moveToPosition(i);
                        PatientToDo todo = new PatientToDo(c);
                        if (!updateToDo(todo, URLLefa)) {
                            return false;
                        }
                    }
                }
                c.close();
            }
            dbh.close();
        }
        return true;
    }

    /**
     * Uploads every locally stored service row. Each row is removed from the local table once
     * insertServiceRecord returns true. Rows the server refuses or that throw stay local for the
     * next run.
     */
    static void sendAllPatServices(Context context, String URLLefa) {
        DBHelperLefa dbh = new DBHelperLefa(context);
        if (dbh.openReadWrite() != null) {

            Cursor c = dbh.getPatServicesRecord(-1L);
            if (c != null) {
                int anzahl = c.getCount();
                if (anzahl > 0) {
                    for (int i = 0; i < anzahl; i++) {
                        c.moveToPosition(i);
                        // All values for the upload are copied from the cursor row into a Bundle,
                        // the form the private insertServiceRecord overload expects.
                        String timeOfService = c.getString(c.getColumnIndex("TimeOfService"));

                        Bundle bundle = new Bundle();
                        bundle.putLong("ServiceId", c.getLong(c.getColumnIndex("ServiceId")));
                        bundle.putLong("PatId", c.getLong(c.getColumnIndex("PatientId")));
                        bundle.putLong("CaseId", c.getLong(c.getColumnIndex("CaseId")));
                        bundle.putString("TimeOfDocumentation", c.getString(c.getColumnIndex("TimeOfDocumentation")));
                        bundle.putString("TimeOfService", timeOfService);
                        // UserId is read as an int and widened to long for the bundle.
                        bundle.putLong("UserId", c.getInt(c.getColumnIndex("UserId")));
                        bundle.putDouble("Price", c.getDouble(c.getColumnIndex("Price")));

                        int quantity = c.getInt(c.getColumnIndex("Quantity"));
                        // ServiceNumber is the local row id. After a successful upload it selects
                        // the row to remove.
                        int nr = c.getInt(c.getColumnIndex("ServiceNumber"));
                        boolean ok = false;
                        // An exception during upload counts like a refusal: ok stays false and the
                        // row is kept for the next run.
                        try {
                            ok = insertServiceRecord(URLLefa, bundle, quantity);
                        } catch (Exception ex) {
                        }

                        if (ok) {
                            // When the local delete reports false, a delete request for the same
                            // number is sent to the server's PatService endpoint.
                            if (!dbh.deletePatServiceRecord(nr)) {
                                RestfullClient.deleteData(URLLefa + "PatService/" + nr);
                            }
                        }
                    }
                }
                c.close();
            }
            dbh.close();
        }
    }

    /**
     * Returns the TimeRelevant flag of a local service. When the service id has no row,
     * moveToFirst fails, the getInt call throws into the catch, and 0 is returned.
     */
    public static int getServiceTimeRelevant(Context context, long serviceId) {
        DBHelperLefa dbh = new DBHelperLefa(context);
        dbh.openReadOnly();
        Cursor cur = dbh.getServicesRecord(serviceId);
        int ret=0;
        cur.moveToFirst();
        try {
            ret = cur.getInt(cur.getColumnIndex("TimeRelevant"));
        } catch (Exception e) {
            // Ignore
        }
        cur.close();
        dbh.close();
        return ret;
    }

    /**
     * Reads the user's preferred service catalogue from the local Users table. The id is narrowed
     * to int for the lookup, and a user with no local row makes getInt throw out of the method.
     */
    public static int getServiceCategory(Context context, long UserID) {
        DBHelperLefa dbh = new DBHelperLefa(context);
        dbh.openReadOnly();
        Cursor cur = dbh.getUserRecord((int) UserID);
        cur.moveToFirst();
        int ret = cur.getInt(cur.getColumnIndex("PreferedServiceCatalog"));
        cur.close();
        dbh.close();
        return ret;
    }

    /**
     * True only when the stored flag is exactly 1. The method has the same precondition as
     * getServiceCategory: the user must exist locally.
     */
    public static boolean getSeesOnlyPreferedCatalog(Context context, long UserID) {
        DBHelperLefa dbh = new DBHelperLefa(context);
        dbh.openReadOnly();
        Cursor cur = dbh.getUserRecord((int) UserID);
        cur.moveToFirst();
        int ret = cur.getInt(cur.getColumnIndex("SeesOnlyPreferedCatalog"));
        cur.close();
        dbh.close();
        return (ret == 1);
    }

    /**
     * True when the lookup with -1 returns any row. sendAllPatServices uploads these rows with the
     * same lookup.
     */
    public static boolean hasLocalPatServices(Context context) {
        DBHelperLefa dbh = new DBHelperLefa(context);
        dbh.openReadOnly();
        Cursor ms = dbh.getPatServicesRecord(-1L);
        boolean retvalue = ms.getCount() > 0;
        ms.close();
        dbh.close();
        return retvalue;
    }

    /**
     * Loads the patients for the unit, station, search text and filter mode. For each one it runs
     * a second query on the warnings table by ExtCaseId, so building the list costs one extra
     * query per patient. hasWarnings is set when any warning row exists, whatever its start or
     * stop; getActiveWarnings checks those dates.
     */
    public static ArrayList<Patient> getPatients(Context context, int unitId, int stationId, String searchText, int filterMode) {
        ArrayList<Patient> ret = new ArrayList<>();
        DBHelperLefa dbh = new DBHelperLefa(context);
        Cursor cur, warnings;
        dbh.openReadOnly();
        cur = dbh.getPatientRecord(unitId, stationId, searchText, filterMode);
        int anzahl = cur.getCount();
        for (int j = 0; j < anzahl; j++) {
            cur.moveToPosition(j);
            Patient pat = new Patient(cur);
            warnings = dbh.getWarningRecordFromCase(pat.getExtCaseId());
            if(warnings.getCount()>0) {
                pat.setHasWarnings(true);
            } else {
                pat.setHasWarnings(false);
            }
            warnings.close();
            ret.add(pat);
        }
        cur.close();
        dbh.close();
        return ret;
    }

    /**
     * Joins the texts of the patient's active warnings, those whose Start lies before now and that
     * have no Stop. Each text is followed by "; ", so two warnings give "A; B; ", and none gives
     * an empty string.
     */
    public static String getActiveWarnings(Context context, Patient pat) {
        ArrayList<Warning> ret = new ArrayList<>();
        String retval="";
        DBHelperLefa dbh = new DBHelperLefa(context);
        Cursor cur;
        dbh.openReadOnly();
        cur = dbh.getWarningRecordFromCase(pat.getExtCaseId());
        int anzahl = cur.getCount();
        cur.moveToFirst();
        for (int j = 0; j < anzahl; j++) {
            cur.moveToPosition(j);
            Warning warning = new Warning(cur);
            Date now = new Date();
            if (warning.getStart().before(now)&(warning.getStop()==null)) {
                retval = retval + warning.getText() + "; ";
                ret.add(warning);
            }
        }
        cur.close();
        dbh.close();
        return retval;
    }

    /**
     * Like getPatients, but filtered by the care ids string passed to the database. It sets no
     * warning flags, so hasWarnings keeps the value the Patient constructor gives it.
     */
    public static ArrayList<Patient> getPatientsOfUser(Context context, int unitId, String careIdsOfUser,
                                                       String searchText, int filterMode) {
        ArrayList<Patient> ret = new ArrayList<>();
        DBHelperLefa dbh = new DBHelperLefa(context);
        dbh.openReadOnly();

        Cursor cur = dbh.getPatientRecordsOfUser(unitId, careIdsOfUser, searchText, filterMode);
        int anzahl = cur.getCount();
        for (int j = 0; j < anzahl; j++) {
            cur.moveToPosition(j);
            ret.add(new Patient(cur));
        }
        cur.close();
        dbh.close();
        return ret;
    }

    /**
     * Builds a Patient from the first row for the case. The case must exist locally, because the
     * cursor is used without checking whether moveToFirst found a row.
     */
    public static Patient getPatientDetails(Context context, long CaseId) {
        DBHelperLefa dbh = new DBHelperLefa(context);
        dbh.openReadOnly();
        Cursor cur = dbh.getPatientRecord(CaseId);
        cur.moveToFirst();
        Patient patient = new Patient(cur);
        cur.close();
        dbh.close();
        return patient;
    }

    /**
     * Returns every local service the database query counts as the same type as the given one
     * within the organisation unit. The matching rule lives in getServicesRecordsOfSameTyp.
     */
    public static ArrayList<Service> getServicesListOfSameTyp(Context context, Service service, int organisationUnitId) {
        ArrayList<Service> ret = new ArrayList<>();
        DBHelperLefa dbh = new DBHelperLefa(context);
        dbh.openReadOnly();
        Cursor c;

        c = dbh.getServicesRecordsOfSameTyp(service, organisationUnitId);
        int anzahl = c.getCount();

        for (int j = 0; j < anzahl; j++) {
            c.moveToPosition(j);
            ret.add(new Service(context, c));
        }
        c.close();
        dbh.close();
        return ret;
    }

    /**
     * Loads the favourites string stored with the case and lets the database resolve it to
     * services, filtered by categories and search text. A null or empty favourites string returns
     * an empty list without a second query.
     */
    public static ArrayList<Service> getPatientFavoritesList(Context context, int caseId, String searchText, String categories) {
        ArrayList<Service> ret = new ArrayList<>();
        DBHelperLefa dbh = new DBHelperLefa(context);
        dbh.openReadOnly();

        Cursor cpat = dbh.getPatientRecord(caseId);
        cpat.moveToFirst();
        String patFavs = cpat.getString(cpat.getColumnIndex("Favorites"));
        cpat.close();
        if ((patFavs!=null)&&(patFavs.length()>0)) {
            Cursor c = dbh.getFavoritesRecords(patFavs, categories, searchText);
            int anzahl = c.getCount();
            if (c.getCount()>0) {
                for (int j = 0; j < anzahl; j++) {
                    c.moveToPosition(j);
                    ret.add(new Service(context, c));
                }
            }
            c.close();
        }
        dbh.close();
        return ret;
    }

    /**
     * Resolves the user's favourites, a comma-separated list of service ids, one query per id.
     * Each entry must parse as an integer. A service is kept when its name, lower-cased with
     * Locale.US, contains filter; the filter itself is not lower-cased, so it must already be
     * lower case to match. Ids with no local service are skipped.
     */
    public static ArrayList<Service> getUserFavoritesList(Context context, int UserID, String filter) {
        ArrayList<Service> ret = new ArrayList<>();
        DBHelperLefa dbh = new DBHelperLefa(context);
        dbh.openReadOnly();
        Cursor cur = dbh.getUserRecord(UserID);
        cur.moveToFirst();
        String favs = cur.getString(cur.getColumnIndex("Favorites"));
        cur.close();
        if ((favs!=null)&&(favs.length()>0)) {
            String[] favoritenID = favs.split(",");
            for (String aFavoritenID : favoritenID) {
                cur = dbh.getServicesRecord(Integer.parseInt(aFavoritenID));
                if (cur.getCount()>0) {
                    cur.moveToFirst();
                    if ((cur.getString(cur.getColumnIndex("ServiceName"))).toLowerCase(Locale.US).contains(filter)) {
                        ret.add(new Service(context, cur));
                    }
                }
                cur.close();
            }
        }
        dbh.close();
        return ret;
    }

    public static ArrayList<Service> getServiceList(Context context, int organisationUnitId, String searchText, String catalogs) {
        ArrayList<Service> ret = new ArrayList<>();
        DBHelperLefa dbh = new DBHelperLefa(context);
        dbh.openReadOnly();

        Cursor c = dbh.getServicesRecord(organisationUnitId, searchText, catalogs);
        int anzahl = c.getCount();

        for (int j = 0; j < anzahl; j++) {
            c.moveToPosition(j);
            ret.add(new Service(context, c));
        }
        c.close();
        dbh.close();
        return ret;
    }

    /**
     * Returns null when the service cannot be read, for example when the id has no local row.
     * Several callers rely on this and check the result.
     */
    public static Service getService(Context context, long serviceID) {
        DBHelperLefa dbh = new DBHelperLefa(context);
        Service retservice = null;
        try {
            dbh.openReadOnly();
            Cursor cserv = dbh.getServicesRecord(serviceID);
            cserv.moveToFirst();
            retservice = new Service(context, cserv);
            cserv.close();
            dbh.close();
        } catch (Exception e) {
            // Ignore
        }
        return retservice;
    }

    /**
     * Builds PatService objects for every local row of the user. Errors are swallowed, so a
     * failure returns the part built so far.
     */
    static ArrayList<PatService> getUserServiceList(Context context, long userID) {
        ArrayList<PatService> ret = new ArrayList<>();
        DBHelperLefa dbh = new DBHelperLefa(context);
        try {
            dbh.openReadOnly();
            Cursor c = dbh.getUserServicesRecord(userID);
            int anzahl = c.getCount();
            for (int j = 0; j < anzahl; j++) {
                c.moveToPosition(j);
                ret.add(new PatService(context, c));
            }
            c.close();
            dbh.close();
        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * Builds service records from the server and resolves the service, user and patient from the
     * local tables. The patient is attached only when CaseId is above 0. A missing local service
     * or user becomes null through getService or getUser. Any parse or JSON failure is rethrown as
     * SynchronizeErrorException without a message.
     */
    static ArrayList<PatService> getAllUserServiceList(String URLLefa, Context context) throws SynchronizeErrorException  {
        ArrayList<PatService> ret = new ArrayList<>();
        JSONObject json;
        JSONArray posts;
        try {
            json = RestfullClient.connect(URLLefa);
            try {
                posts = json.getJSONArray("GetAllUserServiceCollectionResult");
                for (int j = 0; j < posts.length(); j++) {
                    json = posts.getJSONObject(j);

                    long serviceId = json.getLong("ServiceId");
                    PatService patService = new PatService();
                    patService.setService(getService(context, serviceId));
                    patService.setUser(getUser(context, json.getLong("UserId")));
                    patService.setQuantity(json.getInt("Quantity"));
                    patService.setPrice(json.getDouble("Price"));
                    patService.setTimeOfDocumentation(Constants.globalDateFormat.parse(json.getString("TimeOfDocumentation")));
                    patService.setTimeOfService(Constants.globalDateFormat.parse(json.getString("TimeOfService")));
                    patService.setPatServiceId(json.getLong("ServiceNumber"));
                    patService.setCaseId(json.getLong("CaseId"));
                    if (patService.getCaseId()>0) {
                        patService.setPatient(getPatientDetails(context, json.getLong("CaseId")));
                    }

                    ret.add(patService);
                }
            } catch (Exception e) {
                throw new SynchronizeErrorException();
            }
        } catch (Exception e) {
            throw new SynchronizeErrorException();
        }

        return ret;
    }

    /**
     * Lists the local services of a patient, optionally limited to categories. The filter is
     * semicolon-separated ids: "3;7" becomes {3, 7}, and a service is kept when its category is 3
     * or 7. An empty filter keeps everything. A non-numeric entry throws into the catch and
     * returns the rows gathered so far.
     */
    public static ArrayList<PatService> getPatServiceList(Context context, long patientID, String categoryFilter) {
        ArrayList<PatService> ret = new ArrayList<>();
        DBHelperLefa dbh = new DBHelperLefa(context);
        try {
            dbh.openReadOnly();
            Cursor c = dbh.getPatServicesRecord(patientID);
            int anzahl = c.getCount();
            for (int j = 0; j < anzahl; j++) {
                c.moveToPosition(j);
                PatService l = new PatService(context, c);
                if (categoryFilter.length() > 0) {
                    String[] cats = categoryFilter.split(";");
                    int[] catInts = new int[cats.length];
                    for (int i=0;i<cats.length;i++) {
                        catInts[i]=Integer.parseInt(cats[i]);
                    }
                    long cat = l.getService().getCategoryId();
                    boolean found = false;
                    for (int aCatInts : catInts) {
                        if (cat == aCatInts) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        ret.add(l);
                    }
                } else {
                    ret.add(l);
                }
            }
            c.close();
            dbh.close();
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Server version of the category-filtered service list. The filter works as in the local
     * overload, with null treated as empty. In the filtered branch, services unknown locally are
     * skipped and rows that fail to parse are dropped one by one. In the unfiltered branch,
     * unknown services are dropped, but a parse failure ends the whole call with
     * SynchronizeErrorException, logged when LEFA.logLevel is not 0.
     */
    public static ArrayList<PatService> getPatServiceList(String URLLefa, String categoryFilter, Context context) throws SynchronizeErrorException {
        ArrayList<PatService> ret = new ArrayList<>();
        JSONObject json;
        JSONArray posts;
        try {
            json = RestfullClient.connect(URLLefa);
            if (categoryFilter == null) {
                categoryFilter = "";
            }
            try {
                posts = json.getJSONArray("GetPatServiceCollectionResult");
                for (int j = 0; j < posts.length(); j++) {
                    json = posts.getJSONObject(j);

                    long serviceId = json.getLong("ServiceId");
                    if (categoryFilter.length() > 0) {
                        String[] cats = categoryFilter.split(";");
                        int[] catInts = new int[cats.length];
                        for (int i=0;i<cats.length;i++) {
                            catInts[i]=Integer.parseInt(cats[i]);
                        }
                        Service service = getService(context, serviceId);
                        if (service != null) {
                            long cat = service.getCategoryId();
                            boolean found = false;
                            for (int aCatInts : catInts) {
                                if (cat == aCatInts) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                try {
                                    PatService patService = new PatService();
                                    patService.setService(service);
                                    patService.setUser(getUser(context, json.getLong("UserId")));
                                    patService.setQuantity(json.getInt("Quantity"));
                                    patService.setPrice(json.getDouble("Price"));
                                    patService.setTimeOfDocumentation(Constants.globalDateFormat.parse(json.getString("TimeOfDocumentation")));
                                    patService.setTimeOfService(Constants.globalDateFormat.parse(json.getString("TimeOfService")));
                                    patService.setPatServiceId(json.getLong("ServiceNumber"));
                                    patService.setCaseId(json.getLong("CaseId"));

                                    ret.add(patService);
                                } catch (Exception e) {
                                }
                            }
                        }
                    } else {
                        PatService patService = new PatService();
                        patService.setService(getService(context, serviceId));
                        patService.setUser(getUser(context, json.getLong("UserId")));
                        patService.setQuantity(json.getInt("Quantity"));
                        patService.setPrice(json.getDouble("Price"));
                        patService.setTimeOfDocumentation(Constants.globalDateFormat.parse(json.getString("TimeOfDocumentation")));
                        patService.setTimeOfService(Constants.globalDateFormat.parse(json.getString("TimeOfService")));
                        patService.setPatServiceId(json.getLong("ServiceNumber"));
                        patService.setCaseId(json.getLong("CaseId"));

                        if (patService.getService() != null) {
                            ret.add(patService);
                        }
                    }
                }
            } catch (Exception e) {
                if (LEFA.logLevel != 0) {
                    LEFA.writeLog("Error Rest grtPatServiceList " + e.toString());
                }
                throw new SynchronizeErrorException();
            }
        } catch (Exception e) {
            if (LEFA.logLevel != 0) {
                LEFA.writeLog("Error Rest getPatServiceList URL " + e.toString());
            }
            throw new SynchronizeErrorException();
        }

        return ret;
    }

    public static ArrayList<Object> getPatToDoList(Context context, String cID, String userId, String statusCode) {
        Cursor cur;
        DBHelperLefa dbh = new DBHelperLefa(context);
        ArrayList<Object> ret = new ArrayList<>();

        try {
            dbh.openReadOnly();
            cur = dbh.getToDoRecords(cID, userId, statusCode);
            int anzahl = cur.getCount();
            Date today = new Date();
            boolean zukunft = false;            // label inserted before the first future todo

            for (int j = 0; j < anzahl; j++) {
                cur.moveToPosition(j);
                PatientToDo toDo = new PatientToDo(cur);

                if (toDo.getStart().after(today) & !zukunft) {
                    ret.add(context.getString(R.string.future));
                    zukunft = true;
                }
                ret.add(toDo);
            }
            cur.close();
            dbh.close();
        } catch (Exception e) {
          Log.e("getData getUser", e.getMessage());
        }
        return ret;
    }

    public static void updateToDoRecord(Context context, PatientToDo todo) {
        DBHelperLefa dbh = new DBHelperLefa(context);

        dbh.openReadWrite();
        dbh.updateToDo(todo);
        dbh.close();

    }

    private static boolean updateToDo(PatientToDo todo, String URLLefa) {

        long extToDoId = todo.getExternalToDoId();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ToDoId", extToDoId);
            jsonObject.put("TimeOfToDo",todo.getTimeOfToDoAsString());
            jsonObject.put("UserId", todo.getUserId());
            jsonObject.put("StatusCode", todo.getStatusCode());
            jsonObject.put("StatusDT", todo.getTimeOfDocumentationAsString());
            jsonObject.put("Remarks",todo.getRemarks());
            jsonObject.put("IsWithEmployee", todo.getIsWithEmployee());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return RestfullClient.updateData(URLLefa + "UpdateToDo/" + extToDoId, jsonObject);
    }

    /**
     * Returns null when the user cannot be read. getAllUserServiceList and getPatServiceList pass
     * that null into the service record.
     */
    public static User getUser(Context context, long lcUserId) {
        DBHelperLefa dbh = new DBHelperLefa(context);
        User user=null;
        Cursor cur;
        try {
            dbh.openReadOnly();
            cur = dbh.getUserRecord(lcUserId);
            cur.moveToFirst();
            user = new User(cur);
            cur.close();
            dbh.close();
        } catch (Exception e) {
        }
        return user;
    }

    /**
     * With online mode and auto-sync both on, the change goes to the server. When that throws, it
     * is saved locally, a toast explains it, and false is returned. Offline the change is saved
     * locally and true is returned, so false means only a failed online attempt.
     */
    public static boolean updatePatService(Context context, PatService patService) {
        boolean ret;
        if (CombinedView.getOnlineMode()&&CombinedView.getAutoSync()) {
            try {
                updateServiceRecord(CombinedView.getUrlLefa(), patService);
                ret = true;
            } catch (Exception ex) {
                ret = false;
                updateServiceRecord(context, patService);
                Toast.makeText(context, context.getString(R.string.serviceNotSynchronized) + "\n" + context.getString(R.string.wristbandRefused), Toast.LENGTH_SHORT).show();
            }
        } else {
            ret = true;
            updateServiceRecord(context, patService);
        }
        return ret;
    }

    /**
     * Follows the same rule as updatePatService: online with auto-sync sends to the server and
     * falls back to the local table with a toast and false when the send throws. Offline the
     * service is stored locally and true is returned.
     */
    public static boolean insertPatService(Context context, PatService patService) {
        boolean ret = true;
        if (CombinedView.getOnlineMode()&&CombinedView.getAutoSync()) {
            try {
                insertServiceRecord(CombinedView.getUrlLefa(), patService);
            } catch (Exception ex) {
                ret = false;
                insertServiceRecord(context, patService);
                Toast.makeText(context, context.getString(R.string.serviceNotSynchronized) + "\n" + context.getString(R.string.wristbandRefused), Toast.LENGTH_SHORT).show();
            }
        } else {
            insertServiceRecord(context, patService);
        }
        return ret;
    }

    /**
     * Online with auto-sync, the server copy is deleted by PatServiceId, and a refusal shows a
     * toast and returns false. Offline the local row is deleted and true is returned, with no
     * server request.
     */
    public static boolean deletePatService(Context context, PatService ms) {
        boolean ret = true;
        if (CombinedView.getOnlineMode()&&CombinedView.getAutoSync()) {
            ret = RestfullClient.deleteData(CombinedView.getUrlLefa() + "PatService/" + String.valueOf(ms.getPatServiceId()));
            if (!ret) {
                Toast.makeText(context, " nicht gelöscht!", Toast.LENGTH_SHORT).show();
                ret=false;
            }
        } else {
            deletePatService(context, ms.getPatServiceId());
        }
        return ret;
    }

    /**
     * Returns every organisation unit, or, when personCase is set, only those the database links
     * to user. Errors are swallowed, and the list built so far is returned.
     */
    public static ArrayList<OrgUnits> getOrgUnits(Context context, boolean personCase, String user) {
        ArrayList<OrgUnits> ret = new ArrayList<>();
        DBHelperLefa dbh = new DBHelperLefa(context);
        try {
            dbh.openReadOnly();
            if(!personCase) {
                Cursor c = dbh.getOrganisationUnitRecords();
                int anzahl = c.getCount();
                for (int j = 0; j < anzahl; j++) {
                    c.moveToPosition(j);
                    ret.add(new OrgUnits(context, c));
                }
                c.close();
                dbh.close();
            } else {
                Cursor c = dbh.getOrganisationUnitRecords(user);
                int anzahl = c.getCount();
                if (c!=null) {
                    for (int j = 0; j < anzahl; j++) {
                        c.moveToPosition(j);
                        ret.add(new OrgUnits(context, c));
                    }
                    c.close();
                }
                dbh.close();
            }
        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * Uploads every .jpg in the image folder on external storage. The upload name is the part of
     * the path between the last "/" and the first "~", so ".../abc~1.jpg" is sent as "abc". A
     * failed upload is skipped. A file name without "~" makes substring throw outside the inner
     * catch, which ends the loop for the remaining files. A missing folder makes listFiles return
     * null, and nothing is sent.
     */
    static void sendImages(String URLLefa) {
        try {
            File target = new File(Environment.getExternalStorageDirectory().toString() + Constants.IMAGE_DIR);
            for (File child:target.listFiles())
                if (child.getName().endsWith(".jpg")) {
                    String path = child.getAbsolutePath();
                    int i = path.indexOf("~");
                    String file = path.substring(path.lastIndexOf("/") + 1, i);
                    try {
                        new UploadImage(path, file).uploadImage(URLLefa + "UploadImage");
                    } catch (Exception e) {
                    }
                }
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the module names listed in "GetModulesResult". The inner failure is caught again by
     * the outer handler, so every failure reaches the caller as one SynchronizeErrorException
     * carrying the localized message of the inner exception.
     */
    public static ArrayList<String> getModuleList(String URLLefa) throws SynchronizeErrorException {
        ArrayList<String> modules = new ArrayList<>();
        JSONObject json;

        try {
            json = RestfullClient.connect(URLLefa);

            try {
                JSONArray posts = json.getJSONArray("GetModulesResult");
                for (int j = 0; j < posts.length(); j++) {
                    modules.add(posts.getString(j));
                }
            } catch (Exception e) {
                throw new SynchronizeErrorException();
            }
        } catch (Exception e) {
            throw new SynchronizeErrorException(e.getLocalizedMessage());
        }
        return modules;
    }

    /**
     * Returns 0 when the version cannot be read. Every caller compares against a minimum, so 0
     * selects the oldest code path.
     */
    public static int getCareServiceVersionNumber(String urlLefa) {
        JSONObject json = RestfullClient.connect(urlLefa + "ServiceVersion");
        int version = 0;
        try {
            version = json.getInt("getServiceVersionResult");
        } catch (Exception e) {
        }
        return version;
    }

    public static ArrayList<QA> getPatQAList(String urlLefa, String urlCare) throws SynchronizeErrorException {
        ArrayList<QA> ret = new ArrayList<>();

        // Servers below 1005 get no request: a single placeholder entry is returned instead,
        // marked unanswered, so the screen still has one item to show.
        int serviceVersion = getCareServiceVersionNumber(urlLefa);

        if (serviceVersion >= 1005) {
            JSONObject json;
            JSONArray posts;
            try {
                json = RestfullClient.connect(urlLefa + urlCare);
                try {
                    posts = json.getJSONArray("GetQACollectionResult");
                    for (int j = 0; j < posts.length(); j++) {
                        QA qa = new QA();
                        json = posts.getJSONObject(j);

                        qa.setQAId(json.getLong("QAId"));
                        qa.setExtCaseId(json.getString("ExtCaseId"));
                        qa.setExtUserId(json.getString("ExtUserId"));
                        qa.setQuestionDate(Constants.globalDateFormat.parse(json.getString("QuestionDate")));
                        qa.setQuestionVisum(json.getString("QuestionVisum"));
                        // answered is set first and undone in the catch. An entry whose AnswerDate
                        // is missing or does not parse ends up unanswered with no answer date,
                        // even if AnswerVisum is present.
                        try {
                            qa.setAnswered(true);
                            qa.setAnswerDate(Constants.globalDateFormat.parse(json.getString("AnswerDate")));
                            qa.setAnswerVisum(json.getString("AnswerVisum"));
                            // org.json returns the text "null" for a JSON null value. The
                            // comparison therefore leaves A_Text and, below, Q_Text unset instead
                            // of storing that word.
                            if (!json.getString("A_Text").equals("null")) {
                                qa.setA_Text(json.getString("A_Text"));
                            }
                        } catch (Exception e) {
                            qa.setAnswered(false);
                            qa.setAnswerDate(null);
                        }
                        qa.setDeleted(Boolean.parseBoolean(json.getString("IsDeleted")));
                        if (!json.getString("Q_Text").equals("null")) {
                            qa.setQ_Text(json.getString("Q_Text"));
                        }
                        ret.add(qa);
                    }
                } catch (Exception e) {
                    if (LEFA.logLevel != 0) {
                        LEFA.writeLog("Error Rest getCourseList URL " + e.toString());
                    }
                    throw new SynchronizeErrorException();
                }
            } catch (Exception e) {
                if (LEFA.logLevel != 0) {
                    LEFA.writeLog("Error Rest getCourseList URL " + e.toString());
                }
                throw new SynchronizeErrorException();
            }
        } else {
            QA qa = new QA();
            qa.setQ_Text("Nicht Implementiert");
            qa.setAnswered(false);
            ret.add(qa);
        }
        return ret;
    }

    /**
     * Returns course entries with date-only header Strings placed where the day changes. The first
     * day gets no header: days A, A, B give [c1, c2, "B", c3]. Consumers must tell Strings from
     * Course objects. Any failure is logged when LEFA.logLevel is not 0 and rethrown as
     * SynchronizeErrorException.
     */
    public static ArrayList<Object> getPatCourseList(String url) throws SynchronizeErrorException {
        ArrayList<Object> ret = new ArrayList<>();
        JSONObject json;
        JSONArray posts;
        try {
            json = RestfullClient.connect(url);
            try {
                String aktuellerTag = "";
                posts = json.getJSONArray("GetPatCourseCollectionResult");
                Boolean flag = false;
                for (int j = 0; j < posts.length(); j++) {
                    Course course = new Course();
                    json = posts.getJSONObject(j);

                    course.setExtCaseId(json.getString("ExtCaseId"));
                    course.setExtUserId(json.getString("ExtUserId"));
                    course.setImportant(Boolean.parseBoolean(json.getString("IsImportant")));
                    course.setAutoGen(Boolean.parseBoolean(json.getString("IsAutoGen")));
                    course.setId(Long.parseLong(json.getString("CourseId")));
                    course.setEventDate(Constants.globalDateFormat.parse(json.getString("EventDate")));
                    course.setTimeOfDocumentation(Constants.globalDateFormat.parse(json.getString("TimeOfDocumentation")));
                    course.setDeleted(Boolean.parseBoolean(json.getString("IsDeleted")));
                    course.setVisumCare(json.getString("Visum"));
                    if (!json.getString("Title").equals("null")) {
                        course.setTitle(json.getString("Title"));
                    }
                    if (!json.getString("Text").equals("null")) {
                        course.setText(json.getString("Text"));
                    }
                    // The first entry only sets the current day, so the comparison below finds no
                    // change for it and no header is added before the first course.
                    if (!flag) {
                        aktuellerTag = Constants.globalDateFormatDateOnly.format(course.getEventDate());
                        flag = true;
                    }
                    if (!aktuellerTag.equals(Constants.globalDateFormatDateOnly.format(course.getEventDate()))) {
                        aktuellerTag = Constants.globalDateFormatDateOnly.format(course.getEventDate());
                        ret.add(aktuellerTag);
                    }
                    ret.add(course);
                }
            } catch (Exception e) {
                if (LEFA.logLevel != 0) {
                    LEFA.writeLog("Error Rest getCourseList URL " + e.toString());
                }
                throw new SynchronizeErrorException();
            }
        } catch (Exception e) {
            if (LEFA.logLevel != 0) {
                LEFA.writeLog("Error Rest getCourseList URL " + e.toString());
            }
            throw new SynchronizeErrorException();
        }
        return ret;
    }

    public static boolean insertOrUpdateQA(Context context, Object object) {
        boolean ret = false;

        if (object instanceof QA) {
            QA qa = (QA) object;

            try {
                String extCaseId = qa.getExtCaseId();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("QAId", qa.getQAId());
                    jsonObject.put("ExtUserId", qa.getExtUserId());
                    jsonObject.put("Q_Text",qa.getQ_Text());
                    jsonObject.put("A_Text",qa.getA_Text());
                    jsonObject.put("ExtCaseId",extCaseId);
                    jsonObject.put("QuestionVisum", qa.getQuestionVisum());
                    jsonObject.put("AnswerVisum", qa.getAnswerVisum());
                    jsonObject.put("QuestionDate", Constants.globalDateFormat.format(qa.getQuestionDate()));
                    jsonObject.put("AnswerDate", qa.getAnswerDate() == null ? "" : Constants.globalDateFormat.format(qa.getAnswerDate()));
                    jsonObject.put("IsDeleted",qa.isDeleted());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ret = RestfullClient.sendData(CombinedView.getUrlCare() + "InsertOrUpdateQA", jsonObject);
            } catch (Exception ex) {
                ret = false;
                Toast.makeText(context, R.string.lost_connection, Toast.LENGTH_SHORT).show();
            }
        }

        return ret;
    }

    public static boolean insertOrUpdateCourse(Context context, Course course) {
        boolean ret = false;

        try {
            String extCaseId = course.getExtCaseId();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("ExtUserId", course.getExtUserId());
                jsonObject.put("CourseId",course.getId());
                jsonObject.put("Title",course.getTitle());
                jsonObject.put("Text",course.getText());
                jsonObject.put("Visum",course.getVisumCare());
                jsonObject.put("ExtCaseId",extCaseId);
                jsonObject.put("TimeOfDocumentation", course.getTimeOfDocumentationAsString());
                jsonObject.put("IsImportant", course.isImportant());
                jsonObject.put("EventDate", course.getEventDateAsString());
                jsonObject.put("IsDeleted",course.isDeleted());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ret = RestfullClient.sendData(CombinedView.getUrlCare() + "InsertOrUpdateCourse", jsonObject);
        } catch (Exception ex) {
            ret = false;
            Toast.makeText(context, R.string.lost_connection, Toast.LENGTH_SHORT).show();
        }
        return ret;
    }

    /**
     * Builds one HTML string for all prescriptions. Each one gets a bold italic start date and
     * physician visum, the physician's remarks, and the care remarks in green. Remarks that are
     * JSON null, reported by org.json as "null", add just a line break. Carriage returns in the
     * result become "<br>" at the end.
     */
    public static String getPatPrescriptionList(String urlLefa) throws SynchronizeErrorException {
        String ret = "";
        JSONObject json;
        JSONArray posts;
        try {
            json = RestfullClient.connect(urlLefa);
            try {
                posts = json.getJSONArray("GetPatPrescriptionCollectionResult");
                for (int j = 0; j < posts.length(); j++) {
                    json = posts.getJSONObject(j);
                    String lcVerschreibung = "";

                    Date start = Constants.globalDateFormat.parse(json.getString("Start"));
                    lcVerschreibung = lcVerschreibung + "<b><i>" + Constants.globalDateFormat.format(start);
                    lcVerschreibung = lcVerschreibung + ", (" + json.getString("VisumPhysician") + "): </i></b>";
                    if (!json.getString("RemarksPhysician").equals("null")) {
                        lcVerschreibung = lcVerschreibung + "<br>";
                        lcVerschreibung = lcVerschreibung + json.getString("RemarksPhysician") + "<br>";
                    } else {
                        lcVerschreibung = lcVerschreibung + "<br>";
                    }
                    if (!json.getString("RemarksCare").equals("null")) {
                        lcVerschreibung = lcVerschreibung + "<br>";
                        lcVerschreibung = lcVerschreibung + "<font color=\"#00AA00\">" + json.getString("RemarksCare") + "</font><br>";
                    } else {
                        lcVerschreibung = lcVerschreibung + "<br>";
                    }
                    ret = ret + lcVerschreibung;
                }
            } catch (Exception e) {
                if (LEFA.logLevel != 0) {
                    LEFA.writeLog("Error Rest getCourseList URL " + e.toString());
                }
                throw new SynchronizeErrorException();
            }
        } catch (Exception e) {
            if (LEFA.logLevel != 0) {
                LEFA.writeLog("Error Rest getCourseList URL " + e.toString());
            }
            throw new SynchronizeErrorException();
        }

        ret = ret.replace("\r","<br>");
        return ret;
    }
    
    /**
     * Reads the patient's medication list. Every failure is swallowed, so a network or parse error
     * returns an empty or shortened list instead of throwing, unlike the other server lists here.
     */
    public static ArrayList<Medication> getPatMediList(String urlLefa)  {        
        ArrayList<Medication> ret = new ArrayList<>();
        JSONObject json;
        JSONArray posts;
        try {
            json = RestfullClient.connect(urlLefa);
            posts = json.getJSONArray("GetPatMediCollectionResult");
            for (int j = 0; j < posts.length(); j++) {
                json = posts.getJSONObject(j);

                Medication medi = new Medication();
                medi.setMedicamentId(json.getLong("MedicamentId"));
                medi.setMedicamentName(json.getString("Name"));
                String Details = json.getString("Details");
                // Leading whitespace of Details is removed, so "  twice daily" becomes "twice
                // daily". Inner and trailing spaces stay.
                Details = Details.replaceAll("^\\s+","");
                medi.setDetails(Details);
                medi.setDosage(json.getString("Dosage"));
                medi.setUnit(json.getString("Unit"));
                medi.setVisumPhysician(json.getString("VisumPhysician"));
                medi.setIsIrregular(json.getString("IsIrregular"));

                if (json.getString("VisumCare")!=null) {
                    medi.setVisumCare(json.getString("VisumCare"));
                }
                if (json.getString("Start")!=null) {
                    Date start = Constants.globalDateFormat.parse(json.getString("Start"));
                    medi.setStart(start);
                }
                // Stop is optional. A missing or unparseable value leaves the medication without a
                // stop date instead of dropping it.
                try {
                    if (json.getString("Stop") != null) {
                        Date stop = Constants.globalDateFormat.parse(json.getString("Stop"));
                        medi.setStop(stop);
                    }
                } catch (Exception e) {
                    // Ignore
                }
                if (json.getString("Reserve")!=null) {
                    medi.setReserve(json.getString("Reserve"));
                } else {
                    medi.setReserve("");
                }

                if (json.getString("Mo")!=null) {
                    medi.setMO(json.getString("Mo"));
                }
                if (json.getString("Mi")!=null) {
                    medi.setMI(json.getString("Mi"));
                }
                if (json.getString("Na")!=null) {
                    medi.setNA(json.getString("Na"));
                }
                if (json.getString("Ab")!=null) {
                    medi.setAB(json.getString("Ab"));
                }
                // The weekday flags are read in order inside one try. If DayOfWeek3 is missing,
                // days 1 and 2 are set, and days 3 to 7 keep the Medication defaults.
                try {
                    medi.setDayOfWeek1(json.getBoolean("DayOfWeek1"));
                    medi.setDayOfWeek2(json.getBoolean("DayOfWeek2"));
                    medi.setDayOfWeek3(json.getBoolean("DayOfWeek3"));
                    medi.setDayOfWeek4(json.getBoolean("DayOfWeek4"));
                    medi.setDayOfWeek5(json.getBoolean("DayOfWeek5"));
                    medi.setDayOfWeek6(json.getBoolean("DayOfWeek6"));
                    medi.setDayOfWeek7(json.getBoolean("DayOfWeek7"));
                } catch (Exception e) {
                    // Ignore
                }

                medi.setRemarksPhysician(json.getString("RemarksPhysician"));
                medi.setRemarksCare(json.getString("RemarksCare"));
                medi.setPRN(json.getString("RemarksCare"));
                ret.add(medi);
            }

        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * Returns medication entries, each with the patient resolved locally through ExtCaseId. The
     * patient is attached only to the first of consecutive entries for the same patient, so the
     * screen can show one header per group: patients P, P, Q give P, null, Q. Any failure,
     * including a missing "Drug" object, ends as SynchronizeErrorException.
     */
    public static ArrayList<MediRichten> getMediRichtenList(Context context, String URLLefa) throws SynchronizeErrorException  {
        ArrayList<MediRichten> ret = new ArrayList<>();
        JSONObject json;
        JSONArray posts;
        Cursor cur;
        Boolean samePatient = false;
        Patient pat = null;
        try {
            json = RestfullClient.connect(URLLefa);

            try {
                posts = json.getJSONArray("GetMediCollectionResult");
                for (int j = 0; j < posts.length(); j++) {
                    json = posts.getJSONObject(j);
                    DBHelperLefa dbh = new DBHelperLefa(context);
                    String ExtCase = "";
                    ExtCase = json.getString("ExtCaseId");
                    Patient aPat;
                    dbh.openReadOnly();
                    // A new helper is opened and closed for every entry. When the case lookup
                    // returns null, pat and samePatient keep their values from the previous entry.
                    cur = dbh.getPatientRecordOfExtCase(ExtCase);
                    if (cur != null) {
                        cur.moveToFirst();
                        aPat = new Patient(cur);

                        // is_Equal compares the last attached patient with this one. The first
                        // entry compares against null.
                        if (Patient.is_Equal(pat, aPat)) {
                            samePatient = true;
                        } else {
                            samePatient = false;
                            pat = aPat;
                        }
                        cur.close();
                    }
                    dbh.close();

                    Medication medi = new Medication();
                    JSONObject drug = (JSONObject) json.get("Drug");
                    
                    medi.setMedicamentId(drug.getLong("MedicamentId"));
                    medi.setMedicamentName(drug.getString("Name"));

                    String Details = drug.getString("Details");
                    Details = Details.replaceAll("^\\s+","");
                    medi.setDetails(Details);
                    medi.setDosage(drug.getString("Dosage"));

                    medi.setVisumPhysician(drug.getString("VisumPhysician"));
                    if (drug.getString("VisumCare")!=null) {
                        medi.setVisumCare(drug.getString("VisumCare"));
                    }
                    if (drug.getString("Start")!=null) {
                        Date start = Constants.globalDateFormat.parse(drug.getString("Start"));
                        medi.setStart(start);
                    }
                    try {
                        if (drug.getString("Stop") != null) {
                            Date stop = Constants.globalDateFormat.parse(drug.getString("Stop"));
                            medi.setStop(stop);
                        }
                    } catch (Exception e) {
                        // Ignore
                    }
                    if (drug.getString("Reserve")!=null) {
                        medi.setReserve(drug.getString("Reserve"));
                    } else {
                        medi.setReserve("");
                    }

                    if (drug.getString("Mo")!=null) {
                        medi.setMO(drug.getString("Mo"));
                    }
                    if (drug.getString("Mi")!=null) {
                        medi.setMI(drug.getString("Mi"));
                    }
                    if (drug.getString("Na")!=null) {
                        medi.setNA(drug.getString("Na"));
                    }
                    if (drug.getString("Ab")!=null) {
                        medi.setAB(drug.getString("Ab"));
                    }
                    try {
                        medi.setDayOfWeek1(drug.getBoolean("DayOfWeek1"));
                        medi.setDayOfWeek2(drug.getBoolean("DayOfWeek2"));
                        medi.setDayOfWeek3(drug.getBoolean("DayOfWeek3"));
                        medi.setDayOfWeek4(drug.getBoolean("DayOfWeek4"));
                        medi.setDayOfWeek5(drug.getBoolean("DayOfWeek5"));
                        medi.setDayOfWeek6(drug.getBoolean("DayOfWeek6"));
                        medi.setDayOfWeek7(drug.getBoolean("DayOfWeek7"));
                    } catch (Exception e) {
                        // Ignore
                    }
                    medi.setRemarksPhysician(drug.getString("RemarksPhysician"));
                    medi.setRemarksCare(drug.getString("RemarksCare"));
                    MediRichten mediRichten = new MediRichten();
                    mediRichten.setMedi(medi);
                    if (!samePatient) {
                        mediRichten.setPatient(pat);
                    } else {
                        mediRichten.setPatient(null);
                    }

                    ret.add(mediRichten);

                }
            } catch (Exception e) {
                throw new SynchronizeErrorException();
            }
        } catch (Exception e) {
            throw new SynchronizeErrorException();
        }

        return ret;
    }

    /**
     * Returns the measured values of a patient's curves. Any missing required field or unparseable
     * Date ends the call with SynchronizeErrorException.
     */
    public static ArrayList<CurveData> getPatCurveDataList(String URLLefa) throws SynchronizeErrorException  {
        ArrayList<CurveData> ret = new ArrayList<>();
        JSONObject json;
        JSONArray posts;
        try {
            json = RestfullClient.connect(URLLefa);

            try {
                posts = json.getJSONArray("GetPatCurveDataCollectionResult");
                for (int j = 0; j < posts.length(); j++) {
                    json = posts.getJSONObject(j);

                    CurveData cData = new CurveData();
                    cData.setCurveId(json.getLong("CurveId"));
                    cData.setValueId(json.getLong("ValueId"));
                    cData.setCurveName(json.getString("CurveName"));
                    cData.setCurveUnit(json.getString("CurveUnit"));

                    cData.setValueAsString(json.getString("ValueAsString"));
                    cData.setRemarksCare(json.getString("RemarksCare"));
                    cData.setVisumCare(json.getString("VisumCare"));
                    Date start = Constants.globalDateFormat.parse(json.getString("Date"));
                    cData.setDate(start);
                    cData.setInChart(json.getBoolean("InChart"));
                    // When Start parses, it replaces the date just set from Date. Otherwise the
                    // Date value stays.
                    try {
                        Date stop = Constants.globalDateFormat.parse(json.getString("Start"));
                        cData.setDate(stop);
                    } catch (Exception e) {
                        // Ignore
                    }
                    cData.setValueNum(json.getDouble("ValueNum"));
                    ret.add(cData);
                }

            } catch (Exception e) {
                throw new SynchronizeErrorException();
            }
        } catch (Exception e) {
            throw new SynchronizeErrorException();
        }

        return ret;
    }

    /**
     * Sends a changed curve value only in online mode. The result is false only when building or
     * sending the request throws; the updateData answer is not checked, and offline the method
     * shows a toast and still returns true.
     */
    public static boolean updatePatCurve(Context context, CurveData cData) {
        boolean ret = true;

        if (CombinedView.getOnlineMode()) {
            try {
                long caseId = cData.getCaseId();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("ValueId", Long.toString(cData.getValueId()));
                    jsonObject.put("ValueNum", Double.toString(cData.getValueNum()));
                    jsonObject.put("VisumCare",cData.getVisumCare());
                    // The case id goes out under the key ExtCaseId as a string.
                    jsonObject.put("ExtCaseId",Long.toString(caseId));
                    jsonObject.put("IsDeleted",cData.isDeleted());
                    jsonObject.put("Date", cData.getDateAsString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RestfullClient.updateData(CombinedView.getUrlCare() + "UpdateCurveData/" + cData.getCurveId(), jsonObject);
            } catch (Exception ex) {
                ret = false;
                Toast.makeText(context, R.string.lost_connection, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, R.string.lost_connection, Toast.LENGTH_SHORT).show();
        }
        return ret;
    }

    /**
     * Inserts a curve value on the server in online mode, with the same result rule as
     * updatePatCurve. The send result is not checked, and offline only a toast is shown. Unlike
     * updatePatCurve, a thrown exception shows no toast.
     */
    public static boolean insertPatCurve(Context context, CurveData cData) {
        boolean ret = true;

        if (CombinedView.getOnlineMode()) {
            try {
                long caseId = cData.getCaseId();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("CurveId", Long.toString(cData.getCurveId()));
                    jsonObject.put("ValueNum", Double.toString(cData.getValueNum()));
                    jsonObject.put("VisumCare",cData.getVisumCare());
                    jsonObject.put("ExtCaseId",Long.toString(caseId));
                    jsonObject.put("Date",cData.getDateAsString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RestfullClient.sendData(CombinedView.getUrlCare() + "InsertCurveData", jsonObject);
            } catch (Exception ex) {
                ret = false;
            }
        } else {
            Toast.makeText(context, R.string.lost_connection, Toast.LENGTH_SHORT).show();
        }
        return ret;
    }    
    
    

    /**
     * Lists the curves defined for the patient, with id, name and unit only. Any failure ends as
     * SynchronizeErrorException.
     */
    static ArrayList<Curve> getPatCurveList(String urlLefa) throws SynchronizeErrorException  {
        ArrayList<Curve> ret = new ArrayList<>();
        JSONObject json;
        JSONArray posts;
        try {
            json = RestfullClient.connect(urlLefa);

            try {
                posts = json.getJSONArray("GetPatCurveCollectionResult");
                for (int j = 0; j < posts.length(); j++) {
                    json = posts.getJSONObject(j);

                    Curve curv = new Curve();
                    curv.setCurveId(json.getLong("CurveId"));

                    curv.setCurveName(json.getString("CurveName"));
                    curv.setCurveUnit(json.getString("CurveUnit"));
                    ret.add(curv);
                }

            } catch (Exception e) {
                throw new SynchronizeErrorException();
            }
        } catch (Exception e) {
            throw new SynchronizeErrorException();
        }
        return ret;
    }    
    
    

    /**
     * Lists the patient's wounds. IsDeleted is parsed from its string form, so only "true" in any
     * case counts as deleted. Any failure ends as SynchronizeErrorException.
     */
    public static ArrayList<Wound> getWoundsList(String URLLefa) throws SynchronizeErrorException  {
        ArrayList<Wound> ret = new ArrayList<>();
        JSONObject json;
        JSONArray posts;
        try {
            json = RestfullClient.connect(URLLefa);
            try {
                posts = json.getJSONArray("GetPatWoundCollectionResult");
                for (int j = 0; j < posts.length(); j++) {
                    json = posts.getJSONObject(j);

                    Wound wound = new Wound();
                    wound.setDeleted(Boolean.parseBoolean(json.getString("IsDeleted")));
                    wound.setExtCaseId(json.getString("ExtCaseId"));
                    wound.setExtUserId(json.getString("ExtUserId"));
                    wound.setVisumCare(json.getString("Visum"));
                    wound.setWoundId(json.getLong("WoundId"));
                    wound.setType(json.getString("Type"));
                    wound.setLocalization(json.getString("Localisation"));
                    wound.setCause(json.getString("Cause"));
                    wound.setRemark(json.getString("Remarks"));
                    wound.setWoundDate(Constants.globalDateFormat.parse(json.getString("WoundDate")));

                    ret.add(wound);
                }

            } catch (Exception e) {
                throw new SynchronizeErrorException();
            }
        } catch (Exception e) {
            throw new SynchronizeErrorException();
        }

        return ret;
    }

    /**
     * Sends a wound to the care service's InsertOrUpdateWound endpoint and returns its answer. A
     * thrown exception returns false with a connection-lost toast.
     */
    public static boolean insertOrUpdateWound(Context context, Wound wound) {
        boolean ret;
        try {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("ExtUserId", wound.getExtUserId());
                jsonObject.put("WoundId", wound.getWoundId());
                jsonObject.put("Type", wound.getType());
                jsonObject.put("Localisation", wound.getLocalization());
                jsonObject.put("Cause",wound.getCause());
                jsonObject.put("Remarks",wound.getRemark());
                jsonObject.put("Visum",wound.getVisumCare());
                jsonObject.put("ExtCaseId",wound.getExtCaseId());
                jsonObject.put("WoundDate", wound.getDateTimeAsString());
                jsonObject.put("IsDeleted",wound.isDeleted());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ret = RestfullClient.sendData(CombinedView.getUrlCare() + "InsertOrUpdateWound", jsonObject);
        } catch (Exception ex) {
            ret = false;
            Toast.makeText(context, R.string.lost_connection, Toast.LENGTH_SHORT).show();
        }

        return ret;
    }

    /**
     * Sends one wound assessment, including the three size values, to InsertOrUpdateWoundDetail. A
     * thrown exception returns false with the connection-lost toast.
     */
    public static boolean insertOrUpdateWoundDetail(Context context, WoundDetail woundDetail) {
        boolean ret;
        try {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("ExtUserId", woundDetail.getExtUserId());
                jsonObject.put("WoundDetailId", woundDetail.getWoundDetailId());
                jsonObject.put("WoundId", woundDetail.getWoundId());
                jsonObject.put("Stadium", woundDetail.getStadium());
                jsonObject.put("Remarks",woundDetail.getRemarks());
                jsonObject.put("Severity",woundDetail.getSeverity());
                jsonObject.put("Treatment", woundDetail.getTreatment());
                jsonObject.put("IsAcute", woundDetail.getAcute());
                jsonObject.put("Derma", woundDetail.getDerma());
                jsonObject.put("Factor",woundDetail.getFactor());
                jsonObject.put("SizeL",woundDetail.getSizeL());
                jsonObject.put("SizeB",woundDetail.getSizeB());
                jsonObject.put("SizeD",woundDetail.getSizeD());
                jsonObject.put("Visum", woundDetail.getVisumCare());
                jsonObject.put("WoundDetailDate", woundDetail.getDateTimeAsString());
                jsonObject.put("IsDeleted",woundDetail.isDeleted());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ret = RestfullClient.sendData(CombinedView.getUrlCare() + "InsertOrUpdateWoundDetail", jsonObject);
        } catch (Exception ex) {
            ret = false;
            Toast.makeText(context, R.string.lost_connection, Toast.LENGTH_SHORT).show();
        }

        return ret;
    }

    /**
     * Loads every stored log row as a LogClass for display. clearLog empties the same table.
     */
    public static ArrayList<LogClass> getLogs(Context context) {
        ArrayList<LogClass> logs = new ArrayList<>();
        DBHelperLefa dbh = new DBHelperLefa(context);
        dbh.openReadOnly();
        Cursor c = dbh.getLogRecords();
        int anzahl = c.getCount();
        for (int j = 0; j < anzahl; j++) {
            c.moveToPosition(j);
            logs.add(new LogClass(c));
        }
        c.close();
        dbh.close();

        return logs;
    }

    public static void clearLog(Context context) {
        DBHelperLefa dbh = new DBHelperLefa(context);
        dbh.openReadWrite();
        dbh.deleteLog();
        dbh.close();
    }

    /**
     * Returns the local conversation between two users. A message counts as written by caller when
     * its sender id equals the caller's user id; every other message is marked as a response.
     */
    public static ArrayList<Message> getMessageListOfUser(Context context, User caller, User otherUser) {
        ArrayList<Message> ret = new ArrayList<>();
        DBHelperLefa dbh = new DBHelperLefa(context);
        dbh.openReadOnly();

        Cursor cur = dbh.getMessagesOfUser(caller.getUserId(), otherUser.getUserId());
        int anzahl = cur.getCount();
        for (int j = 0; j < anzahl; j++) {
            cur.moveToPosition(j);
            Message message = new Message(cur);
            if (message.getExtUserIdSender()==caller.getUserId()) {
                message.setAuthorType(Constants.ISAUTHOR);
            } else {
                message.setAuthorType(Constants.ISRESPONCE);
            }
            ret.add(message);
        }
        cur.close();
        dbh.close();
        return ret;
    }

    /**
     * Counts the unread messages between the two users by building each row and returning the list
     * size.
     */
    public static int getUnreadMessagesOfUser(Context context, long caller, long otherUser) {
        ArrayList<Message> ret = new ArrayList<>();
        DBHelperLefa dbh = new DBHelperLefa(context);
        dbh.openReadOnly();

        Cursor cur = dbh.getUnreadMessagesOfUser(caller, otherUser);
        int anzahl = cur.getCount();
        for (int j = 0; j < anzahl; j++) {
            cur.moveToPosition(j);
            Message message = new Message(cur);
            ret.add(message);
        }
        cur.close();
        dbh.close();
        return ret.size();
    }

    /**
     * Returns the server's count of messages changed since date. Any failure is rethrown
     * unchanged, so callers see the original exception type.
     */
    static long getNumberOfModifiedMessages(String URLLefa,String date) throws Exception  {
        JSONObject json;
        long count;

        try {
            json = RestfullClient.connect(URLLefa + "NumberOfModifiedMessages/" + date);
            count = json.getInt("GetNumberOfModifiedMessagesResult");
        } catch (Exception e) {
            throw e;
        }

        return count;
    }

    /**
     * Reads messages from the server for the current user. An entry that fails to parse is skipped
     * instead of ending the call. TimeSent and TimeRead stay unset when missing or unparseable.
     * Sent, Read and Deleted are true only for the value 1.
     */
    public static ArrayList<Message> getMessageListOfUser(String URLLefa, User currentUser) throws Exception {
        ArrayList<Message> ret = new ArrayList<>();
        JSONObject json;
        JSONArray posts;
        try {
            json = RestfullClient.connect(URLLefa);
            try {
                posts = json.getJSONArray("GetMessageCollectionResult");
                for (int j = 0; j < posts.length(); j++) {
                    try {
                        json = posts.getJSONObject(j);

                        Message message = new Message();
                        message.setExtMessageId(json.getInt("MessageId"));
                        message.setUUID(json.getString("UUID"));
                        message.setExtUserIdSender(json.getLong("SenderId"));
                        message.setExtUserIdRecipient(json.getLong("RecipientId"));
                        message.setSent(json.getInt("Sent")==1);
                        try {
                            message.setTimeSent(Constants.globalDateFormat.parse(json.getString("TimeSent")));
                        } catch (Exception e) {
                        }
                        message.setRead(json.getInt("Read")==1);
                        try {
                            message.setTimeRead(Constants.globalDateFormat.parse(json.getString("TimeRead")));
                        } catch (Exception e) {
                        }
                        message.setCreated(Constants.globalDateFormat.parse(json.getString("Created")));
                        message.setLastModified(Constants.globalDateFormat.parse(json.getString("LastModified")));
                        message.setDeleted(json.getInt("Deleted")==1);
                        message.setContent(json.getString("Content"));

                        if (message.getExtUserIdSender()==currentUser.getUserId()) {
                            message.setAuthorType(Constants.ISAUTHOR);
                        } else {
                            message.setAuthorType(Constants.ISRESPONCE);
                        }

                        ret.add(message);
                    } catch (Exception ex) {

                    }
                }
            } catch (Exception e) {
                throw e;
            }
        } catch (Exception e) {
            throw e;
        }

        return ret;
    }

    /**
     * Sends one message to InsertOrUpdateMessage. The three flags are sent as 1 or 0. A thrown
     * exception returns false with a connection-lost toast.
     */
    private static boolean insertOrUpdateMessageURL(Context context, String URLLefa, Message message) {
        boolean ret;
        try {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("MessageId", message.getExtMessageId());
                jsonObject.put("UUID", message.getUUID());
                jsonObject.put("SenderId", message.getExtUserIdSender());
                jsonObject.put("RecipientId", message.getExtUserIdRecipient());
                jsonObject.put("TimeSent", message.getTimeSentAsString());
                jsonObject.put("TimeRead", message.getTimeReadAsString());
                jsonObject.put("Created", message.getCreatedAsString());
                jsonObject.put("LastModified", message.getLastModifiedAsString());
                jsonObject.put("Content", message.getContent());
                jsonObject.put("Deleted",message.isDeleted() ? 1:0);
                jsonObject.put("Sent",message.isSent() ? 1:0);
                jsonObject.put("Read",message.isRead() ? 1:0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ret = RestfullClient.sendData(URLLefa + "InsertOrUpdateMessage", jsonObject);
        } catch (Exception ex) {
            ret = false;
            Toast.makeText(context, R.string.lost_connection, Toast.LENGTH_SHORT).show();
        }
        return ret;
    }

    /**
     * Saves a message locally, updating the row with the same UUID when exactly one exists and
     * inserting otherwise. Missing send or read times are stored as empty strings. Any exception
     * returns false, and in that case the helper stays open.
     */
    public static boolean insertOrUpdateMessageDB(Context context, Message message) {
        DBHelperLefa dbh = new DBHelperLefa(context);
        try {
            dbh.openReadWrite();
            ContentValues cv = new ContentValues();
            cv.put("UUID", message.getUUID());
            cv.put("ExtMessageId", message.getExtMessageId());
            cv.put("SenderId", message.getExtUserIdSender());
            cv.put("RecipientId", message.getExtUserIdRecipient());
            cv.put("Sent", message.isSent() ? 1:0);
            cv.put("TimeSent", message.getTimeSent() != null ? Constants.globalDateFormat.format(message.getTimeSent()) : "");
            cv.put("Read", message.isRead() ? 1:0);
            cv.put("TimeRead", message.getTimeRead() != null ? Constants.globalDateFormat.format(message.getTimeRead()) : "");
            cv.put("Created", message.getCreatedAsString());
            cv.put("LastModified", message.getLastModifiedAsString());
            cv.put("Deleted", message.isDeleted() ? 1:0);
            cv.put("Modified", message.getModified());
            cv.put("Content", message.getContent());

            Cursor cur = dbh.getMessageRecord(message.getUUID());
            if (cur.getCount()==1) {
                dbh.updateMessage(cv, message.getUUID());
            } else {
                dbh.insertMessageRecord(cv);
            }
            dbh.close();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Uploads every locally modified message. Before sending, each is marked sent now, its
     * modified flag is cleared and its last-modified time is set to now. The local row is
     * rewritten with these values only when the server accepts, so a refused message stays
     * modified for the next run.
     */
    public static void sendModifiedMessages(Context context, String URLLefa) {
        DBHelperLefa dbh = new DBHelperLefa(context);
        if (dbh.openReadWrite() != null) {
            Cursor c = dbh.getModifiedMessages();
            if (c != null) {
                int anzahl = c.getCount();
                if (anzahl > 0) {
                    for (int i = 0; i < anzahl; i++) {
                        c.moveToPosition(i);
                        try {
                            Message message = new Message(c);
                            message.setSent(true);
                            message.setTimeSent(new Date());
                            message.setModified(0);
                            message.setLastModified(new Date());
                            if (insertOrUpdateMessageURL(context, URLLefa, message)) {
                                insertOrUpdateMessageDB(context, message);
                            }
                        } catch (Exception e) { }
                    }
                }
                c.close();
            }
            dbh.close();
        }
    }

    /**
     * Lists a wound's history entries. Text fields that arrive as JSON null, reported by org.json
     * as "null", are stored as empty strings. Any failure ends as SynchronizeErrorException.
     */
    public static ArrayList<WoundDetail> getWoundDetailList(String URLLefa) {
        ArrayList<WoundDetail> ret = new ArrayList<>();
        JSONObject json;
        JSONArray posts;
        try {
            json = RestfullClient.connect(URLLefa);
            try {
                posts = json.getJSONArray("GetWoundHistoryCollectionResult");
                for (int j = 0; j < posts.length(); j++) {
                    json = posts.getJSONObject(j);

                    WoundDetail woundDetail = new WoundDetail();
                    woundDetail.setWoundId(json.getLong("WoundId"));
                    woundDetail.setWoundDetailId(json.getLong("WoundDetailId"));

                    if (Objects.equals(json.getString("Remarks"), "null")) {
                        woundDetail.setRemarks("");
                    } else {
                        woundDetail.setRemarks(json.getString("Remarks"));
                    }

                    if (Objects.equals(json.getString("Severity"), "null")) {
                        woundDetail.setSeverity("");
                    } else {
                        woundDetail.setSeverity(json.getString("Severity"));
                    }

                    woundDetail.setStadium(json.getString("Stadium"));
                    woundDetail.setWoundDetailDate(Constants.globalDateFormat.parse(json.getString("WoundDetailDate")));

                    if (Objects.equals(json.getString("Treatment"), "null")) {
                        woundDetail.setTreatment("");
                    } else {
                        woundDetail.setTreatment(json.getString("Treatment"));
                    }

                    if (Objects.equals(json.getString("Derma"), "null")) {
                        woundDetail.setDerma("");
                    } else {
                        woundDetail.setDerma(json.getString("Derma"));
                    }

                    if (Objects.equals(json.getString("Factor"), "null")) {
                        woundDetail.setFactor("");
                    } else {
                        woundDetail.setFactor(json.getString("Factor"));
                    }

                    woundDetail.setAcute(json.getBoolean("IsAcute"));

                    woundDetail.setSizeL(json.getDouble("SizeL"));
                    woundDetail.setSizeD(json.getDouble("SizeD"));
                    woundDetail.setSizeB(json.getDouble("SizeB"));
                    woundDetail.setDeleted(Boolean.parseBoolean(json.getString("IsDeleted")));
                    woundDetail.setVisumCare(json.getString("Visum"));
                    woundDetail.setExtUserId(json.getString("ExtUserId"));

                    ret.add(woundDetail);
                }

            } catch (Exception e) {
                throw new SynchronizeErrorException();
            }
        } catch (Exception e) {
            throw new SynchronizeErrorException();
        }

        return ret;
    }

    /**
     * Fetches the stored image for the given id from the GetImage endpoint. The Bitmap comes
     * straight from RestfullClient.
     */
    public static Bitmap getWoundImage(String URLLefa, long id) {
        return RestfullClient.getWoundImage(URLLefa + "GetImage/" + id);
    }

    /**
     * Returns null, not an empty list, when the request or the parsing fails. Callers can then
     * tell a failure from a server that has no text blocks.
     */
    public static ArrayList<TextBlock> getTextBlocks(String URLLefa) {
        ArrayList<TextBlock> ret = new ArrayList<>();
        JSONObject json;
        JSONArray posts;
        try {
            json = RestfullClient.connect(URLLefa);
        } catch (Exception e) {
            return null;
        }
        try {
            posts = json.getJSONArray("GetTextBlockCollectionResult");
            for (int j = 0; j < posts.length(); j++) {
                json = posts.getJSONObject(j);
                TextBlock tb = new TextBlock();
                tb.setTextShort(json.getString("TextShort"));
                tb.setTextLong(json.getString("TextLong"));
                ret.add(tb);
            }
        } catch (Exception e) {
            return null;
        }
        return ret;
    }

    /**
     * Returns the text block count from the server, or 0 when the request or the parse fails, so 0
     * also means unknown.
     */
    public static int getTextBlocksCount(String URLLefa) {
        JSONObject json;
        try {
            json = RestfullClient.connect(URLLefa);
        } catch (Exception e) {
            return 0;
        }
        try {
            return json.getInt("GetTextBlockCountCollectionResult");
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Sends the image file at absolutePath to the care service's UploadImage endpoint under the
     * wound detail id. The result is whatever sendImage reports.
     */
    public static Boolean updatePhoto(String absolutePath, long woundDetailId) {
        String u = CombinedView.getUrlCare() + "UploadImage/" + woundDetailId;

        BitmapFactory.decodeFile(absolutePath);
        return RestfullClient.sendImage(u, absolutePath);
    }
}
