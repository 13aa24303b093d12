/*
 * Lists the questions and answers for the active patient in a RecyclerView. Users add questions
 * through QAEntryDialog and edit or delete selected ones from a contextual action mode. The
 * patient, user and care URL come from the arguments in onActivityCreated and are kept in static
 * fields shared by all instances. textChanged rebuilds the list, loading entries for the user/case
 * pair in online mode and telling the host whether that worked. Dialog results return through
 * onOKPressed, which saves via GetData.insertOrUpdateQA and re-renders on success. A long press
 * starts the action mode, whose callback registers it with CombinedView so the add button and
 * onDestroy can close it.
 */
package ch.ralratec.lefa.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import ch.ralratec.lefa.activities.CombinedView;
import ch.ralratec.lefa.classes.Patient;
import ch.ralratec.lefa.classes.QA;
import ch.ralratec.lefa.classes.User;
import ch.ralratec.lefa.data.GetData;
import ch.ralratec.lefa.fragments.dialogs.QAEntryDialog;
import ch.ralratec.lefa.itemadapter.QAAdapter;

import java.util.ArrayList;
import java.util.Date;

import lefa.ralratec.R;

public class QuestionFragment extends Fragment implements QAAdapter.ViewHolder.ClickListener, QAEntryDialog.OnOKPressedListener {

    RecyclerView recyclerView;
    private QAAdapter qaAdapter;
    private ArrayList<QA> objects;
    private boolean onlineMode;
    /**
     * Static, so the patient is shared by all instances. setPatient and the arguments both write
     * it.
     */
    private static Patient patient;
    /**
     * Public and static; the this.urlCare assignments below write this shared field.
     */
    public static String urlCare = "";
    private ActionModeCallback actionModeCallback = new ActionModeCallback();
    /**
     * Non-null only while the contextual bar is open; onDestroyActionMode resets it.
     */
    private ActionMode actionMode;
    /**
     * Must be set before textChanged runs with a patient, and before adding or editing, since
     * those read its ids and visum without a null check.
     */
    private static User activeUser;
    private SwipeRefreshLayout swipeLayout;

    public interface OnOnlineModeChangedListener {
        /**
         * Receives true after each successful online load and false after a failed one.
         */
        void onCourseOnlineModeChanged(Boolean online);
    }

    OnOnlineModeChangedListener onOnlineModeChangedListener;

    public QuestionFragment() {
    }

