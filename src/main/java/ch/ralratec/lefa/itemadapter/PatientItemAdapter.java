/*
 * Fills ListView rows for Patient entries with name, birthday and an address of up to two lines.
 * getView reuses a recycled row or inflates the constructor's layout resource, then sets each cell
 * only when the layout contains it. The address cell is hidden when there is nothing to show.
 * Otherwise it is made visible again, since a recycled row may have been hidden earlier.
 */
package ch.ralratec.lefa.itemadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.ralratec.lefa.classes.Patient;

import java.util.ArrayList;

import lefa.ralratec.R;

public class PatientItemAdapter extends ArrayAdapter<Patient> {

        private ArrayList<Patient> objects;
        private int layoutResource;


        public PatientItemAdapter(Context context, int layoutViewResourceId, ArrayList<Patient> objects) {

            super(context, layoutViewResourceId, objects);

            this.layoutResource = layoutViewResourceId;
            this.objects = objects;
        }  //public PatientItemAdapter


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            if (view == null){
                LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(layoutResource, null);
            }

            Patient p = objects.get(position); //patienten entsprechend ihrer Position auslesen
            // A null entry leaves the row's cells as they were.
            if(p!=null){

                // Objektelemente auslesen
                TextView fullname = (TextView)view.findViewById(R.id.FULLNAME);
                TextView birthday = (TextView)view.findViewById(R.id.BIRTHDAY);
                TextView address = (TextView)view.findViewById(R.id.ADDRESS);

                if(fullname!=null){
                    fullname.setText(p.getFullName());
                }

                if(birthday!=null){
                    birthday.setText(p.getBirthdayAsString());
                }

                String addressStr = p.getAddress();
                // Both lengths are always evaluated because | does not short-circuit; the second
                // line is added when postal code or city is non-empty, so "Weg 1", "1234" and
                // "Ort" give "Weg 1\n1234 Ort".
                if ((p.getPostalCode().length() > 0) | (p.getCity().length() > 0)) {
                    addressStr = addressStr + "\n" + p.getPostalCode() + " " + p.getCity();
                }

                if(address!=null){
                    // An empty street with a postal code still gives a non-empty string such as
                    // "\n1234 ", so the cell stays visible.
                    if (addressStr.length() > 0 ) {
                        address.setVisibility(View.VISIBLE);
                        address.setText(addressStr);
                    } else {
                        address.setVisibility(View.GONE);
                    }

                }

            } //if(p!=null)

            return view;

        } //public View getView(int position, View convertView, ViewGroup parent)

} //class PatientItemAdapter extends ArrayAdapter<Patient>
