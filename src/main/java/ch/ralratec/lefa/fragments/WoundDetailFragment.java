/*
 * Shows one wound-history entry as German-labelled text plus an image fetched from the care
 * service, and lets the user delete, edit or photograph it through a contextual action mode opened
 * by long-pressing the text. The entry arrives through setWoundDetail, and each display refresh
 * goes through textChanged, which rebuilds the text and starts a SetImage task that loads the
 * bitmap in the background. Edits and deletions are stored with GetData.insertOrUpdateWoundDetail
 * and, when storing succeeds, reported to the hosting activity through
 * OnWoundDetailChangedListener, which onActivityCreated casts from the context. A captured photo
 * is written to a file under the app's files directory, then uploaded and deleted in
 * onActivityResult.
 */
package ch.ralratec.lefa.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.method.ScrollingMovementMethod;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ch.ralratec.lefa.activities.CombinedView;
import ch.ralratec.lefa.classes.User;
import ch.ralratec.lefa.classes.WoundDetail;
import ch.ralratec.lefa.data.GetData;
import ch.ralratec.lefa.fragments.dialogs.DeleteWoundDetailDialog;
import ch.ralratec.lefa.fragments.dialogs.WoundHistoryEntryDialog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import lefa.ralratec.R;

public class WoundDetailFragment extends Fragment implements DeleteWoundDetailDialog.OnDeleteListener, WoundHistoryEntryDialog.OnOKPressedListener {
    TextView textDetail;
    private View view;
    User activeUser;
    /**
     * Stays 0 until onActivityCreated reads a "WoundId" argument; while it is 0 the arguments are
     * read again on each onActivityCreated.
     */
    long woundId;
    private WoundDetail woundDetail;
    /**
     * Base URL of the care service; SetImage passes it to GetData.getWoundImage, and the image
     * click appends "GetImage/" and the detail id to it.
     */
    public String urlCare = "";
    /**
     * Set by createImageFile just before the camera starts and read in onActivityResult to find
     * the file to upload.
     */
    String mCurrentPhotoPath;
    OnWoundDetailChangedListener onWoundDetailChangedListener;
    /**
     * Static, so it is shared by every instance of this fragment.
     */
    private static File photoFile;
    private SwipeRefreshLayout swipeLayout;

    public interface OnWoundDetailChangedListener {
        void onWoundDetailChanged(WoundDetail detail);
    }

    /**
     * Callback from WoundHistoryEntryDialog; the host hears of the edit only when storing returns
     * true, so a failed save leaves the host showing the old entry.
     */
    public void onOKPressed(WoundDetail woundDetail) {
        if (GetData.insertOrUpdateWoundDetail(getContext(), woundDetail)) {
            if (woundDetail != null) {
                onWoundDetailChangedListener.onWoundDetailChanged(woundDetail);
            }
        }
    }

    /**
     * Marks the currently shown entry as deleted and stores it through the same insert-or-update
     * path as an edit, so the record is flagged rather than removed; the host is notified only
     * when storing succeeds.
     */
    public void onDelete(WoundDetail detail) {
        woundDetail.setDeleted(true);
        if (GetData.insertOrUpdateWoundDetail(getContext(), woundDetail)) {
            if (woundDetail != null) {
                onWoundDetailChangedListener.onWoundDetailChanged(woundDetail);
            }
        }
    }

    /**
     * Called by the host to swap the displayed entry; if the view is not inflated yet, textDetail
     * is null and only the action-mode cleanup in textChanged happens, the text being built later
     * from onActivityCreated.
     */
    public void setWoundDetail(WoundDetail woundDetail, User activeUser) {
        this.woundDetail = woundDetail;
        this.activeUser = activeUser;
        textChanged();
    }

