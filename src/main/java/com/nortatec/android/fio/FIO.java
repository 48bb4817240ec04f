/*
 * Lets an Android client check for, read and write files by name through a SOAP service, each
 * operation with a "Local" and a plain method variant chosen by bLocal. Each public operation
 * builds a request and sends it through CallWebServiceWithRetry and CallWebService, which store
 * the reply in m_oSoapResponse. The operation then reads the reply's "E" property to decide
 * whether it succeeded. Operations return 0 on success and 1 on failure, leaving the failure text
 * in LastError(). Timeout and retry settings are read on every call, so changes apply to the next
 * operation.
 */
package com.nortatec.android.fio;

import android.util.Base64;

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

public class FIO
{
    private static String m_sNameSpace = "http://nortatec.com/FIO/FIOService";
    /**
     * Static, so each new FIO replaces the URL used by every existing instance.
     */
    private static String m_sURL;
    /**
     * Written by CallWebService and read by the calling operation right after a 0 return; it holds
     * only the latest reply.
     */
    private SoapObject m_oSoapResponse;

    /**
     * Milliseconds, passed to the transport and also matched as "after <timeout>ms" in a connect
     * error, so a retry happens only when the failure message names this same value.
     */
    private int m_iTimeout = 30000;
    private boolean m_bRetryOnTimeout = true;
    /**
     * Number of extra attempts after the first; because the loop is a do-while, a value of 0 or
     * less still allows one retry.
     */
    private int m_iRetryOnTimeoutCount = 1;

    /**
     * Holds the message of the most recent failure and is not cleared when a later call succeeds.
     */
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

    public FIO(String sURL)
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

