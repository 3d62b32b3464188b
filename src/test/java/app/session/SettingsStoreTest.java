package app.session;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.brarotec.android.brarotec.BraroTecAPI;
import com.brarotec.android.settings.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		setSim("310150123456789");
	}

	private void setSim(String imsi) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(imsi);
	}

	/** Drops what is in memory, as a new process would, and opens the store again. */
	private SettingsStore reopen() {
		SettingsStore.preferences = new Preferences();
		SettingsStore.userInfo = new BraroTecAPI.Response();
		return new SettingsStore(app);
	}

	private void saveUser(SettingsStore store) {
		SettingsStore.preferences.lastUsedEmail = "ann@example.com";
		SettingsStore.preferences.CountryCode = "44";
		SettingsStore.userInfo.name = "Ann";
		SettingsStore.userInfo.cookie = "cookie-1";
		store.saveSettings();
	}

	@Test
	public void settingsSurviveANewStore() {
		SettingsStore first = new SettingsStore(app);
		saveUser(first);

		SettingsStore second = reopen();

		assertEquals("ann@example.com", SettingsStore.preferences.lastUsedEmail);
		assertEquals("44", SettingsStore.preferences.CountryCode);
		assertEquals("Ann", SettingsStore.userInfo.name);
		assertEquals("cookie-1", SettingsStore.userInfo.cookie);
		assertEquals(first.imei, second.imei);
	}

	@Test
	public void newSimClearsTheUserButKeepsOtherPreferences() {
		saveUser(new SettingsStore(app));

		setSim("310150999999999");
		SettingsStore store = reopen();

		assertEquals("310150999999999", store.imsi);
		assertEquals("", SettingsStore.userInfo.cookie);
		assertEquals("", SettingsStore.preferences.CountryCode);
		assertEquals("ann@example.com", SettingsStore.preferences.lastUsedEmail);
	}
}
