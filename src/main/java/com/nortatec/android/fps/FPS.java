package com.nortatec.android.fps;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Locale;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Client for the SOAP fingerprint search service. Each public operation returns 0 on success and 1
 * on failure, with the reason left in LastError().
 */
public class FPS
{
	private static String m_sNameSpace = "http://nortatec.com/FPS/FPSService";
	private String m_sURL;
	private SoapObject m_oSoapResponse;

	/**
	 * Milliseconds. It is also part of the timeout text matched in CallWebServiceWithRetry.
	 */
	private int m_iTimeout = 30000;
	private boolean m_bRetryOnTimeout = true;
	private int m_iRetryOnTimeoutCount = 1;

	private String m_sLastError = "";

	public String LastError()
	{
		return m_sLastError;
	}

	public int getTimeout()
	{
		return m_iTimeout;
	}
	public void setTimeout(int value)
	{
		m_iTimeout = value;
	}

	public boolean getRetryOnTimeout()
	{
		return m_bRetryOnTimeout;
	}
	public void setRetryOnTimeout(boolean value)
	{
		m_bRetryOnTimeout = value;
	}

	public int getRetryOnTimeoutCount()
	{
		return m_iRetryOnTimeoutCount;
	}
	public void setRetryOnTimeoutCount(int value)
	{
		m_iRetryOnTimeoutCount = value;
	}

	public FPS(String sURL)
	{
		m_sURL = sURL;
	}

	private void AddProperty(SoapObject oRequest, String sName, Object oValue, Type oType)
	{
		PropertyInfo prop = new PropertyInfo();
		prop.setName(sName);
		prop.setValue(oValue);
		prop.setType(oType);
		oRequest.addProperty(prop);
	}

	// Retries the call only when the first attempt failed with a connect timeout
	private int CallWebServiceWithRetry(String sSoapAction, SoapObject oRequest) throws IOException, XmlPullParserException
	{
		int iRet = 0, iRetriesMade = 0;

		iRet = CallWebService(sSoapAction, oRequest);
		if (iRet != 0 && m_bRetryOnTimeout)
		{
			String sError = m_sLastError.toLowerCase(Locale.getDefault());
			if (sError.contains("failed to connect to") && sError.contains("after " + m_iTimeout + "ms"))
			{
				do
				{
					iRet = CallWebService(sSoapAction, oRequest);
					if (iRet != 0)
						m_sLastError = "*" + m_sLastError;
					iRetriesMade++;
				} while (iRet != 0 && iRetriesMade < m_iRetryOnTimeoutCount);
			}
		}

		return iRet;
	}

	/**
	 * On 0, m_oSoapResponse holds the body the callers read from. The service's own error text,
	 * "E", is checked by the callers through ServiceError.
	 */
	private int CallWebService(String sSoapAction, SoapObject oRequest) throws IOException, XmlPullParserException
	{
		int iRet = 0;

		try
		{
			SoapSerializationEnvelope oEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
			new MarshalBase64().register(oEnvelope);
			oEnvelope.dotNet = true;
			oEnvelope.setOutputSoapObject(oRequest);

			HttpTransportSE oHttpTransport = new HttpTransportSE(m_sURL, m_iTimeout);

			oHttpTransport.call(sSoapAction, oEnvelope);
			m_oSoapResponse = (SoapObject)oEnvelope.bodyIn;
			if (m_oSoapResponse == null)
			{
				m_sLastError = "Null response object returned";
				iRet = 1;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			m_sLastError = "Error: " + ex.getMessage();
			iRet = 1;
		}

		return iRet;
	}

	/**
	 * Calls the operation and returns 1 with LastError() set when the call fails or the response's
	 * "E" holds an error. An empty "E" reads back as "anyType{}" and counts as no error.
	 */
	private int Call(String sMethodName, SoapObject oSoapRequest)
	{
		int iRet = 1;

		try
		{
			AddProperty(oSoapRequest, "E", "", String.class);
			iRet = CallWebServiceWithRetry(m_sNameSpace + "/" + sMethodName, oSoapRequest);
			if (iRet == 0)
			{
				String sErrorStr = m_oSoapResponse.getPropertyAsString("E");
				if (sErrorStr.length() > 2 && !sErrorStr.equals("anyType{}"))
				{
					m_sLastError = sErrorStr;
					iRet = 1;
				}
			}
		}
		catch (Exception ex)
		{
			m_sLastError = "Error: " + ex.getMessage();
			iRet = 1;
		}

		return iRet;
	}

	public int doDeviceRegistration(String sMachine, String sMachineType, String sDeviceId, String sDeviceType, String sUsername)
	{
		SoapObject oSoapRequest = new SoapObject(m_sNameSpace, "DeviceRegistration");
		AddProperty(oSoapRequest, "M", sMachine, String.class);
		AddProperty(oSoapRequest, "MT", sMachineType, String.class);
		AddProperty(oSoapRequest, "DID", sDeviceId, String.class);
		AddProperty(oSoapRequest, "DT", sDeviceType, String.class);
		AddProperty(oSoapRequest, "U", sUsername, String.class);

		return Call("DeviceRegistration", oSoapRequest);
	}

	/**
	 * On success the warning flag and text are set from the response's "W" and "WM". An expired
	 * password comes back as an error.
	 */
	public int UserLogon(FPSUserLogonObj oUserLogonObj)
	{
		SoapObject oSoapRequest = new SoapObject(m_sNameSpace, "UserLogon");
		AddProperty(oSoapRequest, "U", oUserLogonObj.getUsername(), String.class);
		AddProperty(oSoapRequest, "P", oUserLogonObj.getPassword(), String.class);

		int iRet = Call("UserLogon", oSoapRequest);
		if (iRet == 0)
		{
			oUserLogonObj.setWarning(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("W")));
			String sWarningMsg = m_oSoapResponse.getPropertyAsString("WM");
			oUserLogonObj.setWarningMsg(sWarningMsg.equals("anyType{}") ? "" : sWarningMsg);
		}

		return iRet;
	}

