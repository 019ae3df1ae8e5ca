/*
 * Runs the login screen: it checks a user and password against the server and keeps that
 * validation for one week. The user, the password and the expiry time in milliseconds are stored
 * in the default SharedPreferences under "user", "password" and "expires". onCreate reads
 * "expires" and picks one of three states: never validated (-1), still valid, or expired. onStart
 * refills the company list unless the validation has expired. Picking a company resets the data
 * held in Data.Start and loads it again for that company. A successful validation stores the new
 * credentials, resets the local database when the user changes, and starts a settings sync down.
 */
package com.brivivik.cocosales;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.brivivik.cocosales.components.AlertDialogButtons;
import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.sqlite.PreventaSQLiteManager;
import com.brivivik.cocosales.sync.SyncDownSettings;
import com.valrotia.mobile.activity.BasicActivity;
import com.valrotia.mobile.activity.BasicLoginActivity;
import com.valrotia.mobile.context.ContextManager;
import com.valrotia.mobile.task.ExecuteLoginTask;
import com.splunk.mint.Mint;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Class that manages the Login screen
 */
public class LoginActivity extends BasicLoginActivity {

	/**
	 * Holds one row per company description, filled by setCompanies and emptied when the
	 * validation has expired. The item click listener casts each row view to TextView, so the
	 * row_company_item layout must be a single TextView.
	 */
	protected ListView listCompanies;

