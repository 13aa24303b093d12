/*
 * Shows a list of MediRichten entries for one case, loaded from the care URL while online mode is
 * on. onCreateView copies the tab position, URLs, online mode and case id string from the
 * arguments into static fields shared by all instances. onActivityCreated then calls textChanged,
 * which builds the request URL, fetches, and sets either a RichtenItemAdapter or no adapter.
 * setOnlineMode re-renders only when the mode changes, and only tab 0 loads anything.
 */
package ch.ralratec.lefa.fragments;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.ralratec.lefa.classes.MediRichten;
import ch.ralratec.lefa.data.GetData;
import ch.ralratec.lefa.itemadapter.RichtenItemAdapter;

import java.util.ArrayList;

import lefa.ralratec.R;

public class RichtenFragment extends ListFragment {
    private Context ctx;
    public static String url = "";
    private static String caseIdString;
    /**
     * Static; setOnlineMode reads and writes this shared field through this.
     */
    private static boolean onlineMode;
    public static int tabPosition = 0;
    View view = null;
    public static String urlCare;

    public RichtenFragment() {
    }

    public static RichtenFragment newInstance(Bundle extras) {
        RichtenFragment fragment = new RichtenFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    public void setOnlineMode(Boolean onlineMode) {
        // A re-render happens only on a real change.
        if (this.onlineMode != onlineMode) {
            this.onlineMode = onlineMode;
            textChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.richten_list, container, false);
        // Arguments are read on every creation, so a fragment restored after the process was
        // killed has them again. Unlike the other fragments, online mode defaults to true here.
        if (getArguments() != null) {
            // A creation shows the tab it was made for, the first one by default.
            tabPosition = getArguments().getInt("TabPosition", 0);
            try {
                this.url = getArguments().getString("UrlLefa", "");
                this.urlCare = getArguments().getString("UrlCare", "");
                this.onlineMode = getArguments().getBoolean("OnlineMode", true);
                this.caseIdString = getArguments().getString("ExtCaseIdString", "");
            } catch (Exception e) {
            }
        }
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ctx = this.getActivity().getApplicationContext();
        if (ctx != null) {
            PreferenceManager.getDefaultSharedPreferences(this.ctx).getBoolean("prefs_show_date", false);
        }
        textChanged();

    }

    public void textChanged() {
        String richtenUrl = "";
        // Any tab other than 0, offline mode or a failed fetch leaves this list empty. The empty
        // catch swallows fetch errors.
        ArrayList<MediRichten> richtenList = new ArrayList<MediRichten>();
        RichtenItemAdapter adapter = null;
        switch (tabPosition) {
            case 0: {
                // The URL is concatenated directly, so urlCare must end with its separator:
                // "base/" and case id "42" give "base/MediRichtenList/42".
                richtenUrl = urlCare + "MediRichtenList/" +
                        caseIdString;
                if (onlineMode) {
                    try {
                        richtenList = GetData.getMediRichtenList(ctx, richtenUrl);
                    } catch (Exception e) {
                    }
                }
                break;
            }
        }
        // An empty or null result sets no adapter, so no rows remain from an earlier load.
        adapter = (richtenList != null && !richtenList.isEmpty()) ?
                new RichtenItemAdapter(ctx, R.layout.fragment_richten_item, richtenList) : null;
        setListAdapter(adapter);
    }
}
