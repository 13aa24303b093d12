/*
 * Fills ListView rows for Service entries with the service name and its unit. getView reuses a
 * recycled row when given one, otherwise it inflates the layout passed to the constructor. Each
 * cell is written only if the layout has a view with that ID, and a null entry leaves the row
 * unchanged.
 */
package ch.ralratec.lefa.itemadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.ralratec.lefa.classes.Service;

import java.util.ArrayList;

import lefa.ralratec.R;

public class ServiceItemAdapter extends ArrayAdapter<Service> {

        private ArrayList<Service> objects;
        private int layoutResource;


        public ServiceItemAdapter(Context context, int layoutViewResourceId, ArrayList<Service> objects) {

            super(context, layoutViewResourceId, objects);

            this.layoutResource = layoutViewResourceId;
            this.objects = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            // New rows are inflated without a parent; the ListView attaches them.
            if(view == null){
                LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(layoutResource, null);
            }

            Service s = objects.get(position); //Services entsprechend ihrer Position auslesen
            TextView tv;
            if(s!=null){

                // Objektelemente auslesen
                tv = (TextView) view.findViewById(R.id.SERVICE_NAME_CELL);
                if(tv!=null){
                    tv.setText(s.getServiceName());
                }

                tv = (TextView) view.findViewById(R.id.UNIT_CELL);
                if(tv!=null){
                    // The unit is shown exactly as getUnit returns it, with no number or fallback
                    // currency, unlike the PatService rows.
                    tv.setText(s.getUnit());
                }
            } //if(s!=null)

            return view;
        } //public View getView(int position, View convertView, ViewGroup parent)
} //class ServiceItemAdapter extends ArrayAdapter<Service>
