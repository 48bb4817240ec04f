package com.nortatec.android.fio;

/**
 * Request and result of FIO.FileExists: the file name sent, and whether the service found it.
 */
public class FIOFileExistsObj
{
	private String m_sFileName = "";
	private boolean m_bFound = false;
	private String m_sErrorStr = "";

	public String getFileName()
	{
		return m_sFileName;
	}
	public void setFileName(String value)
	{
		m_sFileName = value;
	}

	public boolean getFound()
	{
		return m_bFound;
	}
	public void setFound(boolean value)
	{
		m_bFound = value;
	}

	public String getErrorStr()
	{
		return m_sErrorStr;
	}
	public void setErrorStr(String value)
	{
		m_sErrorStr = value;
	}
}
