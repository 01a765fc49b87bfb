/*
 * Shows the settings from R.xml.preferences, hides the provider entry, lets the back entry leave
 * the screen, and keeps the frequency summary set to the chosen entry's label.
 */
package elvevik.tempmail.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import elvevik.tempmail.R;

public class PrefActivity  extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	public static final String pref_back = "pref_back";
	public static final String PREF_FREQ = "pref_freq";
	public static final String PREF_PROVIDER = "pref_provider";
	private PreferenceScreen mProviderPreference;
	private ListPreference mFreqPreference;
	private Preference mBackPreference;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		mProviderPreference = (PreferenceScreen) findPreference(PREF_PROVIDER);

		mBackPreference = findPreference(pref_back);

		mBackPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				onBackPressed();
				return true;
			}
		});

		mFreqPreference = (ListPreference) findPreference(PREF_FREQ);

		// The provider screen is looked up first so that it can be removed from the root screen
		// here.
		getPreferenceScreen().removePreference(mProviderPreference);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The listener is registered only while resumed, so the summary is refreshed here to cover
		// changes made while paused.
		mFreqPreference.setSummary(mFreqPreference.getEntry());

		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);	
	}

	@Override
	protected void onPause() {
		super.onPause();

		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Other keys are ignored; only the frequency summary tracks its value.
		if (key.equals(PREF_FREQ)){
			mFreqPreference.setSummary(mFreqPreference.getEntry());
	}
	}
}
