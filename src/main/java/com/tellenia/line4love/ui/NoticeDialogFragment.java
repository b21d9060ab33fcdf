package com.tellenia.line4love.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.tellenia.line4love.R;
import com.tellenia.line4love.config.Constant;
import com.tellenia.util.ALog;
import com.tellenia.util.DeviceUuidFactory;
import com.tellenia.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NoticeDialogFragment extends DialogFragment {
	EditText magnet_url;
	EditText comment;

	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks.
	 * Each method passes the DialogFragment in case the host needs to query it. */
	public interface NoticeDialogListener {
		public void onDialogPositiveClick(DialogFragment dialog);

		public void onDialogNegativeClick(DialogFragment dialog);
	}

	// Use this instance of the interface to deliver action events
	NoticeDialogListener mListener;

	/* Override the Fragment.onAttach() method to instantiate the NoticeDialogListener */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the NoticeDialogListener so we can send events to the host
			mListener = (NoticeDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement NoticeDialogListener");
		}
	}
	
	public static NoticeDialogFragment newInstance(String seq, String no) {
		NoticeDialogFragment f = new NoticeDialogFragment();
		Bundle b = new Bundle();
		b.putString("seq", seq);
		b.putString("no", no);
		f.setArguments(b);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();

		View view = inflater.inflate(R.layout.dialog_magnet_submit, null);
		magnet_url = view.findViewById(R.id.magnet_url);
		comment = view.findViewById(R.id.comment);

		final String seq = getArguments().getString("seq");

		builder.setView(view)
				// Add action buttons
				.setPositiveButton(R.string.submit_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int id) {
								ALog.d("__framgnet __ ok" + seq);
								ALog.d(" xx"
										+ magnet_url.getText()
												.toString());
								ALog.d(" xx"
										+ comment.getText()
												.toString());
								// Send the positive button
								// event back to the host
								// activity Fragment
								mListener.onDialogPositiveClick(NoticeDialogFragment.this);

								async_Data("submit_torrent");

							}
						}).setNegativeButton(R.string.submit_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								ALog.d("__framgnet __ no" + seq);
								ALog.d(" xx"
										+ magnet_url.getText()
												.toString());
								ALog.d(" xx"
										+ comment.getText()
												.toString());
								// Send the negative button
								// event back to the host
								// activity
								mListener.onDialogNegativeClick(NoticeDialogFragment.this);
							}
						});

		return builder.create();

	}

	protected void async_Data(final String action) {

		DeviceUuidFactory device = new DeviceUuidFactory(getActivity());
		AQuery aq = new AQuery(getActivity());

		String url = Constant.getServer() + "/" + Constant.Module + "/"
				+ action;
		Map<String, Object> params = new HashMap<String, Object>();
		// param에 담아서 갈 내용을 여기서 정의할 수 있음.

		params.put("uuid", device.getDeviceUuid().toString());
		params.put("lang", Util.getLanguage());
		params.put("board_seq", getArguments().getString("seq"));
		params.put("no", getArguments().getString("no"));
		params.put("magnet_url", magnet_url.getText()
						.toString());
		params.put("comment", comment.getText()
						.toString());
		Util.showMapParameter(params);
		aq.ajax(url, params, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					public void callback(String url,
							JSONObject json,
							AjaxStatus status) {
						ALog.i("submit jsonCallback !!");

					}

				});

	}

}
