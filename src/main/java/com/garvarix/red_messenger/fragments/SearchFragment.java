/*
 * Searches profiles by a typed value and lists the matches. A click on the search button starts a
 * worker thread that reads the input, shows the activity's progress indicator and passes the value
 * and searchResultListener to the profile data manager. The listener's payload is parsed by
 * decodeSRPayload into row maps behind a new SimpleAdapter, which is then set on the ListView on
 * the UI thread before the indicator is hidden.
 */
package com.garvarix.red_messenger.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.garvarix.red_messenger.Comm;
import com.garvarix.red_messenger.R;
import com.garvarix.red_messenger.Settings;
import com.garvarix.red_messenger.Stream.SelfCamVideoPopup;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class SearchFragment extends HybridFragment {

	Settings settings;
	ImageButton searchButton;
	EditText eingabeView;
	View rootView;
	ListView resultListView;
	ArrayList<HashMap<String, Object>> resultList;
	public SearchFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		settings = new Settings(getActivity());
		rootView = inflater.inflate(R.layout.searchfragment, container, false);
		rootView.setPadding(tabletPadding, 0, 0, 0);

		resultListView = (ListView) rootView.findViewById(R.id.searchfragment_listview);
		searchButton = (ImageButton) rootView.findViewById(R.id.searchfragment_image_button);
		eingabeView = (EditText) rootView.findViewById(R.id.searchfragment_edit_text);
		resultList = new ArrayList<HashMap<String, Object>>();


		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Thread t = new Thread() {
					@Override
					public void run() {
						String value = eingabeView.getText().toString();

						// Input shorter than three characters starts no search; the "ca" check is
						// only reached here, since "ca" has two characters, and it opens a
						// SelfCamVideoPopup instead.
						if (value.length() >= 3) {

							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									getActivity().setProgressBarIndeterminateVisibility(true);

								}
							});

							Comm comm = new Comm(getActivity());
							Comm.ProfileDataManager pdm = comm.getProfileDataManager();
							// The result does not come back as a return value but later through
							// searchResultListener.
							pdm.searchByValue(getActivity(), value, searchResultListener);
						} else if (value.equals("ca")) {
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									SelfCamVideoPopup scvp = new SelfCamVideoPopup(getActivity());
									scvp.show();

								}
							});

						}

					}
				};
				t.start();

			}
		});

		return rootView;
	}

	@Override
	public void onBackPressed() {

	}

	@Override
	public boolean onKeyUP(int keyCode, KeyEvent event) {

		return false;
	}

	private void setRsaAdapter() {

	}


	SearchResultListener searchResultListener = new SearchResultListener() {

		@Override
		public void onSearchResult(byte[] payload) {
			// The indicator is hidden only after a full decode; on any exception, such as a
			// BufferUnderflowException from a truncated record, the error is logged, the indicator
			// stays on and the old list stays shown.
			try {
				decodeSRPayload(payload);
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						getActivity().setProgressBarIndeterminateVisibility(false);

					}
				});
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				Log.e("SearchFragment", "searchResultReciver error while decodingSRPayload", e);
			} catch (Exception e) {
				Log.e("SearchFragment", "searchResultReciver error while decodingSRPayload", e);
			}
		}
	};

	private void decodeSRPayload(byte[] payload) throws UnsupportedEncodingException {
		// A new list each search: the one shown so far is left alone until the UI thread swaps in
		// the new adapter, once all rows are in.
		resultList = new ArrayList<HashMap<String, Object>>();
		final SimpleAdapter adapter = new SimpleAdapter(getActivity(), resultList,
				R.layout.searchresultrow, new String[]{"Title", "ID", "phone", "lastonline"},
				new int[]{R.id.searchresult_title, R.id.searchresult_id, R.id.searchresult_phone, R.id.searchresult_lastonline});

		// Each record is a 28-byte big-endian header (8-byte uid, 4 bytes skipped, alias length,
		// phone length, 8-byte last-online time), then the alias and phone bytes as UTF-8; alias
		// length 5 and phone length 3 make a 36-byte record, and an empty payload yields an empty
		// list.
		ByteBuffer bb = ByteBuffer.wrap(payload);
		while (bb.hasRemaining()) {
			long uid = bb.getLong();
			long extra = bb.getInt();
			int aliasSize = bb.getInt();//get 4 bytes alias size
			int phonenumberSize = bb.getInt();//get 4 bytes phonenumbersize
			long lastonline = bb.getLong();//get 8 bytes last online

			// Negative or overrunning lengths are rejected before any array is allocated, ending
			// the decode like a short header would.
			if (aliasSize < 0 || phonenumberSize < 0 || aliasSize > bb.remaining()
					|| phonenumberSize > bb.remaining() - aliasSize) {
				throw new BufferUnderflowException();
			}
			byte[] alias = new byte[aliasSize];
			byte[] phonenumber = new byte[phonenumberSize];

			bb.get(alias);
			bb.get(phonenumber);
			String aliasString = new String(alias, "UTF-8");
			String phonenumberString = new String(phonenumber, "UTF-8");

			Log.d("SearchFragment", "SearchResult: id=" + uid + " alias=" + aliasString
					+ " phonenumber=" + phonenumberString + " lastOnline=" + timestampToDateString(lastonline));
			// The uid is shown in hex, so 255 becomes "ff".
			addRow(aliasString, Long.toHexString(uid), phonenumberString, timestampToDateString(lastonline));
		}
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Rows were added off the UI thread to a list no view was bound to yet, so only
				// this swap touches the ListView.
				resultListView.setAdapter(adapter);

			}
		});
	}

	private void addRow(String Title, String id, String phone, String lastonline) {
		HashMap<String, Object> temp = new HashMap<String, Object>();
		temp.put("Title", Title);
		temp.put("ID", id);
		temp.put("phone", phone);
		temp.put("lastonline", lastonline);
		resultList.add(temp);
	}

	/**
	 * Formats epoch milliseconds in the default time zone as day.month.year hour:minute; MONTH is
	 * zero-based, hence the +1, and nothing is zero-padded, so minute 5 prints as ":5".
	 */
	private String timestampToDateString(long timestamp) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		return "" + calendar.get(Calendar.DAY_OF_MONTH) + "."
				+ (calendar.get(Calendar.MONTH) + 1) + "."
				+ calendar.get(Calendar.YEAR) + " "
				+ calendar.get(Calendar.HOUR_OF_DAY) + ":"
				+ calendar.get(Calendar.MINUTE);
	}

	/**
	 * Base with a do-nothing default; callers override onSearchResult to get the raw payload.
	 */
	public static class SearchResultListener {
		public void onSearchResult(byte[] payload) {

		}
	}


}
