/*
 * Lets the user edit a URL passed in the "URL" extra and returns it under the same key with
 * RESULT_OK, or returns RESULT_CANCELED. On OK, a few keywords are replaced by full service URLs
 * before the result is sent.
 */
package com.nortatec.android.fingerlookupbc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import java.util.Locale;

public class CheckURLActivity extends Activity {

    private EditText	m_txtURL		= null;
    private String   	m_sURL = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_url);
        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        Intent oIntent  = getIntent();
        // This is null when the caller sent no "URL" extra. btnOK_Click later overwrites it with
        // the field's text.
        m_sURL 	= oIntent.getStringExtra("URL");
        m_txtURL	= ((EditText)findViewById(R.id.txtURL));
        m_txtURL.setText(m_sURL);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    public void btnCancel_Click(View v)
    {
    	Intent oIntent  = new Intent();
        setResult(RESULT_CANCELED, oIntent);
        finish();
    }

    public void btnOK_Click(View v)
    {
    	m_sURL	= m_txtURL.getText().toString();
    	// Shortcut keywords expand to the full service URLs
    	if ((m_sURL.toUpperCase(Locale.US).equals("WALLYDEMO")) || (m_sURL.toUpperCase().equals("URLDEMO")))
        {
            m_sURL = "https://demo.vendor.example/fps/fps.asmx";
    	}
    	
    	else if ((m_sURL.toUpperCase(Locale.US).equals("WALLYDWP")) || (m_sURL.toUpperCase().equals("URLDWP")))
        {
            m_sURL = "https://rapid.vendor.example/fps/fps.asmx";
    	}

    	else if ((m_sURL.toUpperCase(Locale.US).equals("WALLYGBI")) || (m_sURL.toUpperCase().equals("URLGBI")))
        {
            m_sURL = "https://gateway.vendor.example/fps/fps.asmx";
    	}

    	else if ((m_sURL.toUpperCase(Locale.US).equals("WALLYMSP")) || (m_sURL.toUpperCase().equals("URLMSP")))
        {
            m_sURL = "https://fps.customer.example/fps/fps.asmx";
    	}

    	// The result uses the same "URL" extra key that onCreate reads.
    	Intent oIntent  = new Intent();
        oIntent.putExtra("URL", m_sURL);
        setResult(RESULT_OK, oIntent);
        finish();
    }
}
