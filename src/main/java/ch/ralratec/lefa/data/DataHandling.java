/*
 * Wraps GetData calls for one Context and chooses between the server-backed and the Context-based
 * variants from CombinedView's online and auto-sync flags. getAllUserServiceList supplies the
 * user's service entries to the other two methods. recalcTimes sets each time-relevant entry's
 * quantity to the minutes since the entry before it. splitPatService inserts a new entry halfway
 * between an entry and its predecessor and then calls recalcTimes, so the durations are recomputed
 * in that order. Failures are mostly swallowed, turning into an empty list, null, a fallback call
 * or a toast.
 */
package ch.ralratec.lefa.data;

import android.content.Context;
import android.widget.Toast;

import ch.ralratec.lefa.Constants;
import ch.ralratec.lefa.activities.CombinedView;
import ch.ralratec.lefa.classes.Curve;
import ch.ralratec.lefa.classes.PatService;
import ch.ralratec.lefa.classes.Service;

import java.util.ArrayList;
import java.util.Date;

import lefa.ralratec.R;

public class DataHandling {

    private Context context;

    public DataHandling(Context context){
        this.context = context;
    }

    /**
     * The empty list created first is what callers get if GetData throws, so a failure looks the
     * same as "no to-dos".
     */
    public ArrayList<Object> getPatToDoList(String extCaseId, String userId, String statusCode) {
        ArrayList<Object> patList = new ArrayList<>();
        try{
            patList = GetData.getPatToDoList(context, extCaseId, userId, statusCode);
        } catch (Exception ex){

        }
        return patList;
    }

    /**
     * Builds the URL from the care base URL plus "CurveList/" plus the case id; returns null both
     * offline and on any exception, so callers must check for null.
     */
    public ArrayList<Curve> getPatCurveList(String caseId) {
        String apiUrlStr = CombinedView.getUrlCare() + "CurveList/" + caseId;
        if(CombinedView.getOnlineMode()) {
            try{
                return GetData.getPatCurveList(apiUrlStr);
            } catch(Exception ex){
                return null;
            }
        } else
            return null;
    }

    /**
     * Online with auto-sync, the server is asked for the list for the current timestamp and any
     * exception falls back to the Context-based call; otherwise only the Context-based call is
     * used.
     */
    public ArrayList<PatService> getAllUserServiceList(long userId) {
        Date curDate = new Date();
        String dateStr = Constants.globalDateFormat.format(curDate);
        ArrayList<PatService> userServiceList = null;
        if(CombinedView.getOnlineMode() && CombinedView.getAutoSync()) {
            try{
                String apiUrl = CombinedView.getUrlLefa() + "AllUserServiceList/" + userId + "/" + dateStr;
                userServiceList = GetData.getAllUserServiceList(apiUrl, context);
            } catch (Exception ex){
                userServiceList = GetData.getUserServiceList(context, userId);
            }
        } else
            userServiceList = GetData.getUserServiceList(context, userId);
        return userServiceList;
    }

    /**
     * Only entries with time relevance below 2 take part; among them, ones with value 1 get a
     * quantity equal to the whole minutes since the previous kept entry, which may itself have
     * value 0. Index 0 has no predecessor and is never changed, and the result depends on the list
     * order returned by getAllUserServiceList.
     */
    public void recalcTimes(long userId){
        ArrayList<PatService> userServiceList = getAllUserServiceList(userId);
        ArrayList<PatService> userTimeList = new ArrayList<>();
        for(PatService lps : userServiceList){
            if(lps.getService().getTimeRelevant() < 2)
                userTimeList.add(lps);
        }

        for (int i=userTimeList.size()-1; i>0; i--){
            if(userTimeList.get(i).getService().getTimeRelevant() == 1){
                long timeDiff = (userTimeList.get(i).getTimeOfService().getTime() - userTimeList.get(i-1).getTimeOfService().getTime());
                // Integer division truncates: from 08:00:00 to 08:44:59 is 2,699,000 ms, which
                // gives 44 minutes, not 45.
                int minutes = (int) (timeDiff / 1000 / 60);
                // Only entries whose stored quantity differs are written, so unchanged entries
                // cause no server or storage traffic.
                if (userTimeList.get(i).getQuantity() != minutes) {
                    userTimeList.get(i).setQuantity((int) timeDiff / 1000 / 60);
                    // Tries the server first when online with auto-sync; if that throws, the entry
                    // is stored through the Context instead and a short toast warns that it was
                    // not synchronized.
                    if(CombinedView.getOnlineMode() && CombinedView.getAutoSync()) {
                        try {
                            GetData.updateServiceRecord(CombinedView.getUrlLefa(), userTimeList.get(i));
                        } catch (Exception ex) {
                            GetData.updateServiceRecord(context,userTimeList.get(i));
                            Toast.makeText(context,context.getString(R.string.serviceNotSynchronized) + "\n" + context.getString(R.string.wristbandRefused),Toast.LENGTH_SHORT).show();
                        }
                    } else
                        GetData.updateServiceRecord(context,userTimeList.get(i));
                }
            }
        }
    }