    /**
     * The bundle is read in onActivityCreated under the keys "UrlCare" and "WoundId".
     */
    public static WoundDetailFragment newInstance(Bundle arguments) {
        WoundDetailFragment woundDetailFragment = new WoundDetailFragment();
        woundDetailFragment.setArguments(arguments);
        return woundDetailFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The retained instance keeps its fields, view included. On recreation the earlier view is
        // returned unchanged, so the listeners below are attached only once; a new instance (also
        // after the process was killed) inflates.
        setRetainInstance(true);

        if (view == null) {
            view = inflater.inflate(R.layout.fragment_wound_details, container, false);

            TextView title = (TextView) view.findViewById(R.id.title);
            title.setText(R.string.single_wound);

            textDetail = (TextView) view.findViewById(R.id.text_details);
            // A long press opens the contextual menu whose items act on the shown entry; returning
            // true consumes the press.
            textDetail.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    textDetail.startActionMode(new ActionModeCallback());
                    return true;
                }
            });

            textDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    // Hands the full-size image to any app that can view images at urlCare +
                    // "GetImage/" + id; with an empty urlCare the URI is just "GetImage/<id>".
                    intent.setDataAndType(Uri.parse(urlCare + "GetImage/" + woundDetail.getWoundDetailId()), "image/*");
                    startActivity(intent);
                }
            });

            swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
            swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    swipeLayout.setRefreshing(true);
                    // The 2000 ms delay keeps the refresh indicator visible before the stop and
                    // redraw run.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // After a short delay, stop the indicator and redisplay the details.
                            swipeLayout.setRefreshing(false);
                            textChanged();
                        }
                    }, 2000);
                }
            });
        }
        return view;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Arguments are read only while woundId is still 0, so a retained instance that already holds
     * a wound keeps its values; the listener cast below runs on each call, so after recreation it
     * points at the new activity.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (woundId == 0) {

            try {
                urlCare = getArguments().getString("UrlCare", "");
                woundId = getArguments().getLong("WoundId", 0);
            } catch (Exception e) {
            }
            textChanged();
        }
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            onWoundDetailChangedListener = (OnWoundDetailChangedListener) getContext();
        } catch (ClassCastException e) {
            throw new ClassCastException(getContext().toString()
                    + " must implement OnPatientSelectedListener");
        }
    }

    /**
     * Any open contextual action mode is finished first, because its menu items act on the entry
     * about to be redrawn.
     */
    private void textChanged() {
        if (CombinedView.getActionMode() != null) {
            CombinedView.getActionMode().finish();
        }
        if (textDetail != null) {
            // Lets long detail text scroll inside the TextView.
            textDetail.setMovementMethod(new ScrollingMovementMethod());
            String text = "";
            String acute = "";
            // With no entry the text is set to an empty string and no image is requested.
            if (woundDetail != null) {
                // The acute flag is shown in German: true gives "Akut: Ja", false gives "Akut:
                // Nein".
                if (woundDetail.getAcute()) {
                    acute = "Ja";
                } else {
                    acute = "Nein";
                }
                text = "Stadium: " + woundDetail.getStadium() + "\n"
                        + "Haut: " + woundDetail.getDerma() + "\n"
                        + "Behandlung: " + woundDetail.getTreatment() + "\n"
                        + "Bemerkungen: " + woundDetail.getRemarks() + "\n"
                        + "Akut: " + acute;
                // Each redraw starts a new background load; the bitmap is placed in the image view
                // when that load finishes.
                new SetImage().execute(urlCare, woundDetail);
            }
            textDetail.setText(text);
        }
    }

    /**
     * Drives the contextual menu opened by a long press on the detail text.
     */
    public class ActionModeCallback implements ActionMode.Callback {
        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.wound_details_context_menu, menu);

            // Publishing the mode through CombinedView lets textChanged, onDestroy and the list
            // fragment's add button finish it.
            CombinedView.setActionMode(mode);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Each menu item only opens a dialog or the camera; the stored entry changes later
            // through onDelete, onOKPressed or onActivityResult.
            switch (item.getItemId()) {
                case R.id.menu_delete:
                    deleteWoundDetail();
                    break;
                case R.id.menu_edit:
                    editWoundDetail();
                    break;
                case R.id.menu_camera:
                    takePhoto();
                    break;
                default:
                    break;
            }
            // Action picked, so close the CAB
            mode.finish();
            return true;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {

        }
    }

    /**
     * Proceeds only when some app can handle ACTION_IMAGE_CAPTURE; the target file is shared
     * through FileProvider under the authority "ch.ralratec.lefa.fileprovider", and the read and
     * write grants let the camera app write the photo into it. Any exception ends the attempt
     * silently.
     */
    private void takePhoto() {
        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                // Create the File where the photo should go
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    // Error occurred while creating the File
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    Uri photoURI = FileProvider.getUriForFile(getContext(),
                            "ch.ralratec.lefa.fileprovider",
                            photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // onActivityResult does not check the request code; the upload runs only
                    // when the camera returns RESULT_OK.
                    startActivityForResult(takePictureIntent, 1);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Creates an empty .jpg in files/Pictures named "~" + yyyyMMdd_HHmmss + "~", followed by the
     * random part createTempFile adds, so two photos taken in the same second still get distinct
     * files.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "~" + timeStamp + "~";
        String directoryName = "Pictures";
        File storageDir = new File(getActivity().getFilesDir(), directoryName);
        // createTempFile needs an existing directory, so the Pictures folder is created on first
        // use.
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path so the photo can be uploaded after capture
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * The photo is uploaded from the file path, not from the returned intent, because EXTRA_OUTPUT
     * made the camera write straight into the file.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera leaves the file empty: nothing is uploaded.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        try {
            sendImage(mCurrentPhotoPath);
            // Redrawing starts a new SetImage load, so the uploaded photo replaces the old image.
            textChanged();
        } catch (Exception e) {
        }
    }

    /**
     * Calls GetData.updatePhoto on the calling thread, which is the main thread when reached from
     * onActivityResult. The local file is deleted only after a successful upload; on failure it is
     * kept and a "Nicht gespeichert!" toast is shown.
     */
    private void sendImage(final String mCurrentPhotoPath) {
        boolean result = GetData.updatePhoto(mCurrentPhotoPath, woundDetail.getWoundDetailId());
        if (result) {
            File file = new File(mCurrentPhotoPath);
            try {
                file.delete();
            } catch (Exception e) {

            }
        } else {
            Toast.makeText(getContext(), "Nicht gespeichert! ", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Finishes the shared action mode so its menu cannot act on this fragment after it is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (CombinedView.getActionMode() != null) {
            CombinedView.getActionMode().finish();
        }
    }

    private void deleteWoundDetail() {
        DeleteWoundDetailDialog deleteWoundDetailDialog = DeleteWoundDetailDialog.newInstance(this, woundDetail);
        deleteWoundDetailDialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    private void editWoundDetail() {
        WoundHistoryEntryDialog woundHistoryEntryDialog = WoundHistoryEntryDialog.newInstance(this, urlCare, woundDetail);
        woundHistoryEntryDialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    /**
     * Hands this fragment to both dialogs' updateListener on each resume, so their callbacks reach
     * the current instance.
     */
    public void onResume() {
        super.onResume();
        WoundHistoryEntryDialog.updateListener(this);
        DeleteWoundDetailDialog.updateListener(this);
    }

    /**
     * Expects params[0] to be the service URL and params[1] the WoundDetail, the order used in
     * textChanged.
     */
    private class SetImage extends AsyncTask<Object, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(final Object... params) {
            final String urlCare = (String) params[0];
            final WoundDetail woundDetail = (WoundDetail) params[1];
            return GetData.getWoundImage(urlCare, woundDetail.getWoundDetailId());
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            // A cancelled task leaves the previous image in place.
            if (isCancelled()) {
                return;
            }
            // Looks the image view up again in the retained view, which is the one currently
            // shown.
            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            imageView.setImageBitmap(bitmap);
        }
    }
}
