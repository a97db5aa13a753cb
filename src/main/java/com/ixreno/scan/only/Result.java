/*
 * Screen for editing one name. showResults puts the "name" extra into the text field and keeps a
 * copy in backup_ip. The button returns the edited text under "set_ip" with result code
 * REQUEST_SET_NAME_BT (6). The action-bar up arrow returns the saved original with the same key
 * and code, so the caller gets a name either way.
 */
package com.ixreno.scan.only;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class Result extends Activity {
	int position;
	String backup_ip;
	Handler handler = new Handler();

	private Button setNamebtn;
	private EditText name_setting;
	
	String result = "";
	 protected static final int REQUEST_SETNAME_BT = 3;	
	 protected static final int REQUEST_GET_NAME_BT = 4;
	 protected static final int REQUEST_CLEAR_KWH_BT =5;
	 protected static final int REQUEST_SET_NAME_BT =6;
	 protected static final int REQUEST_SET_TIME_WIFI = 7;
	 protected static final int REQUEST_GET_TIME_WIFI = 8;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.result);
		   getActionBar().setDisplayHomeAsUpEnabled(true);
	    // findViews must run first, since showResults writes into name_setting, which stays null
	    // until findViews assigns it.
	    findViews();
	    showResults();
	}
	private void findViews() {
		setNamebtn = (Button) findViewById(R.id.getName);
		name_setting = (EditText) findViewById(R.id.editText2);
		setNamebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				  // The launching intent is reused, so the result still holds incoming extras such
				  // as "name" next to "set_ip".
				  Intent intent = getIntent(); 		  
				  Bundle bundle=new Bundle();
				  bundle.putString("set_ip", name_setting.getText().toString());
				  intent.putExtras(bundle);
				  // The caller must check this code and read "set_ip".
				  setResult(REQUEST_SET_NAME_BT,intent);
				  finish();
			}});
	}	
	private void showResults() {
		     Intent intent = getIntent();	 
		     // If the caller sent no extras, getExtras gives null and the next line throws, so a
		     // "name" extra is required.
		     Bundle bundle=intent.getExtras();					
		     name_setting.setText(bundle.getString("name"));
		     name_setting.setSelection(name_setting.length());//  move cursor to end
		     backup_ip=bundle.getString("name");
		     
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:{
	           Intent intent = getIntent();
		       Bundle bundle=new Bundle();
		       bundle.putString("set_ip", backup_ip);
		       intent.putExtras(bundle);
		       setResult(REQUEST_SET_NAME_BT,intent);
               finish();
            return true;
		    }     
	    }
	    return super.onOptionsItemSelected(item);
	}	 

}
