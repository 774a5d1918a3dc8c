/*
 * Lists each record in the public mfds list as a row showing its name and a read-only checkbox,
 * ticked for the row whose name equals thisMFD's name. Both mfds and thisMFD get no value here and
 * must be assigned before the list view asks for rows.
 */
package com.ixretra;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixretra.MFDMulticastListener.MFDRecord;

import java.util.ArrayList;

public class OptionsAdapter extends BaseAdapter {
  private static final String TAG = "com.ixretra.OptionsAdapter";

  ArrayList<String> _items = new ArrayList<String>();

  private LayoutInflater _inflater;

  public ArrayList<MFDRecord> mfds;
  public MFDRecord            thisMFD;

  public OptionsAdapter(Context c) {
    _inflater = (LayoutInflater) c
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  public int getCount() {
    return mfds.size();
  }

  public MFDRecord getItem(int arg0) {
    return mfds.get(arg0);
  }

  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    
    MFDRecord rec = mfds.get(position);
    // A fresh row is inflated on every call and convertView is never reused, so no state carries
    // over between rows.
    View v = _inflater.inflate(R.layout.options_listview_item, parent, false);

    TextView tv = v.findViewById(R.id.textView1);
    tv.setText(rec.name);
    
    CheckBox cb = v.findViewById(R.id.checkBox1);
    // The unfocusable, disabled checkbox only displays state and leaves touches to the row.
    cb.setFocusable(false);
    cb.setEnabled(false);
    // Matching is by name, so two records sharing a name would both be ticked.
    if (rec.name.equals(this.thisMFD.name)) {
      cb.setChecked(true);
      v.setOnClickListener(null);
    } else {
      cb.setChecked(false);
      
      v.setEnabled(true);
      
    }
    return v;
  }
}
