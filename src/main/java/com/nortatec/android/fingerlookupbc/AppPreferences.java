/*
 * Typed get/put pairs over one private SharedPreferences file, each keyed by a public KEY_
 * constant. One Editor is created in the constructor and reused. Every put writes a single value
 * and calls commit, which persists it synchronously before returning. Getters fall back to a
 * default when a key is absent: an empty string for text, false for flags, 14.0 for the text blob
 * size and 0 for the hit count.
 */
package com.nortatec.android.fingerlookupbc;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

	public static final String KEY_DEVICEID = "DeviceId";
	public static final String KEY_DEVICETYPE = "DeviceType";
	public static final String KEY_MACHINE = "Machine";
	public static final String KEY_MACHINETYPE = "MachineType";
	public static final String KEY_URL = "URL";
	public static final String KEY_REGISTRATIONCHECKED = "RegistrationChecked";
	public static final String KEY_AUTOSENDPRINTS = "AutoSendPrints";
	public static final String KEY_TEXTBLOBSIZE = "TextBlobSize";
	public static final String KEY_PREVREFERENCEID = "PrevReferenceId";
	public static final String KEY_PREVNUMBEROFHITS = "PrevNumberOfHits";
	/**
	 * The file name is the class's simple name, so renaming the class points at a new, empty
	 * preferences file and stored values are no longer read.
	 */
	private static final String APP_PREFS = AppPreferences.class.getSimpleName();

	private SharedPreferences m_oSharedPreferences;
	/**
	 * Held for the object's lifetime; because each put commits at once, callers never need a
	 * separate commit or apply step.
	 */
	private SharedPreferences.Editor m_oEditor;

	public AppPreferences(Context context) {
		m_oSharedPreferences = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		m_oEditor = m_oSharedPreferences.edit();
	}

	public String getDeviceId() {
		return m_oSharedPreferences.getString(KEY_DEVICEID, "");
	}

	public void putDeviceId(String newValue) {
		m_oEditor.putString(KEY_DEVICEID, newValue);
		m_oEditor.commit();
	}

	public String getDeviceType() {
		return m_oSharedPreferences.getString(KEY_DEVICETYPE, "");
	}

	public void putDeviceType(String newValue) {
		m_oEditor.putString(KEY_DEVICETYPE, newValue);
		m_oEditor.commit();
	}
	
	
	public String getMachine() {
		return m_oSharedPreferences.getString(KEY_MACHINE, "");
	}

	public void putMachine(String newValue) {
		m_oEditor.putString(KEY_MACHINE, newValue);
		m_oEditor.commit();
	}

	public String getMachineType() {
		return m_oSharedPreferences.getString(KEY_MACHINETYPE, "");
	}

	public void putMachineType(String newValue) {
		m_oEditor.putString(KEY_MACHINETYPE, newValue);
		m_oEditor.commit();
	}

	public String getURL() {
		return m_oSharedPreferences.getString(KEY_URL, "");
	}

	public void putURL(String newValue) {
		m_oEditor.putString(KEY_URL, newValue);
		m_oEditor.commit();
	}

	public Boolean getRegistrationChecked() {
		return m_oSharedPreferences.getBoolean(KEY_REGISTRATIONCHECKED, false);
	}

	/**
	 * Unboxes with booleanValue, so a null argument throws NullPointerException before anything is
	 * written.
	 */
	public void putRegistrationChecked(Boolean newValue) {
		m_oEditor.putBoolean(KEY_REGISTRATIONCHECKED, newValue.booleanValue());
		m_oEditor.commit();
	}

	public Boolean getAutoSendPrints() {
		return m_oSharedPreferences.getBoolean(KEY_AUTOSENDPRINTS, false);
	}

	public void putAutoSendPrints(Boolean newValue) {
		m_oEditor.putBoolean(KEY_AUTOSENDPRINTS, newValue.booleanValue());
		m_oEditor.commit();
	}

	/**
	 * The 14.0f default is only returned, never written back, so it applies until putTextBlobSize
	 * stores another value.
	 */
	public float getTextBlobSize() {
		return m_oSharedPreferences.getFloat(KEY_TEXTBLOBSIZE, 14.0f);
	}

	public void putTextBlobSize(float newValue) {
		m_oEditor.putFloat(KEY_TEXTBLOBSIZE, newValue);
		m_oEditor.commit();
	}

	public String getPrevReferenceId() {
		return m_oSharedPreferences.getString(KEY_PREVREFERENCEID, "");
	}

	public void putPrevReferenceId(String newValue) {
		m_oEditor.putString(KEY_PREVREFERENCEID, newValue);
		m_oEditor.commit();
	}

	/**
	 * A missing key reads as 0, which callers cannot tell apart from a stored count of zero.
	 */
	public int getPrevNumberOfHits() {
		return m_oSharedPreferences.getInt(KEY_PREVNUMBEROFHITS, 0);
	}

	public void putPrevNumberOfHits(int newValue) {
		m_oEditor.putInt(KEY_PREVNUMBEROFHITS, newValue);
		m_oEditor.commit();
	}

}
