/*
 * Holder passed to FPS.Search. Username, finger numbers and print bytes go out as U, F1, FP1, F2
 * and FP2, and on success the response's R and H fill the reference id and hit count.
 */
package com.nortatec.android.fps;

/**
 * Request and result of FPS.Search: two WSQ prints with their finger numbers, and the search's reference id and
 * number of hits.
 */
public class FPSSearchObj
{
	private String m_sUsername = "";
	private int m_iFinger1 = 0;
	/**
	 * Null until set. SearchingActivity fills both arrays with the raw file bytes, which the
	 * request sends through the registered base64 marshal.
	 */
	private byte[] m_oFP1Data = null;
	private int m_iFinger2 = 0;
	private byte[] m_oFP2Data = null;
	private String m_sReferenceId = "";
	/**
	 * Parsed from H with Integer.parseInt. It stays 0 when the search fails, and
	 * DisplayHitActivity loops over this count.
	 */
	private int m_iNumberOfHits = 0;

	public String getUsername()
	{
		return m_sUsername;
	}
	public void setUsername(String value)
	{
		m_sUsername = value;
	}

	public int getFinger1()
	{
		return m_iFinger1;
	}
	public void setFinger1(int value)
	{
		m_iFinger1 = value;
	}

	public byte[] getFP1Data()
	{
		return m_oFP1Data;
	}
	public void setFP1Data(byte[] value)
	{
		m_oFP1Data = value;
	}

	public int getFinger2()
	{
		return m_iFinger2;
	}
	public void setFinger2(int value)
	{
		m_iFinger2 = value;
	}

	public byte[] getFP2Data()
	{
		return m_oFP2Data;
	}
	public void setFP2Data(byte[] value)
	{
		m_oFP2Data = value;
	}

	public String getReferenceId()
	{
		return m_sReferenceId;
	}
	public void setReferenceId(String value)
	{
		m_sReferenceId = value;
	}

	public int getNumberOfHits()
	{
		return m_iNumberOfHits;
	}
	public void setNumberOfHits(int value)
	{
		m_iNumberOfHits = value;
	}
}