    public static QuestionFragment newInstance(Bundle extras) {
        QuestionFragment fragment = new QuestionFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    public void setPatient(Patient thisPatient) {
        // A null patient is ignored, and so is any patient passed while the fragment has no
        // activity.
        Boolean isPatientSelected = false;
        if (thisPatient != null) {
            isPatientSelected = true;
        }
        if (getActivity() != null & isPatientSelected) {
            patient = thisPatient;
            textChanged();
        }
    }

    public void setOnlineMode(Boolean onlineMode) {
        if (this.onlineMode != onlineMode) {
            this.onlineMode = onlineMode;
            textChanged();
        }
    }

    @Override
    public void onItemClicked(int position) {
        // A short tap only moves the adapter's single selection. It neither starts nor updates the
        // action mode.
        qaAdapter.setSingleSelection(position);
    }

    @Override
    public boolean onItemLongClicked(int position) {
        // Only one action mode is started. Later long presses just move the selection, and
        // toggleSelection enables edit and delete for the question's author only.
        if (actionMode == null) {
            actionMode = getActivity().startActionMode(actionModeCallback);
        }
        // Clearing first means the toggle that follows starts from an empty selection.
        qaAdapter.clearSelection();
        toggleSelection(position);
        return true;
    }

    @Override
    public void onOKPressed(QA qa) {
        // The list reloads only when the save reports success. The delete action also comes
        // through here, with the entry flagged as deleted.
        if(GetData.insertOrUpdateQA(getContext(), qa)) {
            textChanged();
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            onOnlineModeChangedListener = (OnOnlineModeChangedListener) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnOnlineModeChangedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list_graphic_rv, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.message_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        ImageButton addButton = (ImageButton) rootView.findViewById(R.id.imageButton);
        addButton.setVisibility(View.VISIBLE);
        TextView titleText = (TextView) rootView.findViewById(R.id.title);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any contextual bar still open in the combined view is closed before the dialog
                // opens.
                if (CombinedView.getActionMode() != null) {
                    CombinedView.getActionMode().finish();
                }
                addQuestion();
            }
        });
        View searchRes = rootView.findViewById(R.id.search_view);
        searchRes.setVisibility(View.GONE);
        titleText.setText(getString(R.string.questions));
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The arguments are read only on first creation. After recreation from saved state, the
        // static fields keep whatever they still hold and onlineMode stays false. Missing
        // arguments throw inside the try, and the empty catch keeps the defaults.
        if (savedInstanceState == null) {
            try {
                long caseId = getArguments().getLong("CaseId", 0);
                if (caseId > 0) {
                    patient = GetData.getPatientDetails(getContext(), caseId);
                }
                long userId = getArguments().getLong("UserId", 0);
                if (userId > 0) {
                    activeUser = GetData.getUser(getContext(), userId);
                }
                onlineMode = getArguments().getBoolean("OnlineMode", false);
                this.urlCare = getArguments().getString("UrlCare", "");
            } catch (Exception e) {
            }

            textChanged();
        }

        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // The spinner shows for 2000 ms and then the list reloads. The reload runs on the thread
        // that created the Handler.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeLayout.setRefreshing(true);
                (new Handler()).postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        swipeLayout.setRefreshing(false);
                        textChanged();
                    }
                }, 2000);
            }
        });
        if (savedInstanceState == null) {
            textChanged();
        }
    }

    private void textChanged() {

        // Without a patient the method ends here and the current adapter stays. Offline, objects
        // stays empty, so the adapter is cleared and no rows show.
        objects = new ArrayList<>();
        if (patient != null) {
            // With user ext id 7 and case 42 this is "QAList/7/42", resolved against urlCare by
            // getPatQAList.
            String onlineUrl = "QAList/" + activeUser.getExtUserId() + "/" + patient.getExtCaseId();
            if (onlineMode) {
                try {
                    objects = GetData.getPatQAList(this.urlCare, onlineUrl);
                    onOnlineModeChangedListener.onCourseOnlineModeChanged(true);
                } catch (Exception e) {
                    onOnlineModeChangedListener.onCourseOnlineModeChanged(false);
                }
            }
            // Detaching first means an empty or failed load shows no rows rather than the previous
            // ones.
            recyclerView.setAdapter(null);
            if (objects != null && !objects.isEmpty()) {
                // Adapter positions index into objects, so selection and menu code rely on this
                // list being the one shown.
                qaAdapter = new QAAdapter(this, objects);

                recyclerView.setAdapter(qaAdapter);
            }

        }
    }

    private void editPosition(QA qa) {
        // The entry is stamped with the current user's id. An empty answer visum is filled with
        // the user's visum. The dialog opens with true here, whereas addQuestion passes false.
        qa.setExtUserId(activeUser.getExtUserId());
        if ((qa.getAnswerVisum() == null) || (qa.getAnswerVisum().equals(""))) {
            qa.setAnswerVisum(activeUser.getVisum());
        }
        QAEntryDialog qaDialog = QAEntryDialog.newInstance(this, this.urlCare, qa, true);
        qaDialog.show(getFragmentManager(), "dialog");
    }

    /**
     * Without a patient nothing opens; otherwise activeUser must be set. The new question is dated
     * now and starts unanswered.
     */
    private void addQuestion() {
        if (patient == null) {
            return;
        }
        QA qa = new QA();
        Date currentDate = new Date();
        qa.setQuestionDate(currentDate);
        qa.setQuestionVisum(activeUser.getVisum());
        qa.setAnswered(false);
        qa.setExtCaseId(patient.getExtCaseId());
        qa.setExtUserId(activeUser.getExtUserId());
        // The answer visum is set to the current user's only if the new entry has none yet.
        if(qa.getAnswerVisum()== null) {
            qa.setAnswerVisum(activeUser.getVisum());
        }
        QAEntryDialog qaDialog = QAEntryDialog.newInstance(this, this.urlCare, qa, false);
        qaDialog.show(getFragmentManager(), "dialog");
    }

    private void toggleSelection(int position) {
        // When the toggle leaves nothing selected, the action mode is finished and
        // onDestroyActionMode resets it. Otherwise the subtitle is set and the menu items are
        // enabled or disabled.
        qaAdapter.toggleSelection(position);
        int count = qaAdapter.getSelectedItemCount();

        if (count == 0) {
            actionMode.finish();
        } else {
            MenuItem deleteMenuItem = actionMode.getMenu().findItem(R.id.menu_delete);
            MenuItem editMenuItem = actionMode.getMenu().findItem(R.id.menu_edit);
            int menuSize;
            Drawable editIcon = ContextCompat.getDrawable(getActivity(), android.R.drawable.ic_menu_edit);
            Drawable delIcon = ContextCompat.getDrawable(getActivity(), android.R.drawable.ic_menu_delete);
            switch (count) {
                case 0:
                    actionMode.setSubtitle(null);
                    break;
                case 1:
                    actionMode.setSubtitle(getString(R.string.actionmode_one_selected));
                    QA entry = new QA();
                    // The adapter's selected position is used as an index into objects.
                    entry = objects.get(qaAdapter.getSelectedItems().get(0));
                    // only the author of a question may edit or delete it
                    if (entry.getQuestionVisum().equals(activeUser.getVisum())) {
                        if (editMenuItem != null) {
                            editMenuItem.setEnabled(true);
                            editMenuItem.setIcon(editIcon);
                        }
                        if (deleteMenuItem != null) {
                            deleteMenuItem.setIcon(delIcon);
                        }
                        menuSize = actionMode.getMenu().size();
                        for (int i = 0; i < menuSize; i++) {
                            actionMode.getMenu().getItem(i).setEnabled(true);
                        }
                    } else {
                        menuSize = actionMode.getMenu().size();
                        for (int i = 0; i < menuSize; i++) {
                            actionMode.getMenu().getItem(i).setEnabled(false);
                        }
                        if (editIcon != null) {
                            // mutate keeps the gray filter on this drawable instance instead of
                            // the shared drawable state.
                            editIcon.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                            editMenuItem.setIcon(editIcon);
                        }
                        if (delIcon != null & deleteMenuItem != null) {
                            delIcon.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                            deleteMenuItem.setIcon(delIcon);
                        }
                    }
                    break;
                default:
                    actionMode.setSubtitle(String.valueOf(count) + " " + getString(R.string.actionmode_more_selected));
                    // This counts selected entries whose question visum differs from the user's.
                    // With three selected and all written by the user, the count is 0 and all
                    // items are enabled; with one written by someone else, all are disabled and
                    // grayed.
                    int countDifferentSelections = 0;
                    for (int itemPosition : qaAdapter.getSelectedItems()) {
                        entry = new QA();
                        entry = objects.get(itemPosition);
                        if (!entry.getQuestionVisum().equals(activeUser.getVisum())) {
                            countDifferentSelections++;
                        }
                    }
                    if (countDifferentSelections > 0) {
                        menuSize = actionMode.getMenu().size();
                        for (int i = 0; i < menuSize; i++) {
                            actionMode.getMenu().getItem(i).setEnabled(false);
                        }
                        if (delIcon != null & deleteMenuItem != null) {
                            delIcon.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                            deleteMenuItem.setIcon(delIcon);
                        }
                        if (editIcon != null) {
                            editIcon.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                        }
                        if (editMenuItem != null) {
                            editMenuItem.setIcon(editIcon);
                        }
                    } else {
                        menuSize = actionMode.getMenu().size();
                        for (int i = 0; i < menuSize; i++) {
                            actionMode.getMenu().getItem(i).setEnabled(true);
                        }
                        if (deleteMenuItem != null) {
                            deleteMenuItem.setIcon(delIcon);
                        }
                        if (editMenuItem != null) {
                            editMenuItem.setIcon(editIcon);
                        }
                    }
                    if (deleteMenuItem != null) {
                        deleteMenuItem.setIcon(delIcon);
                    }
                    if (editMenuItem != null) {
                        // Edit acts on a single entry, so with two or more selected it is disabled
                        // whenever the item exists. The same drawable instance is grayed just
                        // after it is set, so the filter still shows.
                        editMenuItem.setEnabled(false);
                    }
                    if (editMenuItem != null) {
                        editMenuItem.setIcon(editIcon);
                    }
                    if (editIcon != null) {
                        editIcon.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                    }
            }
            // The action mode is asked to refresh its menu after the changes above.
            actionMode.invalidate();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The shared action mode is closed so it does not stay open after this fragment is gone.
        if (CombinedView.getActionMode() != null) {
            CombinedView.getActionMode().finish();
        }

    }

    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The question menu is inflated and the mode is registered with CombinedView, so other
            // code there can finish it.
            mode.getMenuInflater().inflate(R.menu.question_context_menu, menu);
            mode.setTitle(getString(R.string.actionmode_title));
            CombinedView.setActionMode(mode);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu state is set in toggleSelection, so prepare reports no change.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            QA itemQA = new QA();
            ArrayList<QA> selectionQA = new ArrayList<QA>();
            switch (item.getItemId()) {

                case R.id.menu_delete:
                    // Entries are collected before any change, because each onOKPressed can reload
                    // and replace objects. Each is flagged as deleted and saved through
                    // insertOrUpdateQA.
                    for (int i : qaAdapter.getSelectedItems()) {
                        itemQA = objects.get(i);
                        selectionQA.add(itemQA);
                    }
                    for (QA qa : selectionQA) {
                        qa.setDeleted(true);
                        onOKPressed(qa);
                    }
                    if (mode != null) {
                        mode.finish();
                    }
                    return true;

                case R.id.menu_edit:
                    for (int i : qaAdapter.getSelectedItems()) {
                        itemQA = objects.get(i);
                        selectionQA.add(itemQA);
                    }
                    // Only the first selected entry opens; edit is enabled only for a single entry
                    // written by the user.
                    editPosition(selectionQA.get(0));
                    if (mode != null) {
                        mode.finish();
                    }
                    return true;

                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // Clearing actionMode lets the next long press start a new mode. The reference held by
            // CombinedView is not reset here.
            qaAdapter.clearSelection();
            actionMode = null;
        }

    }
}
