/*
 * Builds a three-tab dialog for one article, showing its prices, its consumption history for the
 * selected customer and its stock per warehouse, with inputs read from the fragment arguments
 * (idej, articulo, codarticulo, codex, value). Opening the consumption or stock tab first checks
 * the local SQLite table for rows of the current company. If there are none, the user is asked to
 * download them with SyncDownEntity, and the local query runs after the download finishes. The
 * price list is filled when the dialog is shown. Cursor-backed lists own their cursors, which are
 * closed on every reload and when the view is destroyed.
 */
package com.brivivik.cocosales.components;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.DialogFragment;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.adapters.PriceArticleEntityResultViewAdapter;
import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.sqlite.PreventaSQLiteManager;
import com.brivivik.cocosales.sync.SyncDownEntity;
import com.valrotia.mobile.context.ContextManager;
import com.valrotia.mobile.db.entity.EntityResult;
import com.valrotia.mobile.db.entity.LocalEntity;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements DialogInterface.OnClickListener so the dialog's OK button is routed to onClick, which
 * forwards to the registered listener.
 */
public class ContextualFragmentDialog extends DialogFragment 
implements DialogInterface.OnClickListener{

	/**
	 * Read from the "codex" argument in onCreateDialog; getPrices uses it as the EArticulos key
	 * and then as codarticulo for special prices.
	 */
	protected String codex;
	
	/**
	 * Optional callback used by onClick; while it is null, button presses do nothing beyond
	 * closing the dialog.
	 */
	protected ConfirmationDialogFragmentListener listener;

	protected int width=336;

	/**
	 * Panel principal para las pestañas
	 */
	protected View panelContextualTabs;
	
	protected Button butRefresh;

	protected Button butRefreshStock;
	
	public static ContextualFragmentDialog newInstance(){
		return new ContextualFragmentDialog();
	}

	/**
	 * Created on the first consumption row click and then reused, with new arguments, for every
	 * later click.
	 */
	protected LinesFromCompsumptionDialog fragmentDialogLinesFromConsumption;
	
	/**
	 * Needs panelContextualTabs to be inflated first, which onCreateDialog does just before
	 * calling this. The three tab ids must match the strings checked in the change listener.
	 */
	public void configureTabs(){
		TabHost tabHost=(TabHost)panelContextualTabs.findViewById(android.R.id.tabhost);
		tabHost.setup();
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				// The customer is read from Data.Customer when the tab is opened, not when the
				// dialog was created.
				if ("tab_comp_summary".equals(tabId)){
					Bundle arg=getArguments();
					final String idej=arg.getString("idej");
					final String articulo=arg.getString("articulo");
					final String codarticulo=arg.getString("codarticulo");
					final String codcliente=Data.Customer.getCustomerSelected().toString();
					
					// If the download is declined nothing is queried, so the list keeps its
					// previous rows or its empty view.
					if (needQueryServerConsumption()){
						AlertDialog.Builder builder=new AlertDialogButtons(getActivity(), R.style.CocoThemeWaitDialog);
						builder
						.setMessage(R.string.download_consumption_question)
						.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								queryServerConsumption(idej, codarticulo, articulo, codcliente);
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						
						Dialog dialog=builder.create();
						// The window is sized before show so the question dialog wraps its text
						// and stays centred.
						dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						dialog.getWindow().setGravity(Gravity.CENTER);
						dialog.show();
					}else{
						queryConsumptionSummary(idej, codarticulo, articulo, codcliente);
					}
				}else if ("tab_comp_stock".equals(tabId)){
					Bundle arg=getArguments();
					final String idej=arg.getString("idej");
					final String codarticulo=arg.getString("codarticulo");
					
					if (needQueryServerStock()){
						AlertDialog.Builder builder=new AlertDialogButtons(getActivity(), R.style.CocoThemeWaitDialog);
						builder
						.setMessage(R.string.download_stock_question)
						.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								queryServerStock(idej, codarticulo);
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						
						Dialog dialog=builder.create();
						dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						dialog.getWindow().setGravity(Gravity.CENTER);
						dialog.show();
					}else{
						// Stock already downloaded: show the local data
						queryStockSummary(idej, codarticulo);
					}
				}
			}
		});
		
		TabHost.TabSpec spec=tabHost.newTabSpec("tab_comp_prices");
		spec.setContent(R.id.tab_comp_prices);
		TextView view=new TextView(getActivity());
		view.setBackgroundResource(R.drawable.text_borderbottom);
		view.setText("Precios".toUpperCase());
		view.setTextColor(Color.GRAY);
		// Sizes scale with density: at density 2.0 the indicator is 140 px tall, padding is 10 px
		// per side and text size is 12 (setTextSize with one float uses scaled pixels).
		view.setHeight((int)(70*getResources().getDisplayMetrics().density));
		view.setMinHeight((int)(70*getResources().getDisplayMetrics().density));

		view.setTextSize(6*getResources().getDisplayMetrics().density);
		view.setGravity(Gravity.TOP);
		view.setPadding((int)(5*getResources().getDisplayMetrics().density), (int)(5*getResources().getDisplayMetrics().density), (int)(5*getResources().getDisplayMetrics().density), (int)(5*getResources().getDisplayMetrics().density));
		spec.setIndicator(view);
		tabHost.addTab(spec);
		
		spec=tabHost.newTabSpec("tab_comp_summary");
		spec.setContent(R.id.tab_comp_summary);
		
		view=new TextView(getActivity());
		view.setBackgroundResource(R.drawable.text_borderbottom);
		view.setText("Consumo".toUpperCase());
		view.setTextColor(Color.GRAY);
		view.setHeight((int)(70*getResources().getDisplayMetrics().density));
		view.setMinHeight((int)(70*getResources().getDisplayMetrics().density));
		view.setTextSize(6*getResources().getDisplayMetrics().density);
		view.setGravity(Gravity.TOP);
		view.setPadding((int)(5*getResources().getDisplayMetrics().density), (int)(5*getResources().getDisplayMetrics().density), (int)(5*getResources().getDisplayMetrics().density), (int)(5*getResources().getDisplayMetrics().density));
		
		spec.setIndicator(view);
		tabHost.addTab(spec);
		
		spec=tabHost.newTabSpec("tab_comp_stock");
		spec.setContent(R.id.tab_comp_stock);
		
		view=new TextView(getActivity());
		view.setBackgroundResource(R.drawable.text_borderbottom);
		view.setText("Stock".toUpperCase());
		view.setTextColor(Color.GRAY);
		view.setHeight((int)(70*getResources().getDisplayMetrics().density));
		view.setMinHeight((int)(70*getResources().getDisplayMetrics().density));
		view.setTextSize(6*getResources().getDisplayMetrics().density);
		view.setGravity(Gravity.TOP);
		view.setPadding((int)(5*getResources().getDisplayMetrics().density), (int)(5*getResources().getDisplayMetrics().density), (int)(5*getResources().getDisplayMetrics().density), (int)(5*getResources().getDisplayMetrics().density));
		
		spec.setIndicator(view);
		tabHost.addTab(spec);
		// Selects the prices tab; the change listener ignores tab_comp_prices, so no query runs
		// until another tab is chosen.
		tabHost.setCurrentTab(0);
	}
	/**
	 * Returns false only when the query succeeds (code 0) and finds at least one consumo row whose
	 * idej equals the current company as a Double string, e.g. 12.0 gives "12.0". Any error or
	 * empty result means a download is offered.
	 */
	public boolean needQueryServerConsumption(){
		SQLiteDatabase db=((PreventaSQLiteManager)ContextManager.get("sqlite_local")).getApplicationDatabase();
		
		EntityResult resultConsumption=PreventaSQLiteManager.cursorToEntityResult(db.rawQuery("select idej from consumo where idej= ?", new String[]{((Double)Data.Companies.getCurrentCompany(new WeakReference<Activity>(getActivity()))).toString()}));
		if (resultConsumption.getCode()==0&&resultConsumption.calculateRecordNumber()>0){
			return false;
		}else{
			return true;
		}
	}
	/**
	 * Same rule as needQueryServerConsumption, applied to the stock table.
	 */
	public boolean needQueryServerStock(){
		SQLiteDatabase db=((PreventaSQLiteManager)ContextManager.get("sqlite_local")).getApplicationDatabase();
		EntityResult resultStock=PreventaSQLiteManager.cursorToEntityResult(db.rawQuery("select idej from stock where idej= ?", new String[]{((Double)Data.Companies.getCurrentCompany(new WeakReference<Activity>(getActivity()))).toString()}));
		if (resultStock.getCode()==0&&resultStock.calculateRecordNumber()>0){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Runs asynchronously. onPostExecute reloads the local list only when the sync returned a
	 * result and listSummary exists, so a failed sync leaves the list as it was.
	 */
	public void queryServerConsumption(final String idej,final String codarticulo,final String articulo,final String codcliente){
		new SyncDownEntity(getActivity(), "EConsumo"){
			@Override
			protected void onPostExecute(com.valrotia.mobile.db.entity.EntityResult result) {
				super.onPostExecute(result);
				if (result!=null&&listSummary!=null){
					queryConsumptionSummary(idej,codarticulo,articulo,codcliente);
				}
			}
		}.execute();
	}
	/**
	 * Stock counterpart of queryServerConsumption: it syncs EStock and then reloads listStock.
	 */
	public void queryServerStock(final String idej, final String codarticulo){
		new SyncDownEntity(getActivity(), "EStock"){
			@Override
			protected void onPostExecute(com.valrotia.mobile.db.entity.EntityResult result) {
				super.onPostExecute(result);
				if (result!=null&&listStock!=null){
					queryStockSummary(idej, codarticulo);
				}
			}
		}.execute();
	}
	
	/**
	 * Assigned in onCreateDialog after configureTabs. The tab listener reads them only when the
	 * user switches tabs, by which time they are set.
	 */
	protected ListView listSummary;
	protected ListView listStock;
	
	protected ListView listPrices;
	
	/**
	 * Result view in the prices tab; it starts with the "value" argument and is also handed to the
	 * price adapter.
	 */
	protected TextView textResult;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		float density=getResources().getDisplayMetrics().density;
		// Inflated with a null parent because the view is given to AlertDialog.Builder.setView
		// below.
		panelContextualTabs=getActivity().getLayoutInflater().inflate(R.layout.comp_contextual_fragment, null);
		
		configureTabs();
		panelPrice=panelContextualTabs.findViewById(R.id.tab_comp_prices);
        listSummary=(ListView)panelContextualTabs.findViewById(R.id.list_summary);
        listSummary.setOnItemClickListener(new AdapterView.OnItemClickListener() {
   		 
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
     
                    // The clicked row's iddoc text, filled by queryConsumptionSummary, is passed
                    // to the lines dialog as both codex and iddoc.
                    TextView iddoc = (TextView) view.findViewById(R.id.iddoc);
     
                    String value = iddoc.getText().toString();
                    
                    if (fragmentDialogLinesFromConsumption==null){
                    	fragmentDialogLinesFromConsumption=LinesFromCompsumptionDialog.newInstance();
                    	fragmentDialogLinesFromConsumption.setRetainInstance(true);
                    }

                    Bundle arg=new Bundle();
                    arg.putString("codex", value);
                    arg.putString("iddoc", value);
                    
                    fragmentDialogLinesFromConsumption.setArguments(arg);
                    
                    fragmentDialogLinesFromConsumption.show(getActivity().getSupportFragmentManager(), "linesfromconsumption");
            }
        });
        
        butRefresh=(Button)panelContextualTabs.findViewById(R.id.butRefresh);
        // Listeners are attached only if the refresh buttons exist in the layout. Refreshing
        // always downloads again, without the needQueryServer check.
        if (butRefresh!=null){
            butRefresh.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Bundle arg=getArguments();
					final String idej=arg.getString("idej");
					final String articulo=arg.getString("articulo");
					final String codarticulo=arg.getString("codarticulo");
					String codcliente=Data.Customer.getCustomerSelected().toString();
					queryServerConsumption(idej, codarticulo, articulo, codcliente);
				}
			});
        }
        butRefreshStock=(Button)panelContextualTabs.findViewById(R.id.butRefreshStock);
        if (butRefreshStock!=null){
            butRefreshStock.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Bundle arg=getArguments();
					final String idej=arg.getString("idej");
					final String codarticulo=arg.getString("codarticulo");
					queryServerStock(idej, codarticulo);
				}
			});
        }
        
        // listSummary shows this whenever its adapter is absent or empty, including before the
        // consumption tab is first opened.
        TextView empty=new TextView(getActivity());
        empty.setText(R.string.no_consumption);
        empty.setTextSize(16);
        listSummary.setEmptyView(empty);
		
		listPrices=(ListView)panelContextualTabs.findViewById(R.id.prices_list);
		
        listStock=(ListView)panelContextualTabs.findViewById(R.id.list_stock);
        
		textResult=(TextView)panelPrice.findViewById(R.id.result);
		
		// Bundle.getDouble returns 0.0 when "value" is missing, so the view then shows "0.0".
		textResult.setText(Double.toString(getArguments().getDouble("value")));
		
		codex=getArguments().getString("codex");
		
		// Only the positive button is registered, with this fragment as its click handler.
		Dialog dialog=new AlertDialog.Builder(getActivity())
		.setIcon(android.R.drawable.btn_star)
		.setView(panelContextualTabs)
		.setTitle(R.string.title_consumption_summary)
		.setPositiveButton(android.R.string.ok, this)
		
		
		.create();
		
		// At show time the title is replaced with the article name and the price list is built.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialogCont) {
				Bundle arg=getArguments();
				final String idej=arg.getString("idej");
				final String articulo=arg.getString("articulo");
				final String codarticulo=arg.getString("codarticulo");
				
				((Dialog)dialogCont).setTitle(articulo);
				
				configurePriceList();
			}
		});
		
		return dialog;
	}
	
	public void queryConsumptionSummary(String idej, String codarticulo,
			String articulo, String codcliente){
		SQLiteDatabase db=((PreventaSQLiteManager)ContextManager.get("sqlite_local")).getApplicationDatabase();
		// CursorAdapter requires an _id column, so codarticulo is aliased to it; every row shares
		// that value because it is also a filter.
		Cursor c=db.rawQuery("select codarticulo as _id,fecha,iddoc,uds,precio,historico from vconsumo where idej = ? and codarticulo = ? and codcliente = ?", new String[]{idej,codarticulo,codcliente});
		// The previous cursor is closed before a new adapter replaces it; otherwise each tab
		// switch or refresh would leave one open.
		closeListCursor(listSummary);
		String[] from = { "fecha", "iddoc", "uds", "precio", "historico" };
	    int[] to = { R.id.date, R.id.iddoc, R.id.uds, R.id.price, R.id.historical };
		// Flags 0 means the adapter neither requeries automatically nor registers a content
		// observer, so new data needs a new query.
		SimpleCursorAdapter mAdapter=new SimpleCursorAdapter(getActivity(), R.layout.comp_contextual_fragment_item, c, from, to,0);
		listSummary.setAdapter(mAdapter);
		if (c!=null){
        	mAdapter.swapCursor(c);
		}
	}

	public void queryStockSummary(String idej, String codarticulo) {
		SQLiteDatabase db=((PreventaSQLiteManager)ContextManager.get("sqlite_local")).getApplicationDatabase();
		// idej is aliased to _id here, again only to satisfy CursorAdapter.
		Cursor c=db.rawQuery("select idej as _id,idej,codalmacen,codarticulo,stockreal,stockvirtual from stock where idej = ? and codarticulo = ?", new String[]{idej,codarticulo});
		closeListCursor(listStock);
		String[] from = { "codalmacen", "stockreal", "stockvirtual" };
	    int[] to = { R.id.store, R.id.realstock, R.id.virtualstock };
		SimpleCursorAdapter mAdapter=new SimpleCursorAdapter(getActivity(), R.layout.comp_contextual_fragment_stock_item, c, from, to,0);
		listStock.setAdapter(mAdapter);
		if (c!=null){
        	mAdapter.swapCursor(c);
		}
	}

	/**
	 * Handles only lists whose adapter is a SimpleCursorAdapter, so listPrices is never touched.
	 * Does nothing when the list or its adapter is null.
	 */
	private void closeListCursor(ListView list){
		if (list!=null&&list.getAdapter() instanceof SimpleCursorAdapter){
			Cursor old=((SimpleCursorAdapter)list.getAdapter()).getCursor();
			if (old!=null){
				old.close();
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Releases the cursors still held by both lists before the view hierarchy is discarded.
		closeListCursor(listSummary);
		closeListCursor(listStock);
		super.onDestroyView();
	}

	public void setConfirmationDialogFragmentListener(ConfirmationDialogFragmentListener listener){
		this.listener=listener;
	}
	public interface ConfirmationDialogFragmentListener{
		public void onPositiveClick();
		public void onNegativeClick();
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any button other than positive is reported as negative. With only OK registered, presses
		// go to onPositiveClick.
		if (listener!=null){
			if (which==Dialog.BUTTON_POSITIVE){
				listener.onPositiveClick();
			}else{
				listener.onNegativeClick();
			}
		}
	}

	private View panelPrice;
	
	/**
	 * Called from the show listener; each show builds a new adapter from getPrices.
	 */
	public void configurePriceList() {
		EntityResult data=getPrices();
		PriceArticleEntityResultViewAdapter adapter=new PriceArticleEntityResultViewAdapter(getActivity(),R.layout.comp_prices_item,data,textResult);
		listPrices.setAdapter(adapter);
		((BaseAdapter)listPrices.getAdapter()).notifyDataSetChanged();
	}
	/**
	 * Builds the tariff list in two steps that share one key table. First EArticulos is queried by
	 * codex for pvp, codtarifa and descripciontarifa; an exception is printed and leaves the
	 * result null. Then EPreciosEspeciales is queried by article and customer, and if it returns
	 * rows, the first row's pvp is appended as tariff "E" with the special_price label. For
	 * example, three regular tariffs plus a special price give four records, the special one at
	 * index 3.
	 */
	public EntityResult getPrices(){
		
		Data.Companies.getCurrentCompany(new WeakReference<Activity>(getActivity()));
		String codcliente=(String)Data.Customer.getCustomerSelected();
		
		Vector fields=new Vector<String>(Arrays.asList(new String[]{"pvp","codtarifa","descripciontarifa"}));
		
		Hashtable<Object,Object> key=new Hashtable<Object,Object>();
		
		key.put("codex", codex);
		
		EntityResult arrayPrices=null;
		try {
			LocalEntity entityArticulosPrice=(LocalEntity)ContextManager.get("EArticulos");
			arrayPrices=entityArticulosPrice.query(key, fields, ContextManager.getSessionId());
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		
		EntityResult er=new EntityResult();
		try{
			// remove returns the codex value, so this moves it under the codarticulo key in one
			// step.
			key.put("codarticulo", key.remove("codex"));
			key.put("codcliente", codcliente);
			
			fields=new Vector<String>(Arrays.asList(new String[]{"pvp"}));
			LocalEntity entity=(LocalEntity)ContextManager.get("EPreciosEspeciales");
			er=entity.query(key, fields, ContextManager.getSessionId());
			if (er.calculateRecordNumber()>0){
				Hashtable<Object,Object> price=er.getRecordValues(0);
				Hashtable<Object,Object> rec=new Hashtable<Object,Object>();
				rec.put("descripciontarifa", getActivity().getResources().getString(R.string.special_price));
				rec.put("codtarifa", "E");
				rec.put("pvp", price.get("pvp"));
				
				// Appended at the current record count, so the special price always comes last.
				arrayPrices.addRecord(rec,arrayPrices.calculateRecordNumber());
			}
		}catch(Exception ex){
			// A failure here only drops the special price; the regular tariffs are still returned.
			ex.printStackTrace();
		}
		return arrayPrices;
	}

}
