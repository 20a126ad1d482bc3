/*
 * Shows an about screen with the app name and version, the install and last-update times, and a
 * hash of the signing certificate. All of these are read from this app's PackageManager entry when
 * the view is created. Each lookup runs in its own try block, so a NameNotFoundException in one
 * only prints a stack trace and leaves that part's text as the layout defines it. Key and back
 * events get no handling here.
 */
package com.garvarix.red_messenger.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvarix.red_messenger.R;

import java.util.Calendar;

public class AboutFragment extends HybridFragment {

	TextView aboutViewTitle;
	TextView aboutViewText;
	TextView aboutViewSignature;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.aboutview, container, false);

		// Only the left edge gets the inherited tabletPadding; the other sides are zero.
		rootView.setPadding(tabletPadding, 0, 0, 0);

		aboutViewTitle = (TextView) rootView.findViewById(R.id.aboutViewTitle);
		aboutViewText = (TextView) rootView.findViewById(R.id.aboutViewText);
		aboutViewSignature = (TextView) rootView
				.findViewById(R.id.aboutViewSignature);

		// Searching for the Signature hashcode
		try {

			Signature[] sigs = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(),
							PackageManager.GET_SIGNATURES).signatures;

			// Each pass overwrites the text, so when there are several signatures only the last
			// one's hash stays visible.
			for (Signature sig : sigs) {
				aboutViewSignature.setText("Signature hashcode : "
						+ Math.abs(sig.hashCode()));
			}
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		try {
			PackageInfo pInfo = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0);
			// version
			aboutViewTitle.setText(getResources().getString(R.string.app_name)
					+ " " + pInfo.versionName);

			Calendar installTimeCalendar = Calendar.getInstance();
			installTimeCalendar.setTimeInMillis(pInfo.firstInstallTime);

			Calendar updateTimeCalendar = Calendar.getInstance();
			updateTimeCalendar.setTimeInMillis(pInfo.lastUpdateTime);

			// Dates are assembled by hand as day.month.year hour:minute:second in the default time
			// zone. Calendar.MONTH is zero-based, hence the +1. Fields are not zero-padded, so a
			// minute of 7 shows as 7 rather than 07.
			aboutViewText.setText("Author: Max Mustermann\n"
					+ "Firma: Musterfirma\n" + "Email: kontakt@musterfirma.example\n" + "Installiert am: "
					+ installTimeCalendar.get(Calendar.DAY_OF_MONTH) + "."
					+ (installTimeCalendar.get(Calendar.MONTH) + 1) + "."
					+ installTimeCalendar.get(Calendar.YEAR) + " "
					+ installTimeCalendar.get(Calendar.HOUR_OF_DAY) + ":"
					+ installTimeCalendar.get(Calendar.MINUTE) + ":"
					+ installTimeCalendar.get(Calendar.SECOND) + "\n"
					+ "Letztes Update: "
					+ updateTimeCalendar.get(Calendar.DAY_OF_MONTH) + "."
					+ (updateTimeCalendar.get(Calendar.MONTH) + 1) + "."
					+ updateTimeCalendar.get(Calendar.YEAR) + " "
					+ updateTimeCalendar.get(Calendar.HOUR_OF_DAY) + ":"
					+ updateTimeCalendar.get(Calendar.MINUTE) + ":"
					+ updateTimeCalendar.get(Calendar.SECOND) + "\n");

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return rootView;
	}

	@Override
	public boolean onKeyUP(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public void onBackPressed() {
	}

}