    /**
     * Returns true after inserting the new entry, false with a toast when no insertion point
     * exists. The candidates are entries with time relevance 1, plus entries with relevance 0
     * whose service has getNoPatient set; the non-short-circuit & and | evaluate both sides, which
     * has no side effects here.
     */
    public Boolean splitPatService(PatService orgPatService, Service service) {
        ArrayList<PatService> userServiceList = getAllUserServiceList(orgPatService.getUser().getUserId());
        ArrayList<PatService> userTimeList = new ArrayList<>();
        boolean isTimeSplit;
        boolean isUnitSplit;
        for(PatService lps : userServiceList){
            isTimeSplit = (lps.getService().getTimeRelevant() == 1);
            isUnitSplit = ((lps.getService().getTimeRelevant() == 0) & lps.getService().getNoPatient());
            if(isTimeSplit | isUnitSplit)
                userTimeList.add(lps);
        }
        if(!userTimeList.isEmpty()) {
            // hier die neue Leistungserfassung erzeugen
            int i = 0;
            // Finds the entry whose time equals the original's. The decrement then moves to its
            // predecessor, so a match at index 0 leaves i at -1 and no match the last index.
            while (i < userTimeList.size() && userTimeList.get(i).getTimeOfService().getTime() != orgPatService.getTimeOfService().getTime())
                i++;
            i--;
            // Requires the original to have been found and to have a predecessor: a match at index
            // 0 gives -1, and no match gives size-1, so both are rejected.
            if (i >= 0 & i < userTimeList.size() - 1) {
                PatService previousService = userTimeList.get(i);
                // The new time is the midpoint between predecessor and original: predecessor
                // 08:00, original 08:40, half of 40 minutes is 20, plus 08:00 gives 08:20.
                long timeDiff = (orgPatService.getTimeOfService().getTime() - previousService.getTimeOfService().getTime()) / 2;
                timeDiff += previousService.getTimeOfService().getTime();
                Date newTime = new Date(timeDiff);
                // Starts from a copy of the original and overrides service, case, time, unit and
                // documentation time, so the remaining fields, such as the user, match the
                // original.
                PatService newPatService = new PatService(orgPatService);
                newPatService.setService(service);
                newPatService.setCaseId(orgPatService.getCaseId());
                newPatService.setTimeOfService(newTime);
                newPatService.setUnit(service.getUnit());
                newPatService.setTimeOfDocumentation(new Date());
                // Inserted through the Context-based GetData call regardless of online mode, then
                // recalcTimes recomputes quantities; an original with relevance 1 in the example
                // above drops from 40 to 20 minutes.
                GetData.insertPatService(context, newPatService);
                new DataHandling(context).recalcTimes(orgPatService.getUser().getUserId());
                return true;
            } else {
                // Reached when the original is at index 0 or is not among the candidates.
                Toast.makeText(context,R.string.split_not_possible,Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            // No candidate entries at all, so there is nothing to split between.
            Toast.makeText(context,R.string.split_not_possible,Toast.LENGTH_SHORT).show();
            return false;
        }


    }

}
