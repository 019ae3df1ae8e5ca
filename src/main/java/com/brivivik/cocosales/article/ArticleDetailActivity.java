/*
 * Hosts the article detail layout with an Up button and handles scan-related input. A key code
 * equal to KEY_CODE_INIT_SCAN preloads articles. A result for request code 5 resolves a barcode to
 * an article and reads the matching varticulos row for the current company and the selected
 * customer's tariff. That row is filled with codex, uds, coduv and codtarifa, then passed to
 * addToOrder. Back, whether from the key or the Up button, passes through saveOrderInMemory before
 * the activity finishes.
 */
package com.brivivik.cocosales.article;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.components.activity.CocoFragmentActivity;
import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.sqlite.PreventaSQLiteManager;
import com.brivivik.cocosales.util.Utils;
import com.valrotia.mobile.context.ContextManager;
import com.valrotia.mobile.db.entity.EntityResult;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

public class ArticleDetailActivity extends CocoFragmentActivity {
	public static final int KEY_CODE_INIT_SCAN = 0;
	
	protected ListView orderListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_article_detail);
		// Show the Up button in the action bar.
		ActionBar actionBar=getSupportActionBar();
		if (actionBar!=null){
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
	}
/**
 * Starts ArticleListActivity, then calls addToOrder with an empty, non-observable EntityResult.
 */
public void stopScan(){
	
	Intent child = new Intent(this, ArticleListActivity.class);
	
	startActivity(child);
	this.addToOrder(new EntityResult(), false);
	
}
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up button goes through onBackPressed so it saves the order the same way the back key
		// does.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}




	@Override
	public void setEntityResult(EntityResult entity) {
		super.setEntityResult(entity);
	}


	@Override
	public String getEntityName() {
		// Names the entity this activity works on.
		return "EArticulos";
	}


	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {


		System.out.println("key:"+keyCode);
		switch (keyCode) {



			// Key code 0 triggers an article preload. A failure is printed and the key is still
			// reported as handled.
			case KEY_CODE_INIT_SCAN: {

				try{
				
				Utils.preloadArticles(this,true);
				}catch(Exception e){
					e.printStackTrace();
				}
				break;

			}
			default: {
				return super.onKeyDown(keyCode, event);
			}
		}
		// Only the preload key reaches here; every other key has already returned the superclass
		// result.
		return true;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 5 ){
			 String result="TODO";
			 
			 Hashtable<Object,Object> article=null;
			 
			 if (result!=null) { 
					article=Data.Barcodes.getArticleFromBarcode(result);
				}
			 
			 if (article!=null) { 
		    	    Number comp=Data.Companies.getCurrentCompany(new WeakReference<Context>(this));
		    	    
		  			String codex =  (String)article.get("codex");
		  			
		  			String coduv = (String)article.get("coduv");
		  			String articulo = (String)article.get("articulo");
		  			
		  			String codTarifa = (String)Data.Customer.getCustomerDataSelected().get("codtarifa");
		  			
		  			Hashtable<Object,Object> articleRecord = null;
					// Looks up the article by company, codex and the customer's tariff code.
					EntityResult ers = ((PreventaSQLiteManager)ContextManager.get("sqlite_local")).execRawQuery("select * from varticulos where idej=? and codex=? and codtarifa=?", new String[] {comp.toString(), codex, codTarifa});
		  			// Only a single unambiguous match is used. Zero or several rows leave
		  			// articleRecord null.
		  			if (ers != null && ers.calculateRecordNumber() == 1){
		  				articleRecord = ers.getRecordValues(0);
		  			}
		  			
		  			if (articleRecord == null) {
		  				Toast.makeText(this, "Articulo: "+codex+" no disponible", Toast.LENGTH_SHORT).show();
		  			}else{
		  			 	String tipo_pvp=PreferenceManager.getDefaultSharedPreferences(this).getString("TIPO_PRECIO", "L");
						// One unit, stored under uds as "1.0"; the loop below therefore adds the
						// record to the order once.
						Double bul=1d;
			  			Object obCodex = articleRecord.get("codex");
					    // Rows without a codex fall back to their codarticulo value.
					    articleRecord.put("codex",obCodex==null?articleRecord.get("codarticulo"):obCodex);
			  			articleRecord.put("uds", bul.toString());     
			  			articleRecord.put("coduv", coduv);

			  			if (!"L".equals(tipo_pvp))
			  				comp=Data.Companies.getCurrentCompany(new WeakReference<Context>(this));
			  			articleRecord.put("codtarifa", codTarifa);
			  			
			  			EntityResult articleResult = new EntityResult();
			  			articleResult.addRecord(articleRecord, 0);
			  			for (int i = 0; i < bul; i++){
			  				this.addToOrder(articleResult, true);
			  			}
			  			
			  			Toast.makeText(this, "Código: "+result+" \n Artículo: "+articulo, Toast.LENGTH_SHORT).show();
		  			}
		  			
		  			
				
			 }else{
				 Toast.makeText(this, "Código: "+ result + " no encontrado..." , Toast.LENGTH_SHORT).show();
			 }
			 
			
		}
	}




	@Override
	public void onBackPressed() {
		// The order is saved before the superclass finishes the activity.
		saveOrderInMemory();
		super.onBackPressed();
	}


	public void addToOrder(EntityResult order, boolean isObservable) {
	}

	public void initScan(){
		
	}
protected void saveOrderInMemory(){
	
}
	
}
