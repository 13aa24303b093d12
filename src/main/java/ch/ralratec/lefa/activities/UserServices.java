/*
 * Screen with four tabs, each showing its own UserServicesFragment instance created with the
 * activity. onTabSelected maps the tab label to an index from 0 to 3, writes it to the intent
 * extras as TAB_IDENTIFIER and puts the matching instance in the container. onTabUnselected
 * removes the current fragment before that happens. The index is a static field that is saved to
 * and restored from instance state. The status line is coloured green or red from CombinedView's
 * online mode.
 */
package ch.ralratec.lefa.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import ch.ralratec.lefa.fragments.UserServicesFragment;

import lefa.ralratec.R;

public class UserServices extends AppCompatActivity
        implements TabLayout.OnTabSelectedListener, UserServicesFragment.OnOnlineModeChangedListener {

    /**
     * Static, so it is shared by all instances; on recreation it is set to the fragment that the
     * fragment manager restored.
     */
    private static UserServicesFragment fragment;
    /**
     * Active tab index: 0 all user services, 1 time services, 2 no-time services, 3 all services.
     * Being static, it outlives a single activity instance in the process.
     */
    private static int tabIdentifier;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_user_services_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        //used to close activity, when Home button is pressed
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TabLayout tabLayout = findViewById(R.id.tabs);
        TabLayout.Tab all = tabLayout.newTab().setText(getString(R.string.tab_all_userservices));
        TabLayout.Tab time = tabLayout.newTab().setText(getString(R.string.tab_time_services));
        TabLayout.Tab no_time = tabLayout.newTab().setText(getString(R.string.tab_no_time_services));
        TabLayout.Tab all_services = tabLayout.newTab().setText(getString(R.string.tab_all_services));

        tabLayout.addTab(all);
        tabLayout.addTab(time);
        tabLayout.addTab(no_time);
        tabLayout.addTab(all_services);

        // Attached after the tabs are added, so the first tab's automatic selection during addTab
        // does not call onTabSelected.
        tabLayout.addOnTabSelectedListener(this);

        if (savedInstanceState == null) {

            tabIdentifier = 0;
            // Field initializers run before onCreate, so allUserServicesFragment already exists here.
            fragment = allUserServicesFragment;

            getSupportFragmentManager().beginTransaction().replace(R.id.UserServicesFragment, fragment).commit();

        } else {
            // The fragment manager has restored the shown fragment; the static may be null or old.
            fragment = (UserServicesFragment) getSupportFragmentManager().findFragmentById(R.id.UserServicesFragment);
        }

        //Setting the active Tab
        TabLayout.Tab tab = tabLayout.getTabAt(tabIdentifier);
        // With index 0 this only reaches the empty onTabReselected, and the fragment added above
        // stays. Any other index runs onTabUnselected and then onTabSelected, which swaps in that
        // tab's fragment.
        tab.select();

        boolean onlineMode = CombinedView.getOnlineMode();

        TextView statusTextView = findViewById(R.id.status_line_all);

        if (onlineMode) {
            statusTextView.setBackgroundColor(Color.GREEN);
        } else {
            statusTextView.setBackgroundColor(Color.RED);

        }

    }

    /**
     * One fragment per tab, created anew with each activity instance. Returning to a tab brings
     * back the same fragment object rather than a new one.
     */
    UserServicesFragment allUserServicesFragment = new UserServicesFragment();
    UserServicesFragment timeServicesFragment = new UserServicesFragment();
    UserServicesFragment noTimeServicesFragment = new UserServicesFragment();
    UserServicesFragment allServicesFragment = new UserServicesFragment();

    @Override
    public void onTabSelected(TabLayout.Tab tab) {

        Bundle bundle = getIntent().getExtras();

        if (tab.getText().equals(getString(R.string.tab_all_userservices))) {

            tabIdentifier = 0;
            fragment = allUserServicesFragment;

        } else if (tab.getText().equals(getString(R.string.tab_time_services))) {
            tabIdentifier = 1;
            fragment = timeServicesFragment;

        } else if (tab.getText().equals(getString(R.string.tab_no_time_services))) {
            tabIdentifier = 2;
            fragment = noTimeServicesFragment;
        } else if (tab.getText().equals(getString(R.string.tab_all_services))) {
            tabIdentifier = 3;
            fragment = allServicesFragment;
        }

        // putExtras writes the updated bundle back into the intent, so code reading this
        // activity's intent sees the current tab index. The value is set before the replace is
        // committed.
        bundle.putInt("TAB_IDENTIFIER", tabIdentifier);
        getIntent().putExtras(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.UserServicesFragment, fragment).commit();

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

        // The tab layout calls this before onTabSelected, so the old fragment is removed before
        // the new one replaces the container.
        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("SelectedTab", tabIdentifier);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        tabIdentifier = savedInstanceState.getInt("SelectedTab");
    }

    /**
     * The fragment's online mode changes get no reaction here. The status colour is set only in
     * onCreate.
     */
    @Override
    public void onUserServiceOnlineModeChanged(Boolean onlineMode) {

    }


}
