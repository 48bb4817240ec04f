/*
 * Carries the username and password that FPS.UserLogon sends as U and P. After a successful logon
 * it holds the W flag and WM text, with an empty WM stored as an empty string.
 */
package com.nortatec.android.fps;

/**
 * Request and result of FPS.UserLogon: the credentials sent, and the warning the service returned.
 */
public class FPSUserLogonObj
{
	private String m_sUsername = "";
	private String m_sPassword = "";
	/**
	 * Set from W through Boolean.valueOf, so any text other than true, ignoring case, reads as
	 * false.
	 */
	private boolean m_bWarning = false;
	private String m_sWarningMsg = "";

	public String getUsername()
	{
		return m_sUsername;
	}
	public void setUsername(String value)
	{
		m_sUsername = value;
	}

	public String getPassword()
	{
		return m_sPassword;
	}
	public void setPassword(String value)
	{
		m_sPassword = value;
	}

	public boolean getWarning()
	{
		return m_bWarning;
	}
	public void setWarning(boolean value)
	{
		m_bWarning = value;
	}

	public String getWarningMsg()
	{
		return m_sWarningMsg;
	}
	public void setWarningMsg(String value)
	{
		m_sWarningMsg = value;
	}
}
