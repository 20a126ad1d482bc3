package com.garvarix.red_messenger;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.garvarix.red_messenger.fragments.AccountFragment;
import com.garvarix.red_messenger.fragments.HybridFragment;
import com.garvarix.red_messenger.interfaces.Listeners.OnFragmentChangedListener;

/**
 * The account screen as an activity: it hosts AccountFragment.
 */
public class AccountManager extends FragmentActivity implements OnFragmentChangedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new AccountFragment()).commit();
		}
	}

	/**
	 * Only the account fragment is ever shown here, so there is nothing to switch.
	 */
	@Override
	public void onFragmentChanged(HybridFragment f) {
	}
}
