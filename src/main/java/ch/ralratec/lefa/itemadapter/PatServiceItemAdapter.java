/*
 * Fills ListView rows for PatService entries with quantity or price plus its unit, the service
 * name, the time of service and the user's visum. getView reuses a recycled row when Android
 * passes one, otherwise it inflates the layout resource given to the constructor. It then writes
 * each cell only if the layout has a view with that ID, so layouts that omit cells can share this
 * adapter. The number chosen for the quantity cell is kept and joined with the unit for the unit
 * cell.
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

public class PatServiceItemAdapter extends ArrayAdapter<PatService> {

        /**
         * The same list handed to ArrayAdapter; getView reads entries from it by position.
         */
        private ArrayList<PatService> objects;
        private int layoutResource;


        public PatServiceItemAdapter(Context context, int layoutViewResourceId, ArrayList<PatService> objects) {

            super(context, layoutViewResourceId, objects);

            this.layoutResource = layoutViewResourceId;
            this.objects = objects;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            // Without a recycled row, a new one is inflated with no parent; the ListView attaches
            // it.
            if(view == null){
                LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(layoutResource, null);
            }

            PatService p = objects.get(position); //Leistungen entsprechend ihrer Position auslesen
            TextView tv;
            // A null entry leaves the row as inflated or as last recycled.
            if(p!=null){

                // number stays empty when the layout has no quantity cell, so the unit cell then
                // shows only a space and the unit.
                String number = "";

                tv = (TextView) view.findViewById(R.id.QUANTITY_CELL);
                if(tv!=null){
                    // A service with a unit shows the quantity, and one without a unit shows the
                    // price instead: quantity 2 with unit "Stk" gives "2", while no unit and price
                    // 12.5 gives "12.5".
                    if (p.getService().getUnit().length() > 0) {
                        tv.setText(String.valueOf(p.getQuantity()));
                        number = String.valueOf(p.getQuantity());
                    } else {
                        tv.setText(String.valueOf(p.getPrice()));
                        number = String.valueOf(p.getPrice());
                    }
                }

                tv = (TextView) view.findViewById(R.id.UNIT_CELL);
                if(tv!=null){
                    String str = number;
                    // Time-relevant services, flag not 0, are shown in minutes whatever unit they
                    // carry.
                    if (p.getService().getTimeRelevant() == 0) {
                        if (p.getService().getUnit().length() > 0) {
                            tv.setText(p.getService().getUnit());
                            str = str + " " + p.getService().getUnit();
                        } else {
                            tv.setText("Fr"); //da Preisangabe, benutze Waehrung
                            str = str + " Fr"; //da Preisangabe, benutze Waehrung
                        }
                    } else {
                        tv.setText("Min");
                        str = str + " Min";
                    }
                    // This text replaces the unit set just above, so the cell shows number and
                    // unit together, such as "2 Stk", "12.5 Fr" or "30 Min".
                    tv.setText(str);
                }

                tv = (TextView) view.findViewById(R.id.SERVICE_NAME_CELL);
                if(tv!=null){
                    tv.setText(p.getService().getServiceName());
                }

                tv = (TextView) view.findViewById(R.id.PAT_SERVICE_TOS);
                if(tv!=null){
                    tv.setText(p.getTimeOfServiceAsString());
                }

                tv = (TextView) view.findViewById(R.id.PAT_SERVICE_VISA);
                if(tv!=null){
                    // getUser must return a non-null user here, since its visum is read without a
                    // check.
                    tv.setText(p.getUser().getVisum());
                }

            } //if(p!=null)

            return view;
        } //public View getView(int position, View convertView, ViewGroup parent)
} //class PatServiceItemAdapter extends ArrayAdapter<PatService>
