/*
 * Supplies the thumbnail cells for a list or grid of discovered units: each cell shows an image
 * picked from the record's model string, plus the record's name. Records enter through addMFD,
 * which ignores any whose protocolAddress is already listed, and leave through removeMFD. Both
 * methods tell attached views to redraw. getView reads the shared list by position, so any other
 * change to the list must be followed by notifyDataSetChanged before the view asks for rows again.
 */
package com.ixretra;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixretra.MFDMulticastListener.MFDRecord;

import java.util.ArrayList;

public class MFDThumbnailAdapter extends BaseAdapter {
  private static final String TAG = "com.ixretra.MFDThumbnailAdapter";
  private Context mContext;
  /**
   * Backing list in display order; getItem and getView index straight into it by position, and it
   * starts empty, so getCount is 0 until addMFD succeeds.
   */
  public  ArrayList<MFDRecord> _mfds;

  private LayoutInflater _inflater;
  
  public MFDThumbnailAdapter(Context c) {
    mContext = c;
    
    _mfds = new ArrayList<MFDRecord>();
    
    // The inflater is fetched once here and reused for every new cell that getView builds.
    _inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }
  
  /**
   * The linear scan costs O(n) per add, and the first record seen for a protocolAddress wins, so a
   * later record from the same address with a new name or model is dropped and its cell keeps the
   * old data.
   */
  public void addMFD(MFDRecord record) {
    for (int i = 0; i < _mfds.size(); i++) {
      MFDRecord mfd = _mfds.get(i);
      if (mfd.protocolAddress.equals(record.protocolAddress)) {
        return;
      }
    }
    
    _mfds.add(record);    
    // Reached only when the list actually grew, so a repeated announcement from a known address
    // causes no redraw.
    notifyDataSetChanged();
  }

  public void removeMFD(MFDRecord record) {
    // Removal goes by MFDRecord equality, not protocolAddress, and drops only the first matching
    // element; the redraw below runs even when nothing matched.
    _mfds.remove(record);    
    notifyDataSetChanged();
  }

  public int getCount() {
    return _mfds.size();
  }

  public MFDRecord getItem(int arg0) {
    return _mfds.get(arg0);
  }

  public long getItemId(int position) {
    // Every item reports id 0, so callers cannot tell items apart by id.
    return 0;
  }

