package com.nortatec.android.fps;

/**
 * Request and result of FPS.UserEnrollCheck: whether the user has a print enrolled at the finger position.
 */
public class FPSUserEnrollCheckObj
{
	private String m_sUsername = "";
	private int m_iFingerPosition = 0;
	private boolean m_bFound = false;

	public String getUsername()
	{
		return m_sUsername;
	}
	public void setUsername(String value)
	{
		m_sUsername = value;
	}

	public int getFingerPosition()
	{
		return m_iFingerPosition;
	}
	public void setFingerPosition(int value)
	{
		m_iFingerPosition = value;
	}

	public boolean getFound()
	{
		return m_bFound;
	}
	public void setFound(boolean value)
	{
		m_bFound = value;
	}
}
