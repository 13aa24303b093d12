/*
 * Shows one wound on three fragments: a header, a list of wound details and a detail view. All
 * three get the same arguments, built from the start intent's wound id, online mode, care URL,
 * user id and case id. Choosing a list entry calls onWoundDetailSelected, which passes the detail
 * and the active user to the detail fragment. A change in the detail fragment calls
 * onWoundDetailChanged, which refreshes the list. The detail fragment is stored in the instance
 * state and fetched back on recreation, and each resume passes this activity to the list fragment
 * class.
 */
package ch.ralratec.lefa.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import ch.ralratec.lefa.classes.Patient;
import ch.ralratec.lefa.classes.User;
import ch.ralratec.lefa.classes.WoundDetail;
import ch.ralratec.lefa.data.GetData;
import ch.ralratec.lefa.fragments.WoundDetailFragment;
import ch.ralratec.lefa.fragments.WoundDetailListFragment;
import ch.ralratec.lefa.fragments.WoundHeaderFragment;

import lefa.ralratec.R;

public class Wounds extends AppCompatActivity
        implements WoundDetailListFragment.OnWoundDetailSelectedListener,
        WoundDetailFragment.OnWoundDetailChangedListener {

    private static final String WH_TAG = "wound fragment tag";
    private static final String WDL_TAG = "wound detail list fragment tag";
    private static final String WD_TAG = "wound details fragment tag";

    //Fragments
    private WoundDetailListFragment woundDetailsFragment; //this is the wound detail list
    private WoundDetailFragment woundDetailFragment;

    /**
     * Loaded from the USERID extra on every creation, because onWoundDetailSelected also passes it
     * to the detail fragment after a recreation.
     */
    private User activeUser;

    /**
     * Care URL from the URL extra, forwarded to the fragments as UrlCare.
     */
    public String urlCare = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wounds);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Bundle b = getIntent().getExtras();
        urlCare = b.getString("URL");
        activeUser = GetData.getUser(this, b.getLong("USERID"));
        Boolean onlineMode = b.getBoolean("ONLINE_MODE");
        Patient p = GetData.getPatientDetails(this, b.getLong("CASE_ID"));
        long woundId = b.getLong("WOUNDID");

        // Fragments are added only on a fresh start. After recreation the fragment manager has
        // already restored them, so only the references are fetched.
        if (savedInstanceState == null) {

            // The same arguments go to the header, the list and the detail fragment, so all three
            // see the same wound, user and case.
            Bundle woundFragmentBundle = new Bundle();
            woundFragmentBundle.putLong("WoundId", woundId);
            woundFragmentBundle.putBoolean("OnlineMode", onlineMode);
            woundFragmentBundle.putString("UrlCare", urlCare);
            woundFragmentBundle.putLong("UserId", activeUser.getUserId());
            woundFragmentBundle.putLong("CaseId", p.getCaseId());

            woundDetailsFragment = new WoundDetailListFragment(); //this is the wound-details-list fragment
            woundDetailsFragment.setArguments(woundFragmentBundle);
            WoundHeaderFragment fragment = WoundHeaderFragment.newInstance(woundFragmentBundle); //this is the header (first fragment at top of page)
            woundDetailFragment = WoundDetailFragment.newInstance(woundFragmentBundle); //this one contains the details of the wound


            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            fragmentTransaction.add(R.id.wound_fragment, fragment, WH_TAG);
            fragmentTransaction.add(R.id.WoundDetailFragment, woundDetailFragment, WD_TAG);
            fragmentTransaction.add(R.id.WoundDetailListFragment, woundDetailsFragment, WDL_TAG);

            fragmentTransaction.commit();

        } else {
            woundDetailsFragment = (WoundDetailListFragment)
                    getSupportFragmentManager().findFragmentByTag(WDL_TAG);

            // This tag lookup is then overwritten by the reference that onSaveInstanceState stored
            // under WD_TAG.
            woundDetailFragment = (WoundDetailFragment)
                    getSupportFragmentManager().findFragmentByTag(WD_TAG);

            //Restore the fragment's instance
            woundDetailFragment = (WoundDetailFragment) getSupportFragmentManager().getFragment(
                    savedInstanceState, WD_TAG);

        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //Save the detail fragment's instance
        getSupportFragmentManager().putFragment(outState, WD_TAG, this.woundDetailFragment);

    }

    @Override
    public void onWoundDetailSelected(WoundDetail woundDetail) {

        // The user selected a new woundDetail-details from the ListFragment, so we need
        // to change the details fragment to show this details now.

        //check, if there exists a details fragment already in the first place
        woundDetailFragment = (WoundDetailFragment)
                getSupportFragmentManager().findFragmentById(R.id.WoundDetailFragment);

        // The detail fragment is looked up by container id on each selection. When none is there,
        // the selection is ignored.
        if (woundDetailFragment != null) {
            // The Details fragment is available, so update it with the newly selected WoundDetail
            woundDetailFragment.setWoundDetail(woundDetail, activeUser);

        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including after recreation when this is a new activity instance.
        WoundDetailListFragment.updateListener(this);

    }

    @Override
    public void onWoundDetailChanged(WoundDetail woundDetail) {

        // Uses the list reference set in onCreate: the new fragment on a fresh start, or the one
        // found by WDL_TAG after recreation.
        woundDetailsFragment.update();

    }
}
