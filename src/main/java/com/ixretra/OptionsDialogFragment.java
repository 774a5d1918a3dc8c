/*
 * Shows the MFD list as a plain ListView built in onCreateView, so the public mfds and thisMFD
 * fields must be set before the dialog's view is created, when they are copied into an
 * OptionsAdapter. The host activity must implement OptionsDialogListener. Clicking a row dismisses
 * the dialog and hands the listener the adapter's record at that row.
 */
package com.ixretra;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixretra.MFDMulticastListener.MFDRecord;

import java.util.ArrayList;

/**
 * Dialog listing the MFDs, the current one ticked; choosing another one asks the activity to
 * switch to it.
 */
public class OptionsDialogFragment extends DialogFragment {

	public interface OptionsDialogListener {
		void OptionsDialogSwitchMFD(OptionsDialogFragment frag, MFDRecord mfd);
	}

	public ArrayList<MFDRecord> mfds;
	public MFDRecord thisMFD;

	OptionsDialogListener mCallback;

	/**
	 * A theme of 0 lets the chosen style pick its default theme.
	 */
	public static OptionsDialogFragment newInstance(int style) {
		OptionsDialogFragment frag = new OptionsDialogFragment();
		frag.setStyle(style, 0);
		return frag;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Failing here, at attach time, means the click handler never runs without a callback.
			mCallback = (OptionsDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OptionsDialogListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final OptionsAdapter adapter = new OptionsAdapter(getActivity());
		adapter.mfds = mfds;
		adapter.thisMFD = thisMFD;
		ListView list = new ListView(getActivity());
		list.setAdapter(adapter);
		// the ticked row takes its own click, so only the other MFDs get here
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dismiss();
				mCallback.OptionsDialogSwitchMFD(OptionsDialogFragment.this, adapter.getItem(position));
			}
		});
		return list;
	}
}
