/*
 * Shows a keypad dialog for entering one or two quantities of an article, each with a selling
 * unit, plus an optional lot and expiry date. onCreateView inflates the layout from
 * getResourceLayout and sizes the window when it shows. onViewCreated then binds the views, loads
 * the article's selling units and conversion factors, fills the fields from the argument bundle
 * and loads the article's lots into a LoteAdapter. onClick edits local copies of both result texts
 * and writes them back at the end. Accept or cancel dismisses the dialog and notifies the
 * listener, which is cast to CalculatorConfirmationDialogFragmentListener.
 */
package com.brivivik.cocosales.components;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.adapters.LoteAdapter;
import com.brivivik.cocosales.adapters.OnItemClickListenerViewHolder;
import com.brivivik.cocosales.components.interfaces.BaseConfirmationDialogFragmentListener;
import com.brivivik.cocosales.components.interfaces.CalculatorConfirmationDialogFragmentListener;
import com.brivivik.cocosales.components.interfaces.IFragmentDialogComponent;
import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.model.LoteItem;
import com.brivivik.cocosales.model.SelectedItem;
import com.brivivik.cocosales.sqlite.PreventaSQLiteManager;
import com.brivivik.cocosales.sync.SyncDownSettings;
import com.brivivik.cocosales.util.Utils;
import com.valrotia.mobile.context.ContextManager;
import com.valrotia.mobile.db.entity.EntityResult;
import com.valrotia.mobile.db.entity.LocalEntity;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Serves as the click listener for every keypad, unit and action button, and as the item listener
 * of the lot list.
 */
public class CalculatorFragmentDialog extends DialogFragment implements View.OnClickListener,IFragmentDialogComponent, OnItemClickListenerViewHolder{
	/**
	 * Article code that keys the cached selling units and filters the lots query; set it through
	 * setCodarticulo before the view is created, since both queries read it in onViewCreated.
	 */
	protected String codarticulo;
	/**
	 * Notified only from the accept and cancel branches of onClick.
	 */
	protected BaseConfirmationDialogFragmentListener listener;
	private TextView textResult;
	private TextView textResult2;
	private TextView textResultLote;
	private DateField dateResultFcad;
	private TextView textUds;
	private TextView textUds2;
	protected LinearLayout panelAdditionalUnits;
	private Button butUnits;
	private Button butBoxes;
	private Button butPlates;
	private Button butKg;
	/**
	 * Read from the PERMITIR_LOTES preference; when true and the document is not a budget ("P"),
	 * accept refuses to close without a lot.
	 */
	protected boolean permitirLotes;
	
	private Button butUnits2;
	private Button butBoxes2;
	private Button butPlates2;
	private Button butKg2;
	
	protected SharedPreferences prefs;
	
	private ArrayList<Button> additionalButUnits = new ArrayList<Button>();
	protected int width = 400;
	private RecyclerView rvLoteList;
	protected LinearLayout headerLotes;
	
	@Override
	public double getConversion() {
		// Factor of the current first unit: it starts from the bundle's "conversion" value and
		// changes when a unit button is pressed.
		return conversion;
	}
	
	public static CalculatorFragmentDialog newInstance() {
		CalculatorFragmentDialog frag = new CalculatorFragmentDialog();
		return frag;
	}

	/**
	 * sdfyyyyMMdd parses incoming and lot expiry dates and formats the one passed to the listener.
	 */
	DateFormat sdfyyyyMMdd= new SimpleDateFormat("yyyy-MM-dd");
	DateFormat sdfddMMdyyyy= new SimpleDateFormat("dd/MM/yyyy");
	protected View rootView;
	protected Button units;
	/**
	 * coduv is the first quantity's unit; udp replaces it when tipodoc is "P"; coduv2 is the
	 * second quantity's unit, and a null coduv2 means no second quantity.
	 */
	protected String udp = "U";
	protected String coduv = "U";
	protected String coduv2 = "U";
	protected String tipodoc = "";
	protected double conversion = 1d;
	/**
	 * Unit code to factor, rebuilt by registerSellingUnits and read by the fixed unit buttons.
	 */
	protected Hashtable<String,Double> conversions = new Hashtable<String,Double>();
	/**
	 * True while digits go to the first field, false after the second field is tapped.
	 */
	protected boolean focusInResult = true;
	protected boolean sellUnits = true;
	/**
	 * Set only in setValues when the bundle holds coduv2; it controls the second field's
	 * visibility and the dialog width.
	 */
	protected boolean sellUnits2 = false;
	
