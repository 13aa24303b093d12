/*
 * Fills list rows for an ArrayAdapter of PatService entries: time of service, service name,
 * quantity with unit, patient name and user name. A recycled row view is reused, otherwise a new
 * one is inflated from the layout given at construction. Cells missing from that layout are
 * skipped, and the quantity and unit cells depend on the service's time-relevance value.
 */
package ch.ralratec.lefa.itemadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.ralratec.lefa.classes.PatService;

import java.util.ArrayList;

import lefa.ralratec.R;

public class UserServiceItemAdapter extends ArrayAdapter<PatService>  {
        /**
         * The same list that was handed to the ArrayAdapter base class; getView reads rows from it
         * by position.
         */
        private ArrayList<PatService> objects;
        private int layoutResource;

        public UserServiceItemAdapter(Context context, int listitemId,ArrayList<PatService> objects) {

            super(context, listitemId, objects);
            this.layoutResource = listitemId;
            this.objects = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflating with a null parent means the layout's root layout parameters are not
                // taken from the list view.
                view = inflater.inflate(layoutResource, null);
            }

            PatService item = objects .get(position);
            // A null item returns the view as is, so a reused row keeps the text of the entry it
            // last showed.
            if (item != null) {
                TextView timeTextView = (TextView) view.findViewById(R.id.TIME_CELL);
                TextView serviceCell = (TextView) view.findViewById(R.id.SERVICE_NAME_CELL);
                TextView quantityCell = (TextView) view.findViewById(R.id.SERVICE_QUANTITY_CELL);
                TextView unitCell = (TextView) view.findViewById(R.id.SERVICE_UNIT_CELL);
                TextView patientCell = (TextView) view.findViewById(R.id.PATIENT_CELL);
                TextView userCell = (TextView) view.findViewById(R.id.USER_CELL);

                if (timeTextView != null) {
                    timeTextView.setText(item.getTimeOfServiceAsString());
                }
                if (serviceCell != null){
                    serviceCell.setText(item.getService().getServiceName());
                }
                // Any exception thrown in this block ends filling the row without notice; cells
                // not written yet keep their earlier text.
                try {
                    // Value 0 shows the quantity with the service's own unit, 1 shows the quantity
                    // with "Min" (15 shows as "15" and "Min"), and 2 blanks both cells. Any other
                    // value leaves both cells as they were.
                    switch (item.getService().getTimeRelevant()) {
                        case 0:
                            if (quantityCell != null){
                                quantityCell.setText(String.valueOf(item.getQuantity()));
                            }
                            if (unitCell != null){
                                unitCell.setText(item.getService().getUnit());
                            }
                            break;
                        case 1:
                            if (quantityCell != null){
                                quantityCell.setText(String.valueOf(item.getQuantity()));
                            }
                            if (unitCell != null){
                                unitCell.setText("Min");
                            }
                            break;
                        case 2:
                            if (quantityCell != null){
                                quantityCell.setText("");
                            }
                            if (unitCell != null){
                                unitCell.setText("");
                            }
                            break;
                    }
                    // The patient name is written only for services not marked as having no
                    // patient. Otherwise the cell is cleared.
                    if (patientCell != null) {
                        patientCell.setText(item.getService().getNoPatient() ? "" : item.getPatient().getFullName());
                    }
                    if (userCell != null) {
                        // Set last, so an exception raised earlier in the block leaves this cell
                        // unwritten.
                        userCell.setText(item.getUser().getUserName());
                    }
                }catch(Exception e){

                }
            }
            return view;
        }

}
