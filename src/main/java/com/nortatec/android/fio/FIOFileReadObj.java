package com.nortatec.android.fio;

/**
 * Request and result of FIO.FileRead and FIO.FileWrite: the file name and the file's bytes.
 */
public class FIOFileReadObj
{
	private String m_sFileName = "";
	private byte[] m_oData = new byte[0];
	private String m_sErrorStr = "";

	public String getFileName()
	{
		return m_sFileName;
	}
	public void setFileName(String value)
	{
		m_sFileName = value;
	}

	public byte[] getData()
	{
		return m_oData;
	}
	public void setData(byte[] value)
	{
		m_oData = value;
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
