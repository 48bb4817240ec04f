/*
 * Holds the username, current password and new password that FPS.ChangePassword sends as U, P and
 * NP. Nothing is written back into it, and each field starts as an empty string.
 */
package com.nortatec.android.fps;

/**
 * Request of FPS.ChangePassword.
 */
public class FPSChangePasswordObj
{
	private String m_sUsername = "";
	private String m_sPassword = "";
	private String m_sNewPassword = "";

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

	public String getNewPassword()
	{
		return m_sNewPassword;
	}
	public void setNewPassword(String value)
	{
		m_sNewPassword = value;
	}
}