  // build the thumbnail view (image and name) for each MFD
  public View getView(int position, View convertView, ViewGroup parent) {
    View v = convertView;
    MFDRecord mfd = _mfds.get(position);
    
    // if it's not recycled, inflate a new view
    if (convertView == null) {  
      v = _inflater.inflate(R.layout.thumbnail_layout, parent, false);
    }

    // A recycled cell still shows the previous record's image and name, so both widgets are
    // overwritten below on every call.
    ImageView imageView = v.findViewById(R.id.imageView1);
    TextView  textView  = v.findViewById(R.id.textView1);
    
    // Model matching below is exact and case-sensitive, so a model string that differs only in
    // letter case or by a trailing space falls through to the unknown image; that final else also
    // keeps a recycled cell from showing a stale picture.
    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

    // pick the thumbnail image matching the MFD model
    if (mfd.model.equals("NSS-7")) imageView.setImageResource(R.drawable.nss7);
    else if (mfd.model.equals("NSS-8")) imageView.setImageResource(R.drawable.nss8);
    else if (mfd.model.equals("NSS-12")) imageView.setImageResource(R.drawable.nss12);
    else if (mfd.model.equals("NSE-8")) imageView.setImageResource(R.drawable.nse8);
    else if (mfd.model.equals("NSE-12")) imageView.setImageResource(R.drawable.nse12);
    else if (mfd.model.equals("NSO evo2")) imageView.setImageResource(R.drawable.nso_evo2);
    else if (mfd.model.equals("HDS-5")) imageView.setImageResource(R.drawable.hds5);
    else if (mfd.model.equals("HDS-7")) imageView.setImageResource(R.drawable.hds7);
    else if (mfd.model.equals("HDS-7T")) imageView.setImageResource(R.drawable.hds7t);
    else if (mfd.model.equals("HDS-8")) imageView.setImageResource(R.drawable.hds8);
    else if (mfd.model.equals("HDS-9T")) imageView.setImageResource(R.drawable.hds9t);
    else if (mfd.model.equals("HDS-10")) imageView.setImageResource(R.drawable.hds10);
    else if (mfd.model.equals("HDS-12T")) imageView.setImageResource(R.drawable.hds12t);
    else if (mfd.model.equals("T7")) imageView.setImageResource(R.drawable.t7);
    else if (mfd.model.equals("T8")) imageView.setImageResource(R.drawable.t8);
    else if (mfd.model.equals("T12")) imageView.setImageResource(R.drawable.t12);
    
    else if (mfd.model.equals("VesselView7")) imageView.setImageResource(R.drawable.vesselview7);

    else if (mfd.model.equals("NSS7 evo2")) imageView.setImageResource(R.drawable.nss7_evo2);
    else if (mfd.model.equals("NSS9 evo2")) imageView.setImageResource(R.drawable.nss9_evo2);
    else if (mfd.model.equals("NSS12 evo2")) imageView.setImageResource(R.drawable.nss12_evo2);
    else if (mfd.model.equals("NSS16 evo2")) imageView.setImageResource(R.drawable.nss16_evo2);
    
    else if (mfd.model.equals("Zeus2 W7")) imageView.setImageResource(R.drawable.zeus2_w7);
    else if (mfd.model.equals("Zeus2 W9")) imageView.setImageResource(R.drawable.zeus2_w9);
    else if (mfd.model.equals("Zeus2 W12")) imageView.setImageResource(R.drawable.zeus2_w12);
    else if (mfd.model.equals("Zeus2 W16")) imageView.setImageResource(R.drawable.zeus2_w16);

    else if (mfd.model.equals("GO5 XSE")) imageView.setImageResource(R.drawable.go5_xse);
    else if (mfd.model.equals("GO7")) imageView.setImageResource(R.drawable.go7);
    else if (mfd.model.equals("GO7 XSE")) imageView.setImageResource(R.drawable.go7_xse);
    
    else if (mfd.model.equals("HDS3-7")) imageView.setImageResource(R.drawable.hds3_7);
    else if (mfd.model.equals("HDS3-9")) imageView.setImageResource(R.drawable.hds3_9);
    else if (mfd.model.equals("HDS3-12")) imageView.setImageResource(R.drawable.hds3_12);
    
    else if (mfd.model.equals("Vulcan 5")) imageView.setImageResource(R.drawable.vulcan5);
    else if (mfd.model.equals("Vulcan 7")) imageView.setImageResource(R.drawable.vulcan7);
    else if (mfd.model.equals("Vulcan 7 FS")) imageView.setImageResource(R.drawable.vulcan7_fs);
    
    else if (mfd.model.equals("E5000")) imageView.setImageResource(R.drawable.e5000);
    else if (mfd.model.equals("Elite-5Ti")) imageView.setImageResource(R.drawable.elite5_ti);
    else if (mfd.model.equals("Elite-7Ti")) imageView.setImageResource(R.drawable.elite7_ti);

    else if (mfd.model.equals("NSO")) imageView.setImageResource(R.drawable.nso);
    else if (mfd.model.equals("VV502")) imageView.setImageResource(R.drawable.vv502);
    else if (mfd.model.equals("VV702")) imageView.setImageResource(R.drawable.vv702);
    else if (mfd.model.equals("Zeus2 Black Box")) imageView.setImageResource(R.drawable.zeus2_black_box);

    else  imageView.setImageResource(R.drawable.unknown);

    // The name is set on every call for the same recycling reason as the image.
    textView.setText(mfd.name);

    return v;
  }
  
}
