/*
 * Carries the reference id and 0-based index that FPS.GetHit sends as R and I. On success the
 * response's N, DOB and ID fill the name, date of birth and person id.
 */
package com.nortatec.android.fps;

/**
 * Request and result of FPS.GetHit: one hit of a search, by reference id and index.
 */
public class FPSHitObj
{
	private String m_sReferenceId = "";
	/**
	 * DisplayHitActivity sets this from 0 to the hit count minus one.
	 */
	private int m_iHitIndex = 0;
	private String m_sName = "";
	/**
	 * Kept as the text the service returned; it is never parsed as a date.
	 */
	private String m_sDateOfBirth = "";
	private String m_sPersonId = "";

	public String getReferenceId()
	{
		return m_sReferenceId;
	}
	public void setReferenceId(String value)
	{
		m_sReferenceId = value;
	}

	public int getHitIndex()
	{
		return m_iHitIndex;
	}
	public void setHitIndex(int value)
	{
		m_iHitIndex = value;
	}

	public String getName()
	{
		return m_sName;
	}
	public void setName(String value)
	{
		m_sName = value;
	}

	public String getDateOfBirth()
	{
		return m_sDateOfBirth;
	}
	public void setDateOfBirth(String value)
	{
		m_sDateOfBirth = value;
	}

	public String getPersonId()
	{
		return m_sPersonId;
	}
	public void setPersonId(String value)
	{
		m_sPersonId = value;
	}
}