	@Override
	public String getValue() {
		// Returns the raw first field text, including any "+extra" part, not a parsed number.
		return (String) textResult.getText();
	}

	@Override
	public void setConfirmationDialogFragmentListener(
			BaseConfirmationDialogFragmentListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Reads the argument bundle, so arguments must be set. An empty coduv or udp becomes "U", udp
	 * defaults to coduv, and tipodoc defaults to the current order's document type, or "P" when
	 * that is null.
	 */
	public void setValues(){
		FragmentActivity fragmentActivity = getActivity();
		fragmentActivity.runOnUiThread(new Runnable() {
			public void run() {
				Bundle argBundle= getArguments();
				final double value = argBundle.getDouble("value", 0);
				final double value2 = argBundle.getDouble("value2", 0);
				final String lote = argBundle.getString("lote", "");
				final String fcad = argBundle.getString("fcad", "");
				conversion = argBundle.getDouble("conversion", 1d);
				coduv = argBundle.getString("coduv","U");
				if ("".equals(coduv)) coduv="U";
				udp = argBundle.getString("udp",coduv);
				if("".equals(udp)) udp = "U";
				tipodoc = argBundle.getString("tipodoc", Data.Order.getDocType()!=null ? Data.Order.getDocType(): "P");
				coduv2 = argBundle.getString("coduv2", null);
				
				// Each view update is posted, so it runs after the current UI-thread work has
				// finished.
				textResult.post(new Runnable() {
	                @Override
	                public void run() {
	                    textResult.setText(Double.toString(value));
	                }
	            });
				textResult2.post(new Runnable() {
	                @Override
	                public void run() {
	                    textResult2.setText(Double.toString(value2));
	                }
	            });
				textResultLote.post(new Runnable() {
	                @Override
	                public void run() {
	                    textResultLote.setText(lote);
	                }
	            });
				
				dateResultFcad.post(new Runnable() {
	                @Override
	                public void run() {
	                	// An empty string clears the field when there is no valid date
	                	Object d = "";
						if (fcad!=null && fcad.length()>0){
							try {
								// On a parse failure d stays the empty string, so the field is
								// cleared instead of left stale.
								d = sdfyyyyMMdd.parse(fcad);  
							} catch (Exception e) {
								Log.e(getClass().getName(), e.getMessage());
							}
						} 
						dateResultFcad.setValue(d);
	                }
	            });
				textUds.post(new Runnable() {
	                @Override
	                public void run() {
	                    textUds.setText(coduv);
	                }
	            });
				// With no coduv2 in the bundle, sellUnits2 stays false and onViewCreated hides the
				// second field.
				if (coduv2!=null){
					sellUnits2 = true;
					textUds2.post(new Runnable() {
		                @Override
		                public void run() {
		                    textUds2.setText(coduv2);
		                }
		            });
				}
					
			}
		});
		
		
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Loaded here because the lot visibility check below reads it.
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				registerCalcListeners();
				registerSellingUnits();
				// registerCalcListeners must come first, because both later calls use the bound
				// views. Called from the UI thread, setValues sets tipodoc and sellUnits2 at once,
				// before the visibility checks below.
				setValues();
				LoteAdapter loteAdapter = new LoteAdapter(getActivity(), CalculatorFragmentDialog.this);
				rvLoteList.setAdapter(loteAdapter);
				permitirLotes = prefs.getBoolean("PERMITIR_LOTES", SyncDownSettings.DEFAULT_PERMITIR_LOTES);
				if (!permitirLotes || "P".equals(tipodoc)){//Si no se puede vender por lotes o se esta realizando un presupuesto, ocultamos lotes
					textResultLote.setVisibility(View.GONE);
					headerLotes.setVisibility(View.GONE);
					rvLoteList.setVisibility(View.GONE);
				}
				if (!sellUnits2 || "P".equals(tipodoc)){ 
					textResult2.setVisibility(View.GONE);
					textUds2.setVisibility(View.GONE);
				}
				
				//Al cotizar se forzara la unidad de presupuesto
				if ("P".equals(tipodoc)) coduv=udp;
				Number idEj = Data.Companies.getCurrentCompany(new WeakReference<>(getActivity()));
				// Lots are filtered by the current company id and article; the resulting cursor is
				// handed to the adapter, whose item clicks arrive in onClick(ViewHolder, ...).
				Cursor cLotes= ((PreventaSQLiteManager)ContextManager.get("sqlite_local")).getApplicationDatabase().rawQuery("select id, lote, codalmacen, stockreal, fcad from lotes where idej = ? and codarticulo = ?", new String[]{String.valueOf(idEj), codarticulo});
				if (cLotes!=null){
					loteAdapter.swapCursor(cLotes);
				}
				// Called last, after the views, units, values and lots are in place.
				subscribeUI();
			}
		});
	}
	/**
	 * Empty hook here, so subclasses can override it.
	 */
	public void subscribeUI(){
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Width depends on whether the second field is shown: 341 dp with it, 281 dp without. At
		// density 2 that is 682 or 562 px. Selecting textResult makes the first digit typed
		// replace the preset value.
		getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				float d = getResources().getDisplayMetrics().density;
				WindowManager.LayoutParams attributes = getDialog().getWindow().getAttributes();
				if (sellUnits2 && !"P".equals(tipodoc)){
					attributes.width = (int)(341*d);
				}else {
					attributes.width = (int)(281*d);
				}
				getDialog().getWindow().setAttributes(attributes);
				textResult.setSelected(true);
				focusInResult = true;
			}
		});
		// The layout comes from getResourceLayout, so a subclass layout must keep the ids that
		// registerCalcListeners looks up.
		rootView = inflater.inflate(getResourceLayout(), null, false);
		return rootView;
	}

	@Override
	public void onClick(RecyclerView.ViewHolder pViewHolder, SelectedItem pItem, int pPosition) {
			if (pItem instanceof LoteItem) {
				LoteItem loteItem = (LoteItem) pItem;
				textResultLote.setText(loteItem.getLote());
				String fcad = loteItem.getFcad();
				Date d =null;
				if (fcad!=null && fcad.length()>0){
					try {
						d = (Date) sdfyyyyMMdd.parse(fcad.substring(0, 10));
					} catch (Exception e) {
						Log.e(getClass().getName(), e.getMessage());
					}
				} 
				dateResultFcad.setValue(d);
			}
	}

	
	
	/**
	 * Uses the Data.SellUnits cache first. On a miss it queries the EUnidadesVenta local entity by
	 * article and company and caches the result. If the query throws, an empty result is used and
	 * is not cached, so the next open retries.
	 */
	protected void registerSellingUnits(){
		conversions = new Hashtable<String, Double>();
		EntityResult eUnidadesVenta = Data.SellUnits.getSellUnits(codarticulo);
		if (eUnidadesVenta ==null){
			Hashtable<Object, Object> params = new Hashtable<Object, Object>();
			params.put("codarticulo", codarticulo);
			Number idEj = Data.Companies.getCurrentCompany(new WeakReference<>(getActivity()));
			params.put("idej", idEj);
			try {
				 LocalEntity localEntity= (LocalEntity) ContextManager.get("EUnidadesVenta");
				 eUnidadesVenta = localEntity.query(params, new Vector(), ContextManager.getSessionId());
				 Data.SellUnits.addSellUnit(codarticulo, eUnidadesVenta);
				
			}catch(Exception e){
				eUnidadesVenta = new EntityResult();
				e.printStackTrace();
			}
		}
		proccessSellUnits(eUnidadesVenta);
		
	}
	
	/**
	 * Hides the four fixed unit buttons, then shows one for each unit present and records every
	 * factor in conversions. For example, records U=1 and C=12 show the unit and box buttons and
	 * give conversions {U=1.0, C=12.0}. A lone "U" record sets sellUnits false and shows no
	 * button.
	 */
	public void proccessSellUnits(EntityResult eUnidadesVenta){
		
		butUnits.setVisibility(View.GONE);
		butBoxes.setVisibility(View.GONE);
		butPlates.setVisibility(View.GONE);
		butKg.setVisibility(View.GONE);
		if (eUnidadesVenta ==null|| eUnidadesVenta.calculateRecordNumber()==0) {
			sellUnits = false;
		}else{
			sellUnits = true;
			int length = eUnidadesVenta.calculateRecordNumber();
			if (length>4){
				// The additional-units panel is cleared only when there are more than four unit
				// records.
				panelAdditionalUnits.removeAllViews();
			}
			for (int i=0; i < length;i++){
				Hashtable<Object, Object> rVenta = eUnidadesVenta.getRecordValues(i);
				String uv = rVenta.get("unidadventa").toString();
				Double ev  = Double.parseDouble(rVenta.get("factor").toString());
				conversions.put(uv,ev);
				if ("U".equalsIgnoreCase(uv)){
					if (length==1) {
						sellUnits = false;
					}else{
						butUnits.setVisibility(View.VISIBLE);
					}
					
				}else if ("C".equalsIgnoreCase(uv)){
					butBoxes.setVisibility(View.VISIBLE);
				}else if ("B".equalsIgnoreCase(uv)){
					butPlates.setVisibility(View.VISIBLE);
				}else if ("KG".equalsIgnoreCase(uv)){
					butKg.setVisibility(View.VISIBLE);
				}else{
					
					// Any unit code other than U, C, B or KG gets a dynamic button, and the root
					// view is set to 360 dp high to make room for the panel.
					float d = getResources().getDisplayMetrics().density;
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int)(360*d));
					rootView.setLayoutParams(layoutParams);
					panelAdditionalUnits.setVisibility(View.VISIBLE);
					Button bu = createDynamicButton(uv,ev);
					panelAdditionalUnits.addView(bu);
					bu.setOnClickListener(this);
				}
			}
		}
	}
	
	/**
	 * The factor is stored as the button's tag and read back in onClick's default branch. The
	 * button is 53 dp square, with padding and margins of 5 raw pixels.
	 */
	public Button createDynamicButton(String name, Double ev){
		Button but = new Button(getActivity());	
		but.setBackgroundResource(R.drawable.borderroundedorange);
		but.setTextColor(Color.parseColor("#ffbb33"));
		but.setTag((Double)ev);
		
		int px = 5;
		but.setPadding(px, px, px, px);
		float d = getResources().getDisplayMetrics().density;
		but.setText(name);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(53*d), (int)(53*d));
		params.setMargins(5, 5, 5, 5);
		but.setLayoutParams(params);
		return but;
	}

	
	
	/**
	 * Binds every view field and routes all keypad, unit, accept and cancel clicks to onClick. No
	 * view field may be used before this runs.
	 */
	public void registerCalcListeners(){
		textResult = (TextView) rootView.findViewById(R.id.result);
		textResult.setOnClickListener(this);
		textResult2 = (TextView) rootView.findViewById(R.id.result2);
		textResult2.setOnClickListener(this);
		textResultLote = (TextView) rootView.findViewById(R.id.result_lote);
		dateResultFcad = (DateField) rootView.findViewById(R.id.date_fcad);
		textUds = (TextView) rootView.findViewById(R.id.uds);
		textUds2 = (TextView) rootView.findViewById(R.id.uds2);
		panelAdditionalUnits =(LinearLayout) rootView.findViewById(R.id.panel_additional_uds);
		
		rootView.findViewById(R.id.num_0).setOnClickListener(this);
		rootView.findViewById(R.id.num_1).setOnClickListener(this);
		rootView.findViewById(R.id.num_2).setOnClickListener(this);
		rootView.findViewById(R.id.num_3).setOnClickListener(this);
		rootView.findViewById(R.id.num_4).setOnClickListener(this);
		rootView.findViewById(R.id.num_5).setOnClickListener(this);
		rootView.findViewById(R.id.num_6).setOnClickListener(this);
		rootView.findViewById(R.id.num_7).setOnClickListener(this);
		rootView.findViewById(R.id.num_8).setOnClickListener(this);
		rootView.findViewById(R.id.num_9).setOnClickListener(this);
		rootView.findViewById(R.id.num_C).setOnClickListener(this);
		
		rootView.findViewById(R.id.num_decrease).setOnClickListener(this);
		rootView.findViewById(R.id.num_increase).setOnClickListener(this);
		rootView.findViewById(R.id.num_negative).setOnClickListener(this);
		rootView.findViewById(R.id.num_point).setOnClickListener(this);
		rootView.findViewById(R.id.num_x).setOnClickListener(this);

		rvLoteList = (RecyclerView) rootView.findViewById(R.id.rv_lote_list);
		headerLotes = (LinearLayout) rootView.findViewById(R.id.header_lotes);

		butUnits = (Button) rootView.findViewById(R.id.but_unit);
		butUnits.setOnClickListener(this);
		butBoxes = (Button) rootView.findViewById(R.id.but_box);
		butBoxes.setOnClickListener(this);
		butPlates = (Button) rootView.findViewById(R.id.but_plates);
		butPlates.setOnClickListener(this);
		butKg = (Button) rootView.findViewById(R.id.but_kg);
		butKg.setOnClickListener(this);
		
		butUnits2 = (Button) rootView.findViewById(R.id.but_unit_2);
		butUnits2.setOnClickListener(this);
		butBoxes2 = (Button) rootView.findViewById(R.id.but_box_2);
		butBoxes2.setOnClickListener(this);
		butPlates2 = (Button) rootView.findViewById(R.id.but_plates_2);
		butPlates2.setOnClickListener(this);
		butKg2 = (Button) rootView.findViewById(R.id.but_kg_2);
		butKg2.setOnClickListener(this);
		
		rootView.findViewById(R.id.but_accept).setOnClickListener(this);
		rootView.findViewById(R.id.but_cancel).setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View pView) {
		
		// Each field holds "quantity" or "quantity+extra". For example, "5+2" gives value 5 and
		// evResult1 2, while "3+" splits to just "3", so its extra stays 0. If parsing throws, the
		// values parsed so far are kept and the rest stay 0.
		String txtResult2 = textResult2.getText().toString();
		String txtResult = textResult.getText().toString();
		Double evResult2=0d;
		Double evResult1=0d;
		
		String[] split1=null;
		String[] split2 = null;
		Double value =0d;
		Double value2=0d;
		try{
			 split1 = txtResult.split("\\+");
			 split2 = txtResult2.split("\\+");
			 value = Double.parseDouble(split1[0]);
			 value2 = Double.parseDouble(split2[0]);
			
			 if (split1.length>1) evResult1= Double.parseDouble(split1[1]);
			 if (split2.length>1) evResult2= Double.parseDouble(split2[1]);
		}catch(Exception e){ //En caso de error, calculamos con 0
		} 
		
		// Branches edit txtResult and txtResult2; both are written back after the switch unless a
		// branch returns.
		switch(pView.getId()){
		case R.id.but_accept:
			// The check runs before dismiss, so the user can still pick a lot.
			if (permitirLotes && !"P".equals(tipodoc) && textResultLote.getText().length()==0 ){
				Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.lote_not_specified), Toast.LENGTH_LONG).show();
				return;
			}
			dismiss();
			if (listener!=null){
				String fcad;
				try {
					Date d = null;
					if (dateResultFcad.getValue()!=null){
						d = (Date) dateResultFcad.getValue(); 
					}
					// With no date, format(null) throws, the catch sets fcad to an empty string,
					// and accept still proceeds.
					fcad = sdfyyyyMMdd.format(d);
				} catch (Exception e) {
					Log.e(getClass().getName(), e.getMessage());
					fcad = "";
				}
				
				((CalculatorConfirmationDialogFragmentListener)listener).onPositiveClick(coduv, coduv2, value, value2, textResultLote.getText().toString(), fcad,evResult1,evResult2);
			}
			break;
		case R.id.but_cancel:
			dismiss();
			if (listener!=null){
				((CalculatorConfirmationDialogFragmentListener)listener).onNegativeClick();
			}
			break;
		// Digit keys behave the same way for 0 to 9. If the focused field is selected, the digit
		// replaces its text; otherwise it is appended. The field is then deselected so later
		// digits append.
		case R.id.num_0:
			if (focusInResult){
				if (textResult.isSelected()){
					txtResult = "0";
				}else {
					txtResult = txtResult + "0";
				}
				textResult.setSelected(false);
			}else{
				if (textResult2.isSelected()){
					txtResult2 = "0";
				}else {
					txtResult2 = txtResult2 + "0";
				}
				textResult2.setSelected(false);
			
			}
			break;
		case R.id.num_1:
			if (focusInResult){
				if (textResult.isSelected()){
					txtResult = "1";
				}else {
					txtResult = txtResult + "1";
				}
				textResult.setSelected(false);
			}else{
				if (textResult2.isSelected()){
					txtResult2 = "1";
				}else {
					txtResult2 = txtResult2 + "1";
				}
				textResult2.setSelected(false);
			}
			break;
		case R.id.num_2:
			if (focusInResult){
				if (textResult.isSelected()){
					txtResult = "2";
				}else {
					txtResult = txtResult + "2";
				}
				textResult.setSelected(false);
			}else{
				if (textResult2.isSelected()){
					txtResult2 = "2";
				}else {
					txtResult2 = txtResult2 + "2";
				}
				textResult2.setSelected(false);
			}
			break;
		case R.id.num_3:
			if (focusInResult){
				if (textResult.isSelected()){
					txtResult = "3";
				}else {
					txtResult = txtResult + "3";
				}
				textResult.setSelected(false);
			}else{
				if (textResult2.isSelected()){
					txtResult2 = "3";
				}else {
					txtResult2 = txtResult2 + "3";
				}
				textResult2.setSelected(false);
			}
			break;
		case R.id.num_4:
			if (focusInResult){
				if (textResult.isSelected()){
					txtResult = "4";
				}else {
					txtResult = txtResult + "4";
				}
				textResult.setSelected(false);
			}else{
				if (textResult2.isSelected()){
					txtResult2 = "4";
				}else {
					txtResult2 = txtResult2 + "4";
				}
				textResult2.setSelected(false);
			}
			break;
		case R.id.num_5:
			if (focusInResult){
				if (textResult.isSelected()){
					txtResult = "5";
				}else {
					txtResult = txtResult + "5";
				}
				textResult.setSelected(false);
			}else{
				if (textResult2.isSelected()){
					txtResult2 = "5";
				}else {
					txtResult2 = txtResult2 + "5";
				}
				textResult2.setSelected(false);
			}
			break;
		case R.id.num_6:
			if (focusInResult){
				if (textResult.isSelected()){
					txtResult = "6";
				}else {
					txtResult = txtResult + "6";
				}
				textResult.setSelected(false);
			}else{
				if (textResult2.isSelected()){
					txtResult2 = "6";
				}else {
					txtResult2 = txtResult2 + "6";
				}
				textResult2.setSelected(false);
			}
			break;
		case R.id.num_7:
			if (focusInResult){
				if (textResult.isSelected()){
					txtResult = "7";
				}else {
					txtResult = txtResult + "7";
				}
				textResult.setSelected(false);
			}else{
				if (textResult2.isSelected()){
					txtResult2 = "7";
				}else {
					txtResult2 = txtResult2 + "7";
				}
				textResult2.setSelected(false);
			}
			break;
		case R.id.num_8:
			if (focusInResult){
				if (textResult.isSelected()){
					txtResult = "8";
				}else {
					txtResult = txtResult + "8";
				}
				textResult.setSelected(false);
			}else{
				if (textResult2.isSelected()){
					txtResult2 = "8";
				}else {
					txtResult2 = txtResult2 + "8";
				}
				textResult2.setSelected(false);
			}
			break;
		case R.id.num_9:
			if (focusInResult){
				if (textResult.isSelected()){
					txtResult = "9";
				}else {
					txtResult = txtResult + "9";
				}
				textResult.setSelected(false);
			}else{
				if (textResult2.isSelected()){
					txtResult2 = "9";
				}else {
					txtResult2 = txtResult2 + "9";
				}
				textResult2.setSelected(false);
			}
			break;
		case R.id.num_C:
			// Clears only the first field and selects it.
			txtResult = "";
			textResult.setSelected(true);

			break;
		case R.id.num_decrease:
			// Works on the parsed quantity, so any "+extra" part is dropped, and rounds to 3
			// decimals. For example, "2.5+1" becomes "1.5".
			txtResult= Double.toString(Utils.round(value-1, 3));
			textResult.setSelected(true);
			break;
		case R.id.num_increase:
			txtResult= Double.toString(Utils.round(value+1, 3));
			textResult.setSelected(true);
			break;
		case R.id.num_negative:
			txtResult = Double.toString(Utils.round(value*(-1),3));
			// The first quantity is negated, and the second is given the sign of the negated
			// first. For example, value 4 and value2 3 become "-4.0" and "-3.0"; pressing again
			// gives "4.0" and "3.0".
			int multiplyS =1;
			try{
				  // The second quantity takes the same sign as the negated first one
				  if(value*(-1)<0){
					  if(value2<0)
					  multiplyS=1;
							  else
					  multiplyS=-1;
				  }else{
					  if(value2<0)
						  multiplyS=-1;
								  else
						  multiplyS=1;
				  }
				  value2 = value2 * multiplyS;
				  txtResult2 = Double.toString(Utils.round(value2,3));
			  
			}catch (Exception e){
				txtResult2= "-1";
			}
			textResult.setSelected(true);
			break;
		case R.id.num_point:
			// The check covers the whole text, including the extra part, so "1.5+" cannot take
			// another point.
			if (!txtResult.contains(".")) txtResult = txtResult + ".";
			textResult.setSelected(false);

			break;
		case R.id.num_x:
			// Removes the last character of the first field and leaves it deselected so digits
			// append.
			if (txtResult.length()>0) txtResult = txtResult.substring(0, txtResult.length()-1);
			textResult.setSelected(false);

			break;
		case R.id.but_box:
			textUds.setText(R.string.boxes);
			// Fixed unit buttons take their factor from conversions when it is loaded and set
			// coduv. The plates (B), units (U) and KG branches below follow the same pattern.
			if (conversions!=null && (!conversions.isEmpty()))
				conversion = conversions.get("C");
			coduv="C";
			textResult.setSelected(true);
			break;
		case R.id.but_plates:
			textUds.setText(R.string.plates);
			if (conversions!=null && (!conversions.isEmpty()))
				conversion = conversions.get("B");
			coduv="B";
			textResult.setSelected(true);
			break;
		case R.id.but_unit:
			textUds.setText(R.string.uds);
			if (conversions!=null && (!conversions.isEmpty()))
				conversion = conversions.get("U");
			coduv="U";
			textResult.setSelected(true);
			break;
		case R.id.but_kg:
			textUds.setText(R.string.kg);
			if (conversions!=null && (!conversions.isEmpty()))
				conversion = conversions.get("KG");
			coduv="KG";
			textResult.setSelected(true);
			break;
		case R.id.result:
			
			// Tapping the first field while it already has focus appends "+" to start the extra
			// part. When focus is on the second field, tapping moves focus back and selects the
			// field, so the next digit replaces its text.
			txtResult = textResult.getText().toString();
			if (focusInResult){
				textResult.setSelected(false);
				txtResult += "+";
			}else{
				textResult.setSelected(true);
			}
			focusInResult = true;
			break;
		case R.id.result2:
			// Returns early, so neither text is rewritten; selecting the field makes the next
			// digit replace its value.
			focusInResult=false;
			txtResult2 = textResult2.getText().toString();
			textResult2.setSelected(true);
			return;
		case R.id.but_box_2:
			// Second-unit buttons change only coduv2 and its label, never conversion.
			textUds2.setText(R.string.boxes);
			coduv2="C";
			textResult2.setSelected(true);
			break;
		case R.id.but_plates_2:
			textUds2.setText(R.string.plates);
			coduv2="B";
			textResult2.setSelected(true);
			break;
		case R.id.but_unit_2:
			textUds2.setText(R.string.uds);
			coduv2="U";
			textResult2.setSelected(true);
			break;
		case R.id.but_kg_2:
			textUds2.setText(R.string.kg);
			coduv2="KG";
			textResult2.setSelected(true);
			break;
		default:
			// Reached by the dynamic unit buttons: the tag holds the factor and the button text is
			// used as the unit code.
			conversion   =  (Double)pView.getTag();
			textUds.setText(((Button)pView).getText());
			coduv = ((Button)pView).getText().toString();
			textResult.setSelected(false);
			break;
		}
		// Both fields are rewritten even when only one changed.
		textResult.setText(txtResult);
		textResult2.setText(txtResult2);
	}
	
	 @Override
	 public boolean onLongClick(RecyclerView.ViewHolder pViewHolder, SelectedItem pItem, int pPosition) {
	    	return true; //Ningún efecto cuando se hace "onLongClick" sobre un lote
	 }

	@Override
	public void setCodarticulo(String codarticulo) {
		this.codarticulo = codarticulo;
		
	}
	public void setWidth(int width) {
		this.width = width;
	}
	 @Override
	 public String getCodUVenta(){
		 return coduv;
	 }
	 
	 @Override
	 public void setCodUVenta(String coduv){
		 this.coduv = coduv;
	 }
	 
	 /**
	  * Subclasses can override this to supply a different layout that has the same view ids.
	  */
	 public int getResourceLayout(){
		 return R.layout.component_calculator_quantity;
	 }
}