    // Retries the call only when retry on timeout is on and the first attempt failed with a
    // connect timeout, until a retry succeeds or the count is reached
    private int CallWebServiceWithRetry(String sSoapAction, SoapObject oRequest) throws IOException, XmlPullParserException
    {
        int iRet = 0, iRetriesMade = 0;

        iRet = CallWebService(sSoapAction, oRequest);
        // Example with defaults: a first attempt failing with text containing "failed to connect
        // to" and "after 30000ms" leads to one more call, while any other error is returned at
        // once.
        if (iRet != 0 && m_bRetryOnTimeout)
        {
            if (m_sLastError.toLowerCase(Locale.getDefault()).contains("failed to connect to"))
            {
                if (m_sLastError.toLowerCase(Locale.getDefault()).contains("after " + m_iTimeout + "ms"))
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
        }

        return iRet;
    }

    private int CallWebService(String sSoapAction, SoapObject oRequest) throws IOException, XmlPullParserException
    {
        int iRet = 0;
        HttpTransportSE oHttpTransport;

        try
        {
            SoapSerializationEnvelope oEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
            // Registering MarshalBase64 lets byte[] properties, such as the content FileWrite
            // sends as "C", be serialized as base64.
            new MarshalBase64().register(oEnvelope);
            oEnvelope.dotNet = true;
            oEnvelope.setOutputSoapObject(oRequest);

            // A new transport is built for each attempt, so a changed timeout applies to the next
            // call.
            oHttpTransport = new HttpTransportSE(m_sURL, m_iTimeout);

            oHttpTransport.call(sSoapAction, oEnvelope);
            m_oSoapResponse = (SoapObject)oEnvelope.bodyIn;
            // A missing body is reported as code 1 with a message, rather than handing callers a
            // null reply.
            if (m_oSoapResponse == null)
            {
                m_sLastError = "Null response object returned";
                iRet = 1;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // Every exception, including IO and parse errors, becomes return code 1, so the
            // declared checked exceptions never leave this method.
            m_sLastError = "Error: " + ex.getMessage();
            iRet = 1;
        }

        return iRet;
    }

    public int FileExists(boolean bLocal, FIOFileExistsObj oFileExistsObj)
    {
        int iRet = 1;

        String sMethodName = "X";
        if (bLocal)
            sMethodName = "XLocal";
        String sSoapAction = m_sNameSpace + "/" + sMethodName;
        try
        {
            SoapObject oSoapRequest = new SoapObject(m_sNameSpace, sMethodName);
            AddProperty(oSoapRequest, "N", oFileExistsObj.getFileName(), String.class);
            // "F" and "E" are sent as placeholders, and the reply's "F" and "E" carry the result.
            AddProperty(oSoapRequest, "F", false, Boolean.class);
            AddProperty(oSoapRequest, "E", "", String.class);

            iRet = CallWebServiceWithRetry(sSoapAction, oSoapRequest);
            // The reply's error text is stored on the object even when it signals failure. Found
            // is set via Boolean.valueOf, so any text other than "true" in any case yields false,
            // and it is left unchanged on error.
            if (iRet == 0)
            {
                oFileExistsObj.setErrorStr(m_oSoapResponse.getPropertyAsString("E"));
                // An error text of two characters or fewer, or the empty-element form "anyType{}",
                // counts as no error. Anything longer fails the call and is copied to LastError.
                if (oFileExistsObj.getErrorStr().length() > 2 && !oFileExistsObj.getErrorStr().equals("anyType{}"))
                {
                    m_sLastError = oFileExistsObj.getErrorStr();
                    iRet = 1;
                }
                else
                    oFileExistsObj.setFound(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("F")));
            }
        }
        catch (Exception ex)
        {
            // Failures such as a null file object or a missing reply property are reported here as
            // code 1.
            m_sLastError = "Error: " + ex.getMessage();
            iRet = 1;
        }

        return iRet;
    }

    public int FileRead(boolean bLocal, FIOFileReadObj oFileReadObj)
    {
        int iRet = 1;

        String sMethodName = "R";
        if (bLocal)
            sMethodName = "RLocal";
        String sSoapAction = m_sNameSpace + "/" + sMethodName;
        try
        {
            SoapObject oSoapRequest = new SoapObject(m_sNameSpace, sMethodName);
            AddProperty(oSoapRequest, "N", oFileReadObj.getFileName(), String.class);
            AddProperty(oSoapRequest, "E", "", String.class);

            iRet = CallWebServiceWithRetry(sSoapAction, oSoapRequest);
            if (iRet == 0)
            {
                oFileReadObj.setErrorStr(m_oSoapResponse.getPropertyAsString("E"));
                if (oFileReadObj.getErrorStr().length() > 2 && !oFileReadObj.getErrorStr().equals("anyType{}"))
                {
                    m_sLastError = oFileReadObj.getErrorStr();
                    iRet = 1;
                }
                else
                {
                    // "C" carries the file content as base64. It is decoded only when non-empty
                    // (an empty element reads "anyType{}"); otherwise the object's data is left
                    // untouched.
                    String sBase64Data = m_oSoapResponse.getPropertyAsString("C");
                    if (!sBase64Data.equals("") && !sBase64Data.equals("anyType{}"))
                    {
                        byte[] oData = Base64.decode(sBase64Data, Base64.DEFAULT);
                        oFileReadObj.setData(oData);
                    }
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

    /**
     * Uses FIOFileReadObj as the carrier: its data is sent as "C", and only the reply's error text
     * is read back, using the same two-character and "anyType{}" rule as the other operations.
     */
    public int FileWrite(boolean bLocal, FIOFileReadObj oFileReadObj)
    {
        int iRet = 1;

        String sMethodName = "W";
        if (bLocal)
            sMethodName = "WLocal";
        String sSoapAction = m_sNameSpace + "/" + sMethodName;
        try
        {
            SoapObject oSoapRequest = new SoapObject(m_sNameSpace, sMethodName);
            AddProperty(oSoapRequest, "N", oFileReadObj.getFileName(), String.class);
            AddProperty(oSoapRequest, "C", oFileReadObj.getData(), byte[].class);
            AddProperty(oSoapRequest, "E", "", String.class);

            iRet = CallWebServiceWithRetry(sSoapAction, oSoapRequest);
            if (iRet == 0)
            {
                oFileReadObj.setErrorStr(m_oSoapResponse.getPropertyAsString("E"));
                if (oFileReadObj.getErrorStr().length() > 2 && !oFileReadObj.getErrorStr().equals("anyType{}"))
                {
                    m_sLastError = oFileReadObj.getErrorStr();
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
}