	public int UserEnrollCheck(FPSUserEnrollCheckObj oUserEnrollCheckObj)
	{
		SoapObject oSoapRequest = new SoapObject(m_sNameSpace, "UserEnrollCheck");
		AddProperty(oSoapRequest, "U", oUserEnrollCheckObj.getUsername(), String.class);
		AddProperty(oSoapRequest, "FP", oUserEnrollCheckObj.getFingerPosition(), Integer.class);

		int iRet = Call("UserEnrollCheck", oSoapRequest);
		if (iRet == 0)
			oUserEnrollCheckObj.setFound(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("F")));

		return iRet;
	}

	public int ChangePassword(FPSChangePasswordObj oChangePasswordObj)
	{
		SoapObject oSoapRequest = new SoapObject(m_sNameSpace, "ChangePassword");
		AddProperty(oSoapRequest, "U", oChangePasswordObj.getUsername(), String.class);
		AddProperty(oSoapRequest, "P", oChangePasswordObj.getPassword(), String.class);
		AddProperty(oSoapRequest, "NP", oChangePasswordObj.getNewPassword(), String.class);

		return Call("ChangePassword", oSoapRequest);
	}

	/**
	 * Sends both prints with their finger numbers. On success the reference id and the number of
	 * hits are set from the response's "R" and "H".
	 */
	public int Search(FPSSearchObj oSearchObj)
	{
		SoapObject oSoapRequest = new SoapObject(m_sNameSpace, "Search");
		AddProperty(oSoapRequest, "U", oSearchObj.getUsername(), String.class);
		AddProperty(oSoapRequest, "F1", oSearchObj.getFinger1(), Integer.class);
		AddProperty(oSoapRequest, "FP1", oSearchObj.getFP1Data(), byte[].class);
		AddProperty(oSoapRequest, "F2", oSearchObj.getFinger2(), Integer.class);
		AddProperty(oSoapRequest, "FP2", oSearchObj.getFP2Data(), byte[].class);

		int iRet = Call("Search", oSoapRequest);
		if (iRet == 0)
		{
			oSearchObj.setReferenceId(m_oSoapResponse.getPropertyAsString("R"));
			oSearchObj.setNumberOfHits(Integer.parseInt(m_oSoapResponse.getPropertyAsString("H")));
		}

		return iRet;
	}

	/**
	 * Reads one hit, by its index from 0, of the search with the object's reference id.
	 */
	public int GetHit(FPSHitObj oHitObj)
	{
		SoapObject oSoapRequest = new SoapObject(m_sNameSpace, "GetHit");
		AddProperty(oSoapRequest, "R", oHitObj.getReferenceId(), String.class);
		AddProperty(oSoapRequest, "I", oHitObj.getHitIndex(), Integer.class);

		int iRet = Call("GetHit", oSoapRequest);
		if (iRet == 0)
		{
			oHitObj.setName(m_oSoapResponse.getPropertyAsString("N"));
			oHitObj.setDateOfBirth(m_oSoapResponse.getPropertyAsString("DOB"));
			oHitObj.setPersonId(m_oSoapResponse.getPropertyAsString("ID"));
		}

		return iRet;
	}
}