	@Override
	protected void onStart() {
		super.onStart();

		try {
			// Must run before setCompanies, which reads Data.Companies.getCompanyDescriptions(). A
			// failure is only logged, so the screen still opens.
			Data.Companies.initialize();
		} catch (Exception e) {
			e.printStackTrace();
			Mint.logException(e);
		}
		// While the validation has expired the list stays empty; a new validation reloads it.
		long expires = PreferenceManager.getDefaultSharedPreferences(this).getLong("expires", -1);
		if (expires == -1 || expires > new Date().getTime()) {
			this.setCompanies();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Armed by the first back press. Any later back press, however much later, exits the app.
	 */
	boolean acceptedExit = false;
	
	/**
	 * @see Activity#onCreate(Bundle)
	 * @param savedInstanceState If the activity is being re-initialized after
	 *        previously being shut down then this Bundle contains the data it most
	 *        recently supplied in onSaveInstanceState(Bundle). <b>Note: Otherwise it
	 *        is null.</b>
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		try {
			String versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			int versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
			
			// Stores the installed version as name, a dot, then code. For example, name 1.0 and
			// code 194 give "1.0.194". commit writes synchronously before the screen is built.
			prefs.edit().putString("VERSION_CODE", versionName + "." + versionCode).commit();
			
		} catch (Exception e) {
			Log.e(this.getClass().getName(), e.getMessage());
			Mint.logException(e);
		}
		
		
		// crear backup de la BBDD
		if ( BuildConfig.DEBUG == false ) {
			((PreventaSQLiteManager)ContextManager.get("sqlite_local")).backupDb();
		}
		
		this.setContentView(R.layout.login_activity);
		// Because readAgain is true, defaults from R.xml.settings are applied on every create, but
		// only to keys that have no value yet. Values the user has set are kept.
		PreferenceManager.setDefaultValues(this, R.xml.settings, true);
		
		this.listCompanies = (ListView) this.findViewById(R.id.list_companies);

	    final TextView user = (TextView) this.findViewById(R.id.user);
	    final TextView password = (TextView) this.findViewById(R.id.password);
	    final TextView expire = (TextView) this.findViewById(R.id.expire);
	    final Button validate = (Button) this.findViewById(R.id.validate);
	    final Button butShowValidate = (Button) this.findViewById(R.id.show_validate);
	    final LinearLayout linLayValidatePanel = (LinearLayout) this.findViewById(R.id.validate_panel);
	    
	    // The credentials panel stays hidden until butShowValidate is pressed, which also hides
	    // that button.
	    linLayValidatePanel.setVisibility(View.GONE);
        user.setText(prefs.getString("user", ""));
        password.setText(prefs.getString("password", ""));
        
        long expires = prefs.getLong("expires", -1);
        // -1 is the default when "expires" was never written, meaning the user has never
        // validated. Only the label turns red, and the company list is left as onStart fills it.
        if ( expires == -1) {
        	expire.setTextColor(Color.RED);
        } else if ( expires > new Date().getTime() ) {
        	// A failed pre-login check only shows an informational dialog whose accept button does
        	// nothing more than close it. The date display and the rest of setup still run.
        	if (Data.PreLoginValidation.validate(this) == false ) {
        		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CocoThemeWaitDialog);
        		builder.setMessage(R.string.obsolete_db)
        	           .setPositiveButton(R.string.accept,
        	                      new DialogInterface.OnClickListener() {
        	                   @Override
        	                   public void onClick(DialogInterface dialog, int id) {

        	                   }
        	               });
        		Dialog dialog = builder.create();
        		dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT);
        		dialog.getWindow().setGravity(Gravity.CENTER);

        		dialog.show();
        	}
        	
        	Date expireDate = new Date(expires);
        	SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        	String dateFormated = formatter.format(expireDate);
        	expire.setText(this.getResources().getString(R.string.expire)+"  "+ dateFormated);
        	// While the validation is still valid, the same button is relabelled so it offers to
        	// extend the validation.
        	butShowValidate.setText(this.getResources().getString(R.string.extends_validate));
        	linLayValidatePanel.setVisibility(View.GONE);
        	// The reset prompt appears on each create while RESET_DB is true. Resetting keeps the
        	// flag set, so the question comes back next time. Only the negative button clears it.
        	if ( BuildConfig.DEBUG == false && prefs.getBoolean("RESET_DB", false)) {
        		
        		AlertDialog.Builder builder = new AlertDialogButtons(this, R.style.CocoThemeWaitDialog);
        		builder.setMessage(R.string.reset_db_question)
        	           .setPositiveButton(R.string.pref_title_reset_db, new DialogInterface.OnClickListener() {
        	        	   public void onClick(DialogInterface dialog, int id) {
    	        			   ((PreventaSQLiteManager)ContextManager.get("sqlite_local")).resetDb();
    	        			   Toast.makeText(LoginActivity.this, R.string.reset_db_ok, Toast.LENGTH_LONG).show();
    	        		   }}).setNegativeButton(R.string.disable_reset, new DialogInterface.OnClickListener() {
        	               public void onClick(DialogInterface dialog, int id) {
        	            	   PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit().putBoolean("RESET_DB", false).commit();
        	            	   Toast.makeText(LoginActivity.this, R.string.disable_reset_ok, Toast.LENGTH_LONG).show();
        	               }});
        		Dialog dialog = builder.create();
        		dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT);
        		dialog.getWindow().setGravity(Gravity.CENTER);

        		dialog.show();
        		
        	}
        } else {
    		// Expired branch: the stored time is in the past.
    		expire.setText(this.getResources().getString(R.string.expired));
    		expire.setTextColor(Color.RED);
    		if ( this.listCompanies != null ) {
            	// vaciar la lista de compañías
    			ArrayList<String> list = new ArrayList<String>();
    			// The adapter is replaced with an empty list so that no company can be picked
    			// until the user validates again.
    			this.listCompanies.setAdapter(new ArrayAdapter<String>(this, R.layout.row_company_item, list));
            } 
    		
    		// Clears the loaded data so nothing from the expired session stays in use.
    		Data.Start.reset(new WeakReference<Context>(this));
        }
        
	    butShowValidate.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	    			linLayValidatePanel.setVisibility(View.VISIBLE);
	    			butShowValidate.setVisibility(View.GONE);
	        }
	    });

	    
	    validate.setOnClickListener(new View.OnClickListener() {

	        public void onClick(View view) {
	        	try {
		            String usernameValue = user.getText().toString();
		            String passwordValue = password.getText().toString();
	
		            // Both fields are required. When both are empty, the user message is shown,
		            // because the username is checked first.
		            if ( usernameValue != null && usernameValue.length() > 0 
		            		&& passwordValue != null && passwordValue.length() > 0 ) {
		                // The credentials travel to ExecuteLoginTask as the "User" and "Password"
		                // extras of this intent.
		                Intent intent = new Intent(LoginActivity.this, BasicActivity.class);
		                intent.putExtra("User", usernameValue);
		                intent.putExtra("Password", passwordValue);
		
		                new ExecuteLoginTask(LoginActivity.this) {
		
		                    @Override
		                    protected void onPreExecute() {
		                        // The wait dialog cannot be cancelled, so the user cannot act
		                        // again until the task finishes.
		                        this.dialog = new ProgressDialog(this.context, R.style.CocoThemeWaitDialog);
		                        this.dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT);
		                        this.dialog.getWindow().setGravity(Gravity.CENTER);
		                        this.dialog.setIndeterminate(true);
		                        this.dialog.setIndeterminateDrawable(this.context.getResources().getDrawable(R.drawable.wait));
		                        this.dialog.setMessage(this.context.getResources().getString(R.string.performing_query));
		                        this.dialog.setCancelable(false);
		                        this.dialog.show();
		                    }
		
		                    @Override
		                    protected void onPostExecute(Integer result) {
		                        super.onPostExecute(result);
		                        // The task result has three meanings. null means the server could
		                        // not be reached, a positive value means authorized, and zero or
		                        // less means rejected credentials.
		                        if ( result == null ) {
		                    		Toast.makeText(view.getContext(), "Error connecting to server", Toast.LENGTH_LONG).show();
		                        } else if ( result > 0 ) {
		                        	
		                        	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
		                    		// The new expiry is one week from now. For example, validating
		                    		// at 10:00 gives an expiry at 10:00 seven days later, shown as
		                    		// dd-MM-yyyy HH:mm.
		                    		long expires = (new Date()).getTime() + DateUtils.WEEK_IN_MILLIS;
		                			// When the name differs from the stored "user", the local
		                			// database and the loaded data are reset. The stored value
		                			// defaults to "", so a first successful login with any name
		                			// always resets.
		                			if ( usernameValue.equals(prefs.getString("user", "") ) == false) {
		                        		((PreventaSQLiteManager)ContextManager.get("sqlite_local")).resetDb();
		                				Data.Start.reset(new WeakReference<Context>(LoginActivity.this));
		                        		Toast.makeText(LoginActivity.this, R.string.reset_db_ok, Toast.LENGTH_LONG).show();
		                        	}
		                			// Each value is committed on its own. onCreate and onStart
		                			// read "expires" on the next launch to choose the screen
		                			// state.
		                			prefs.edit().putString("user", usernameValue).commit();
		                			prefs.edit().putString("password", passwordValue).commit();
		                			prefs.edit().putLong("expires", expires).commit();
		                        	
		                			Date expireDate = new Date(expires);
		                        	SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		                        	String dateFormated = formatter.format(expireDate);
		                        	String textExpire = LoginActivity.this.getResources().getString(R.string.expire)+"  "+ dateFormated;
	                        		expire.setText(textExpire);
	                        		expire.setTextColor(Color.parseColor("#98C14A"));
		                        	
	                    			Toast.makeText(view.getContext(), textExpire , Toast.LENGTH_LONG).show();
	                    			linLayValidatePanel.setVisibility(View.GONE);
	                    			// Hides the soft keyboard, using the expiry label's window
	                    			// token, once the panel has closed.
	                    			InputMethodManager inputManager = (InputMethodManager)
                    	                    this.context.getSystemService(Context.INPUT_METHOD_SERVICE); 

	                    			inputManager.hideSoftInputFromWindow(expire.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		                        	
		                        	// lanzar sincrodown
		                        	new SyncDownSettings(LoginActivity.this).execute();
		                        	
		                        } else {
		                        	Toast.makeText(view.getContext(), R.string.unauthorized_user, Toast.LENGTH_LONG).show();

		                        }
		                    }
		                }.execute(intent);
	
	
		            } else if (usernameValue == null || usernameValue.length() == 0) {
		            	Toast.makeText(view.getContext(), R.string.user_empty, Toast.LENGTH_SHORT).show();
		            	
		            } else {
		            	Toast.makeText(view.getContext(), R.string.password_empty, Toast.LENGTH_SHORT).show();
		            	
		            }
	        	} catch (Exception ex ) {
	        		// Any exception in the handler is reported to Mint, and its message is shown
	        		// instead of crashing the screen.
	        		Mint.logException(ex);
            		Toast.makeText(view.getContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
	        	}
	        }
	    });
	    
	    this.listCompanies.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	  @Override
	    	  public void onItemClick(AdapterView<?> parent, final View view,
	    	    int position, long id) {
	    		  
	    		  
	    		  Data.Companies.getCurrentCompany(new WeakReference<Context>(view.getContext()));
	    		  // The row text is the company description put there by setCompanies.
	    		  String newCompany = (String) ((TextView)view).getText();

	    		  // The data is reset before switching, so a failed load does not leave the
	    		  // previous company's data in use.
	    		  Data.Start.reset(new WeakReference<Context>(LoginActivity.this));

	    		  try {
				    	// The company is set first, because Data.Start.load runs for the current
				    	// company. If either call throws, the error is logged and a preload error
				    	// is shown.
				    	Data.Companies.setCurrentCompany(newCompany, new WeakReference<Context>(LoginActivity.this));
				    	Data.Start.load(new WeakReference<Context>(LoginActivity.this));
				    	
	    		  } catch (Exception e) {
	    			  Mint.logException(e);
					  Log.e("LoginActivity", e.getMessage());
					  Toast.makeText(LoginActivity.this, R.string.data_preloaded_error, Toast.LENGTH_LONG).show();
	    		  }
	    		
	    	  }
	    	});
		
		
	}

    /**
     * Returns the <code>Intent</code> that opens the main menu.
     * @return Intent for the main menu.
     */
    public Intent getMenuIntent() {
        Intent intent = new Intent(this, MainMenuActivity.class);
        return intent;
    }
	
	/**
	 * Called from onStart only when the validation is absent or not yet expired. The expired
	 * branch of onCreate installs an empty adapter instead.
	 */
	public void setCompanies() {
        if (this.listCompanies != null) {
	    	// rellenar la lista de compañías
	        this.listCompanies.setAdapter(new ArrayAdapter<String>(this, R.layout.row_company_item, Data.Companies.getCompanyDescriptions()));
        } 
	}
	
    /**
     * Android lifecycle method to perform activity clean up when the activity is no longer needed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
	
	@Override
	public void onBackPressed() {
		// Second press: resets the loaded data, then ends the process with System.exit after
		// moving the task to the back.
		if (acceptedExit) {
			acceptedExit = false;
			this.moveTaskToBack(true);
			Data.Start.reset(new WeakReference<Context>(this));
			System.runFinalization();
			System.exit(1);
		} else {
			// First press only arms the flag and tells the user to press back again.
			this.acceptedExit = true;
			Toast.makeText(this, R.string.press_back_to_exit, Toast.LENGTH_SHORT).show();
		}
	}

}
