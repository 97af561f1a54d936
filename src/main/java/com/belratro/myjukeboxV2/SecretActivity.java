/*
 * Lets the user view and replace the stored base URL. onCreate fills the field from
 * AppState.getStoredBaseUrl, and saveSecretSettings writes the entered text, or
 * AppState.defaultBaseUrl when it is empty, to private preferences and returns to NSM_home.
 */
package com.belratro.myjukeboxV2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class SecretActivity extends Activity {
	
	EditText urlEditText;
	SharedPreferences prefs;
	private static String baseUrlKey = "baseUrl";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secret);
        
        // The preferences file and the key written in saveSecretSettings share the one name held
        // in baseUrlKey.
        prefs = getApplicationContext().getSharedPreferences(baseUrlKey, MODE_PRIVATE);
        
        urlEditText = (EditText) findViewById(R.id.url_edit_text);
        urlEditText.setText(AppState.getStoredBaseUrl(getApplicationContext()));
        setTitle("");
	}
	
	public void saveSecretSettings(View view)
	{
		String urlValue = urlEditText.getText().toString();
		if(urlValue.isEmpty())
			urlValue = AppState.defaultBaseUrl;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(baseUrlKey, urlValue );
		// commit writes synchronously, so the new value is stored before NSM_home starts.
		editor.commit();
		
		Intent intent = new Intent(this,NSM_home.class);
		// CLEAR_TOP removes the activities above an existing NSM_home in the task, this one
		// included.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	SecretActivity.this.startActivity(intent);
	}
}
