package com.telvatec.receive.main;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;

import com.telvatec.sqbx.R;
import com.viewpagerindicator.TitlePageIndicator;

/**
 * Admin screen, opened by the admin button of the main screen: one tab per AdminPagerAdapter panel.
 */
public class AdminPager extends ActionBarActivity {
	ViewPager pager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewpager);

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new AdminPagerAdapter(getSupportFragmentManager(), this));

		TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.titles);
		indicator.setViewPager(pager);
	}

	/**
	 * The geolocation tab asks for the location permissions; once one is granted the location
	 * updates start.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != AdminGeolocationFragment.REQUEST_FINE_LOCATION && requestCode != AdminGeolocationFragment.REQUEST_COARSE_LOCATION) {
			return;
		}
		for (int result : grantResults) {
			if (result == PackageManager.PERMISSION_GRANTED) {
				MainActivity.startLocationUpdates();
				return;
			}
		}
	}
}
