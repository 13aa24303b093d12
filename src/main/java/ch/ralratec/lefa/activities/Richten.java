/*
 * Screen with two tabs, each showing a RichtenFragment built from the start intent's extras plus
 * the tab position under TabPosition. Switching tabs removes the current fragment in
 * onTabUnselected, then replaces the container with a new instance in onTabSelected. The selected
 * index is a static field that is also written to and read from the instance state. The status
 * line is coloured green or red from CombinedView's online mode.
 */
package ch.ralratec.lefa.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import ch.ralratec.lefa.fragments.RichtenFragment;

import lefa.ralratec.R;

public class Richten extends AppCompatActivity
        implements TabLayout.OnTabSelectedListener {

	/**
	 * Static, so the selected tab and fragment are shared across instances; on recreation the
	 * fragment is set to the one that the fragment manager restored.
	 */
	private static RichtenFragment fragment;
	/**
	 * Index of the active tab: 0 for the richten tab, 1 for the actions tab. Being static, it
	 * survives recreation of the activity within the same process.
	 */
	private static int tabIdentifier;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_richten_layout);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// used to close activity, when Home button is pressed
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		TabLayout tabLayout = findViewById(R.id.tabs);
		TabLayout.Tab richten = tabLayout.newTab().setText(getString(R.string.tab_richten));
		TabLayout.Tab actions = tabLayout.newTab().setText(getString(R.string.tab_actions));
		tabLayout.addTab(richten);
		tabLayout.addTab(actions);

		// The listener is added after the tabs, so the first tab's automatic selection during
		// addTab does not reach onTabSelected.
		tabLayout.addOnTabSelectedListener(this);

		if (savedInstanceState == null) {

			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				richtenFragment = RichtenFragment.newInstance(bundle);

			}
			fragment = richtenFragment;
			tabIdentifier = 0;
			getSupportFragmentManager().beginTransaction().replace(R.id.RichtenFragment, fragment).commit();

		} else {
			// The fragment manager has restored the shown fragment; the static may be null or old.
			fragment = (RichtenFragment) getSupportFragmentManager().findFragmentById(R.id.RichtenFragment);
		}

		//Setting the active Tab
		TabLayout.Tab tab = tabLayout.getTabAt(tabIdentifier);
		// If index 0 is selected again, only the empty onTabReselected runs. Index 1 runs
		// onTabUnselected and then onTabSelected, which swaps in a new fragment.
		tab.select();

		boolean onlineMode = CombinedView.getOnlineMode();

		TextView statusTextView = findViewById(R.id.status_line_all);

		if (onlineMode) {
			statusTextView.setBackgroundColor(Color.GREEN);
		} else {
			statusTextView.setBackgroundColor(Color.RED);

		}

	}

	RichtenFragment richtenFragment;

	@Override
	public void onTabSelected(TabLayout.Tab tab) {

		Bundle bundle = getIntent().getExtras();
		bundle.putInt("TabPosition", tab.getPosition());

		// Tabs are told apart by their label text. A label that matches neither leaves the index
		// and the fragment unchanged.
		if (tab.getText().equals(getString(R.string.tab_richten))) {

			tabIdentifier = 0;
			fragment = RichtenFragment.newInstance(bundle);

		} else if (tab.getText().equals(getString(R.string.tab_actions))) {
			tabIdentifier = 1;
			fragment = RichtenFragment.newInstance(bundle);

		}

		getSupportFragmentManager().beginTransaction().replace(R.id.RichtenFragment, fragment).commit();

	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {

	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {

		getSupportFragmentManager().beginTransaction().remove(fragment).commit();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("SelectedTab", tabIdentifier);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// This runs after onCreate, so the restored value sets the static index for later use and
		// does not choose the tab selected in onCreate.
		tabIdentifier = savedInstanceState.getInt("SelectedTab");

	}

}
