/*
 * Runs the order-entry screen for one customer, showing pages from ArticleViewPagerAdapter in a
 * ViewPager and taking reads from a hardware barcode reader. onCreate reads the customer, rate,
 * document type and order id from the launching Intent, and onAttachFragment hands these values to
 * each fragment as arguments and registers this activity as its listener. Article taps, "add all
 * selected" and successful scans all end in addArticleToOrder, which saves a draft order on first
 * use (orderId -1) and then writes lines through OrderUtils. After each change, updateFragments
 * pushes the cart and order id to listening fragments, and refresh asks the registered IRefresher
 * to reload.
 */
package com.brivivik.cocosales.article;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.barcode.BarcodeReaderManager;
import com.brivivik.cocosales.barcode.BarcodeUtils;
import com.brivivik.cocosales.barcode.IBarcodeReader;
import com.brivivik.cocosales.barcode.IBarcodeResultListener;
import com.brivivik.cocosales.barcode.gs1utils.ApplicationIdentifier;
import com.brivivik.cocosales.barcode.gs1utils.ElementStrings;
import com.brivivik.cocosales.components.AlertDialogButtons;
import com.brivivik.cocosales.components.CalculatorFragmentDialog;
import com.brivivik.cocosales.components.ContextualFragmentDialog;
import com.brivivik.cocosales.components.interfaces.CalculatorConfirmationDialogFragmentListener;
import com.brivivik.cocosales.components.interfaces.IFragmentDialogComponent;
import com.brivivik.cocosales.customer.CustomerNewOrderFragment;
import com.brivivik.cocosales.customer.CustomerPreviousOrderListFragment;
import com.brivivik.cocosales.customer.CustomerUtils;
import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.model.Article;
import com.brivivik.cocosales.model.ArticleItem;
import com.brivivik.cocosales.model.Customer;
import com.brivivik.cocosales.model.PriceRateDiscount;
import com.brivivik.cocosales.model.SelectedItem;
import com.brivivik.cocosales.order.OrderUtils;
import com.brivivik.cocosales.sqlite.PreventaSQLiteManager;
import com.brivivik.cocosales.sync.SyncDownSettings;
import com.brivivik.cocosales.util.Utils;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.valrotia.mobile.context.ContextManager;
import com.splunk.mint.Mint;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArticleListActivity extends AppCompatActivity implements ISelectedListItemActivityListener, 
		IAddAllSelectedListener, IChangeOrderListener, IRefreshable {
	
	/**
	 * Customer code taken from the launching Intent; it loads the Customer, goes to every
	 * fragment's arguments and is stored on any draft order created here.
	 */
	String customerCode;
	/**
	 * Optional "codDele" extra; it stays null when the Intent does not carry it and is passed
	 * as-is to draft saving and price lookup.
	 */
	String delegCode;

	TabLayout tabLayout;	
	ViewPager viewPager;
	ArticleViewPagerAdapter viewPagerAdapter;	
	String docType;
	String docTypeName;
	/**
	 * Current document id; -1 means nothing has been saved yet, and the first line or header edit
	 * replaces it with the id returned by OrderUtils.saveDraftOrder.
	 */
	int orderId; 
	String obs;
	String fpago;
	/**
	 * Header discount copied from the customer in onCreate; used as the discount of any draft
	 * created here, except from orderDtoChanged, which passes the new value.
	 */
	double dtoHeader=0;
	SharedPreferences prefs;
	private Customer customer=null;
    private ContextualFragmentDialog fragmentContextualDialog;
	/**
	 * Formats GS1 expiry or best-before dates as yyyy-MM-dd strings, the form stored under the
	 * "fcad" key of the scan result map.
	 */
	private static SimpleDateFormat sdfyyyyMMdd = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Rate code from the "codTarifa" extra, or the customer's own rate when the extra is absent.
	 */
	String codTarifa;
	/**
	 * Optional rate override from the "tarifa" extra; when set, draft orders use it instead of
	 * codTarifa, and it is also passed to price and sweep-price lookups.
	 */
	String tarifa;
	/**
	 * Raw surcharge value from the customer; customerHasRecargo below is true only when it equals
	 * 1.
	 */
	private int customerRecargo;
	private boolean customerHasRecargo;	
	/**
	 * True when the customer's SoloBarrido value is "S"; the flag goes to the page adapter and
	 * shifts the valuation page from index 2 to index 1.
	 */
	private boolean customerHasSoloBarrido=false;
	String description;
	/**
	 * The preference fields below are filled in onCreate from the default SharedPreferences, after
	 * the scanner listener has been registered.
	 */
	private boolean prefModoPP; 
	private boolean prefModoPvpBarrido; 
	private String prefTipoPrecio;
	private String prefBarcodeMasks;
	private boolean prefMostrarAvisoStock;
    /**
     * Scanner from BarcodeReaderManager; it can be null, so every lifecycle call is guarded.
     */
    private IBarcodeReader barcodeReader;        
    /**
     * Weak reference to the last attached fragment that implements IRefresher; refresh() forwards
     * to it, and a later IRefresher attach replaces it.
     */
    private WeakReference<IRefresher> refresher;
    
    public int getOrderId() {
		return orderId;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scanner setup is wrapped so a failure only logs, shows a toast and reports to Mint,
        // while the rest of onCreate still builds the screen.
        try {
            barcodeReader = BarcodeReaderManager.getInstance();
            if (barcodeReader != null) {
                // Each read fills a result map: RESULT_CODE 200 plus, when found, "cdar" (article
                // code), "weight", "fcad" and "lote". The map is then resolved to an article row
                // and added to the current order.
                barcodeReader.onCreate(new WeakReference<Context>(this), new Bundle(), new IBarcodeResultListener() {

                    @Override
                    public void onBarcodeReadEvent(String barcode) {
                        Log.d(getClass().getName(), "Barcode: " + barcode);
                        Map<String, Object> barcoders = new HashMap<>();
                        barcoders.put("RESULT_CODE", 200);
                        boolean isGS1=false;
                        // The barcode counts as GS1 only when the parsed element strings contain a
                        // GTIN; any other read goes straight to mask parsing.
                        ElementStrings.ParseResult parseResult=ElementStrings.parse(barcode);
                        if (parseResult.getString(ApplicationIdentifier.GTIN)!=null) {
                            isGS1=true;
                        }
                        if (isGS1) {
                            String error = parseResult.getErrorMessage();
                            if (error != null && (error.length() > 0)) {
                                Toast.makeText(ArticleListActivity.this, "Error procesando  código: " + error, Toast.LENGTH_LONG).show();
                                return;
                            }
                            String gtin=parseResult.getString(ApplicationIdentifier.GTIN);
							// Buscamos el artículo.
                            PreventaSQLiteManager prevquerymanager = (PreventaSQLiteManager)ContextManager.get("sqlite_local");
                            SQLiteDatabase db=prevquerymanager.getApplicationDatabase();
                            Number idej=Data.Companies.getCurrentCompany(new WeakReference<Activity>(ArticleListActivity.this));
                            // The cbar column is matched with GLOB against "*|" + gtin + "|*", so
                            // the GTIN must appear as a whole element between pipes. For example,
                            // gtin 123 matches "|9|123|" but not "|1234|".
                            Cursor cursor=db.rawQuery("select codex from cbarras where cbar GLOB ? and  idej = ?", new String[]{"*|"+gtin+"|*",String.valueOf(idej)});
                            // Exactly one cbarras row gives the article code. More than one row
                            // aborts with a toast, and zero rows fall back to the configured
                            // masks.
                            if (cursor != null && cursor.getCount() == 1) {
                                cursor.moveToFirst();
                                barcoders.put("cdar",cursor.getString(cursor.getColumnIndex("codex")));

                                BigDecimal weight=parseResult.getDecimal(ApplicationIdentifier.ITEM_NET_WEIGHT_KG);
                                if (weight!=null) {
                                    barcoders.put("weight",weight);
                                }
                                // The expiration date wins; the best-before date is used only when
                                // no expiration date is present.
                                Date fcadUse=parseResult.getDate(ApplicationIdentifier.BEST_BEFORE_DATE);
                                Date fcadFecha=parseResult.getDate(ApplicationIdentifier.EXPIRATION_DATE);
                                if (fcadFecha!=null) {
                                    barcoders.put("fcad",sdfyyyyMMdd.format(fcadFecha));
                                }
                                if (fcadFecha==null && fcadUse!=null) {
                                    barcoders.put("fcad",sdfyyyyMMdd.format(fcadUse));
                                }
                                String lot=parseResult.getString(ApplicationIdentifier.BATCH_OR_LOT_NUMBER);
                                if (lot!=null && lot.length()>0) {
                                    barcoders.put("lote",lot);
                                }
                                if (!cursor.isClosed()) {
                                    cursor.close();
                                }
                            } else {
                                if (cursor != null && cursor.getCount() > 1) {
                                    Toast.makeText(ArticleListActivity.this, "Existe más de un artículo con este código: " + gtin, Toast.LENGTH_SHORT).show();
                                    if (!cursor.isClosed()) {
                                        cursor.close();
                                    }
                                    return;
                                } else {
                                    if (cursor != null && cursor.getCount() == 0) {
										// Normal barcode, read by masks
                                        String[] masks = prefBarcodeMasks.split("\\|");
                                        if (masks.length == 0 || prefBarcodeMasks.isEmpty()) {
                                            Toast.makeText(ArticleListActivity.this, "No están definidas máscaras de código de barras. Contacte con el equipo de soporte.", Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        // The mask parser's map replaces the one built so far, so
                                        // its RESULT_CODE and keys are the ones checked below.
                                        barcoders = BarcodeUtils.parseMask(barcode, masks);
                                        if (!cursor.isClosed()) {
                                            cursor.close();
                                        }
                                    }
                                }
                            }
                        } else {
                            // Normal barcode, read by masks
                            String[] masks = prefBarcodeMasks.split("\\|");
                            if (masks.length == 0 || prefBarcodeMasks.isEmpty()) {
                                Toast.makeText(ArticleListActivity.this, "No están definidas máscaras de código de barras. Contacte con el equipo de soporte.", Toast.LENGTH_LONG).show();
                                return;
                            }
                            barcoders = BarcodeUtils.parseMask(barcode, masks);
                        }

                        // Compared as an Integer object, so the map must hold the value 200 boxed
                        // as Integer; any other value or a missing key rejects the read.
                        if (!Integer.valueOf(200).equals(barcoders.get("RESULT_CODE"))) {
                            Toast.makeText(ArticleListActivity.this, "Error leyendo código de barras. Debe repetir esta lectura.", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Codigo de articulo:
                        if (barcoders.containsKey("cdar")) {

                            String cdar = barcoders.get("cdar").toString();
                            try {
                                String.valueOf(Integer.parseInt(cdar));
                            } catch (Exception ignore) {
                            }

                            String lote = barcoders.containsKey("lote") ? barcoders.get("lote").toString() : null;
                            String fcad = barcoders.containsKey("fcad") ? barcoders.get("fcad").toString() : null;
                            // The weight goes through toString before becoming a Double, so it
                            // works whether the map holds the GS1 BigDecimal or whatever value the
                            // mask parser stored.
                            Double weight = barcoders.containsKey("weight") ? Double.valueOf(barcoders.get("weight").toString()) : null;

                            // Buscamos el artículo.
                            PreventaSQLiteManager prevquerymanager = (PreventaSQLiteManager)ContextManager.get("sqlite_local");
                            SQLiteDatabase db=prevquerymanager.getApplicationDatabase();
                            Number idej=Data.Companies.getCurrentCompany(new WeakReference<Activity>(ArticleListActivity.this));
                            // First try cdar as an article code within the current company.
                            Cursor cursor=db.rawQuery("select id from articulos where codex = ? and  idej = ?", new String[]{cdar,String.valueOf(idej)});
                            // With no article match, cdar is tried as a barcode in cbarras using
                            // the same pipe-delimited GLOB. Only a single hit re-queries articulos
                            // with the mapped code; otherwise a toast explains the reason.
                            if (cursor.getCount() == 0) {
                                if (!cursor.isClosed()) {
                                    cursor.close();
                                }
                                Cursor cursor2=db.rawQuery("select codex from cbarras where cbar GLOB ? and  idej = ?", new String[]{"*|"+cdar+"|*",String.valueOf(idej)});
                                if (cursor2.getCount() == 1) {
                                    cursor2.moveToFirst();
                                    String cdarFinal;
                                    cdarFinal=cursor2.getString(cursor2.getColumnIndex("codex"));
                                    if (!cursor2.isClosed()) {
                                        cursor2.close();
                                    }
                                    cursor=db.rawQuery("select id from articulos where codex = ? and  idej = ?", new String[]{cdarFinal,String.valueOf(idej)});
                                } else if (cursor2.getCount() > 1) {
                                    Toast.makeText(ArticleListActivity.this, "Artículo: " + cdar + " se ha encontrado más de un código de barras para este artículo. No se puede añadir.", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(ArticleListActivity.this, "Artículo: " + cdar + " no se ha encontrado código de barras para este artículo.", Toast.LENGTH_SHORT).show();
                                }
                                if (!cursor2.isClosed()) {
                                    cursor2.close();
                                }
                            }
                            if (cursor != null && cursor.getCount() == 1) {
                                cursor.moveToFirst();
                                Bundle params = new Bundle();
                                // The article is loaded through ArticleUtils using the row id; the
                                // cursor only serves to resolve the code to that id.
                                Article article = ArticleUtils.getArticleByID(cursor.getInt(cursor.getColumnIndex("id")));

                                // conversion is the primary quantity and value2 the secondary one;
                                // both start at one unit.
                                Double conversion = 1.0;
                                Double value2 = 1.0;
                                SharedPreferences dpref = PreferenceManager.getDefaultSharedPreferences(ArticleListActivity.this);
                                String defaultUdVenta = dpref.getString(UD_VENTA_DEFECTO, "U");
                                String udv;
                                String udv2;
                                udv = article.getCodUv();
                                udv2 = article.getCodUv2();
                                // Missing sale units default to "U".
                                if (udv == null)
                                    udv = "U";
                                String udp = article.getUdscan();
                                params.putString("coduv", udv);
                                if (udv2 == null)
                                    udv2 = "U";

                                // When the scan unit udp differs from the sale unit, the starting
                                // quantity becomes OrderUtils.getConversionUdsVenta for 1.0 of
                                // udp.
                                if (!udv.equals(udp)) {
                                    conversion = OrderUtils.getConversionUdsVenta(1.0, udp, article.getCodex(), idej);
                                }
                                params.putString("coduv2", udv2);

                                if (!cursor.isClosed())
                                    cursor.close();

                                // Si el código de barras trae peso, se usa como cantidad si la ud. de venta es KG,
                                // o como segunda cantidad si la ud. de venta segunda es KG.
                                if (weight != null) {
                                    if ("KG".equals(udv)) {
                                        conversion = weight;
                                        value2 = 1.0;
                                    } else if ("KG".equals(udv2)) {
                                        conversion = 1.0;
                                        value2 = weight;
                                        params.putString("coduv2", "KG");
                                    }
                                }
                                // Si no viene fecha de caducidad, se busca por el lote.
                                if (fcad == null) {
                                    // Expiry is looked up from the lot through OrderUtils when the
                                    // barcode carried none.
                                    fcad = OrderUtils.findFcadForLote(lote, article.getIdej(), article.getCodex());
                                }
                                // findLine looks for an existing line of this order with the same
                                // code, units, lot and expiry. addArticleToOrder creates a new
                                // line when it gets -1 and appends to the line otherwise.
                                int line = OrderUtils.findLine(orderId, article.getCodex(), udv, udv2, lote, fcad);
                                addArticleToOrder(orderId, line, article, udv, udv2, conversion, value2, lote, fcad, 0.0, 0.0, barcode);

                                // Fragment updates are posted with runOnUiThread so they run on
                                // the main thread, whichever thread delivered the read.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateFragments();
                                        refresh();
                                    }
                                });

                            } else {
                                Toast.makeText(ArticleListActivity.this, "Artículo: " + cdar + " no encontrado en la base de datos", Toast.LENGTH_LONG).show();
                                if (cursor != null && !cursor.isClosed()) {
                                    cursor.close();
                                }
                            }
                        } else {
                            Toast.makeText(ArticleListActivity.this, "Artículo no encontrado en el código de barras", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onBarcodeFailureEvent(int code, String data) {
                    }
                });
            }
        } catch (Exception e) {
            Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            Toast.makeText(ArticleListActivity.this, "Error inicializando scanner: " + e.getMessage(), Toast.LENGTH_LONG).show();
			Mint.logException(e);

        }

        // customerCode, docType, docTypeName, obs, fpago and descripcion are read with toString,
        // so the Intent must carry them. codDele, codTarifa and tarifa may be absent, and a
        // missing orderId reads as 0.
        Intent intent = getIntent();
		customerCode = intent.getExtras().get("customerCode").toString();
		delegCode = intent.getExtras().get("codDele") != null ? intent.getExtras().get("codDele").toString():null;
		orderId = intent.getExtras().getInt("orderId");
		docType = intent.getExtras().get("docType").toString();	
		docTypeName = intent.getExtras().get("docTypeName").toString();
        Number idej = Data.Companies.getCurrentCompany(new WeakReference<Activity>(this));
		obs = intent.getExtras().get("obs").toString();
		fpago = intent.getExtras().get("fpago").toString();
        // The customer must exist for this company, since its rate, surcharge, SoloBarrido value
        // and discount are read right after.
        customer = CustomerUtils.getCustomerByCode(customerCode,idej);
        if (intent.getExtras().get("codTarifa")==null) {
        	codTarifa=customer.getCodTarifa();
		} else {
        	codTarifa = intent.getExtras().get("codTarifa").toString();			
		}
		if(intent.getExtras().get("tarifa")==null) {        	
			tarifa=null;
		}else {        			
			tarifa=   intent.getExtras().get("tarifa").toString();			
		}		
		customerRecargo=customer.getRecargo();
		customerHasRecargo=customer.getRecargo()==1;
		if ("S".equals(customer.getSoloBarrido()))
			customerHasSoloBarrido=true;
		description = intent.getExtras().get("descripcion").toString();
		dtoHeader=customer.getDtoHeader();
		
		// Tablets get the two-pane layout; both layouts must provide toolbar, tabs and viewPager
		// ids.
		if (Utils.isTablet(new WeakReference<Activity>(this))) {
			setContentView(R.layout.activity_article_twopane);
		}
		else {
			setContentView(R.layout.activity_article_list);
		}
		
		Toolbar toolbar = findViewById(R.id.toolbar);   
        // The title is the "nomcom" entry of the customer data currently selected in
        // Data.Customer.
        String nomcom= (String)Data.Customer.getCustomerDataSelected().get("nomcom");            
        toolbar.setTitle(nomcom);

        // Get the ViewPager and set it's PagerAdapter so that it can display items
        
        tabLayout = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.viewPager);
        // The adapter receives the SoloBarrido flag, which decides the page set and therefore the
        // valuation page index used in the listener below.
        viewPagerAdapter= new ArticleViewPagerAdapter(getSupportFragmentManager(), new WeakReference<Context>(this),customerHasSoloBarrido);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                // Selecting the valuation page reloads the order so totals reflect lines added on
                // other pages.
                if((position == 2 && !customerHasSoloBarrido) || (customerHasSoloBarrido && position==1)) {
                	// Valoración	                	
                	refresh();
                }
            }
            @Override public void onPageScrollStateChanged(int state) {}
            @Override public void onPageScrolled(int arg0, float arg1, int arg2) {}
        });
        // The listener is added before the adapter, so it is in place for every later page change.
        viewPager.setAdapter(viewPagerAdapter);
        // Give the TabLayout the ViewPager
        tabLayout.setupWithViewPager(viewPager);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    // Each flag is true only for one exact value: "PP" for MODO_FUNCIONAMIENTO (default "PC")
	    // and "B" for MODO_PVP_BARRIDO (default "T"). Masks default to an empty string.
	    prefModoPP = prefs.getString("MODO_FUNCIONAMIENTO", "PC").equals("PP");		
		this.prefModoPvpBarrido = prefs.getString("MODO_PVP_BARRIDO", "T").equals("B");			
		this.prefTipoPrecio = prefs.getString("TIPO_PRECIO","L");
		this.prefBarcodeMasks = prefs.getString("MASCARAS_CODIGOS_BARRAS", "");
		this.prefMostrarAvisoStock = prefs.getBoolean("MOSTRAR_AVISO_STOCK", SyncDownSettings.DEFAULT_MOSTRAR_AVISO_STOCK);        

		// An existing order is loaded at once; a new one (-1) has nothing to show until its first
		// save.
		if(orderId!=-1) {
			refresh();
		}    
    }

    /**
     * The five lifecycle overrides forward each event to the scanner after the framework call,
     * letting the reader start, pause and release along with the screen.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (barcodeReader!=null)
            barcodeReader.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (barcodeReader!=null)
            barcodeReader.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (barcodeReader!=null)
            barcodeReader.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (barcodeReader!=null)
            barcodeReader.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (barcodeReader!=null)
            barcodeReader.onDestroy();
    }

    /**
     * Only the most recently attached IRefresher is told to reload, using the current orderId.
     * Before any such fragment attaches, refresher is null and nothing happens.
     */
    @Override
    public void refresh() {
        // Pedimos al fragmento registrado que recargue el pedido actual.
	    if (refresher!=null) {	        
	     	IRefresher fragment=refresher.get();
	     	fragment.refresh(orderId);
	    }
	}

	// Actualizamos si se ha producido un cambio en los items del carrito
	public void updateFragments() {
		List<String> cartItems = OrderUtils.getCartItems(orderId);
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		for (int i=0;i<fragments.size();i++) { 
			Fragment fragment = fragments.get(i);
			if (fragment instanceof ICartItemListener) {
				ICartItemListener frag = (ICartItemListener) fragment;
				frag.setCartItems(cartItems);
			}
			if (fragment instanceof IOrderListener) {
				IOrderListener frag = (IOrderListener) fragment;
				frag.setOrderId(orderId);
			}
		}
	}
		
	/**
	 * Arguments are set before super.onAttachFragment, while the fragment is attaching. The
	 * orderId in them is the value at attach time; later changes reach fragments only through
	 * updateFragments.
	 */
	@Override
	public void onAttachFragment(Fragment fragment) {		
		if (fragment instanceof ArticleListFragment) {
			Bundle bundle = new Bundle();
			bundle.putString("codtarifa", codTarifa);
			if(tarifa!=null) {
				bundle.putString("tarifa", tarifa);
			}
			bundle.putInt("recargo",customerRecargo);
			bundle.putBoolean("hasrecargo",customerHasRecargo);			
			bundle.putString("codcliente", customerCode);
			bundle.putString("descripcion", description);
			bundle.putInt("orderid", orderId);
			bundle.putString("obs", obs); 
			bundle.putString("fpago", fpago);
			fragment.setArguments(bundle);
			ArticleListFragment frag = (ArticleListFragment) fragment;
			frag.setArticleListListener(this);								
			frag.setAddAllSelectedToOrderListener(this);
		}
		if (fragment instanceof CustomerPreviousOrderListFragment) {
			Bundle bundle = new Bundle();
			bundle.putString("codtarifa", codTarifa);
			if(tarifa!=null) {
				bundle.putString("tarifa", tarifa);
			}
			bundle.putInt("recargo",customerRecargo);
			bundle.putBoolean("hasrecargo",customerHasRecargo);			
			bundle.putString("codcliente", customerCode);
			bundle.putString("descripcion", description);
			bundle.putInt("orderid", orderId);
			bundle.putString("obs", obs); 
			bundle.putString("fpago", fpago);
			fragment.setArguments(bundle);
			CustomerPreviousOrderListFragment frag = (CustomerPreviousOrderListFragment) fragment;
			frag.setArticleListListener(this);								
			frag.setAddAllSelectedToOrderListener(this);
		}
		// The refresher is taken from whichever attached fragment implements IRefresher,
		// independent of the typed branches around it.
		if (fragment instanceof IRefresher) {			
		     refresher=new WeakReference<IRefresher>((IRefresher)fragment);			
		}		
		
		// The new-order fragment gets document type and name but no order id, and listens for
		// header changes (obs, payment, discount, dates, number) through this activity.
		if (fragment instanceof CustomerNewOrderFragment) {
			Bundle bundle = new Bundle();
			bundle.putString("codtarifa", codTarifa);			
			if(tarifa!=null) {
				bundle.putString("tarifa", tarifa);
			}
			bundle.putInt("recargo",customerRecargo);
			bundle.putBoolean("hasrecargo",customerHasRecargo);			
			bundle.putString("codcliente", customerCode);
			bundle.putString("descripcion", description);
			bundle.putString("doctype", docType);
			bundle.putString("doctypename", docTypeName);
			bundle.putString("obs", obs);			
			bundle.putString("fpago", fpago);			
			fragment.setArguments(bundle);
			CustomerNewOrderFragment frag = (CustomerNewOrderFragment) fragment;			 
			frag.setOrderHeaderListener(this);
		}
		super.onAttachFragment(fragment);
	}	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);		
	}

	
	@Override
	public void addAllSelected(List<Integer> articleList) {
		// Esto es cuando se agregan de seleccionar todos
		addArticlesToOrder(articleList);
	}


	private static final String UD_VENTA_DEFECTO = "UD_VENTA_DEFECTO";

	/**
	 * Each id is loaded and added as a new line (line -1) with quantity 1.0, no second quantity,
	 * empty lot and expiry, no gift and no barcode. Unknown ids are skipped, though still logged.
	 * Fragments are refreshed once after the whole list.
	 */
	public void addArticlesToOrder(List<Integer> articleList) {
		for (int i = 0; i<articleList.size(); i++) {
			int cid = articleList.get(i);
			Article article = ArticleUtils.getArticleByID(cid);
			if (article != null) {
				String udv = article.getCodUv() != null ? article.getCodUv():"U";
				String udv2 = article.getCodUv2();
				addArticleToOrder(orderId, -1, article, udv, udv2, 1.0, 0.0, "", "", 0.0, 0.0, null);
			}
			Log.d(getClass().getName(), "Added line to order for article: " + cid);
		}
		updateFragments();
		refresh();
	}

	/**
	 * Returns the id of the last line written, or -1 when no order exists or article is null. The
	 * orderId parameter shadows the field, and the field takes the new draft id only when saving
	 * returns a value above 0.
	 */
	public int addArticleToOrder(int orderId, int line, Article article, String udv, String udv2, Double cantidad, Double cantidad2, String numlot, String fcad, Double cantidadReg, Double cantidad2Reg, String barcode) {
		final Number idej = Data.Companies.getCurrentCompany(new WeakReference<Activity>(this));
		int lineId = -1;
		if (orderId == -1) {
			// Pedido no existe, con lo cual necesitamos crearlo antes de guardar.
			Calendar fecServ = Calendar.getInstance();
			fecServ.add(Calendar.DAY_OF_YEAR, 1);
			Date servir = fecServ.getTime();
			String numPedido = "";
			orderId = OrderUtils.saveDraftOrder(idej, customerCode, delegCode, 
					docType, obs, servir, 
					fpago, description,tarifa==null?codTarifa:tarifa,numPedido, dtoHeader);
			if (orderId > 0) {
				this.orderId = orderId;
				Snackbar.make(findViewById(android.R.id.content), "Documento guardado como borrador", Snackbar.LENGTH_LONG)
				.setAction("Action", null).show();
			}
		}
		if (orderId != -1 && article != null) {					
			String codTarifa = this.codTarifa;
			double discount = 0.0;
			// The quantity in udv is passed through getConversionUdsVenta, and the result is what
			// gets stored as the line quantity and compared to stock.
			double conversion = OrderUtils.getConversionUdsVenta(cantidad, udv, article.getCodex(), article.getIdej());
			double price2 = 0.0;
			// -1 means "no sweep price". In MODO_PVP_BARRIDO "B", the customer's sweep price for
			// the article is fetched and its rate derived; if it is still -1, the normal price
			// conditions apply.
			double pvpbarrido=-1;
			if(this.prefModoPvpBarrido) {
				pvpbarrido= ArticleUtils.getPvpBarrido(idej,this.customerCode,article.getCodex());
				codTarifa=ArticleUtils.getRateForPvp(pvpbarrido,article,this.tarifa);
			}
			if(pvpbarrido==-1) {				
				// Price, rate and discount all come from OrderUtils.getPriceConditions, which uses
				// the field codTarifa, not the local copy above.
				PriceRateDiscount priceCalculated = OrderUtils.getPriceConditions(article,this.customerCode,this.delegCode,this.codTarifa,0.0,cantidad,this.tarifa);
				price2= priceCalculated.getPrice(); 
				codTarifa=priceCalculated.getRate(); 
				discount=priceCalculated.getDiscount(); 
			}else {			
				price2=pvpbarrido;
			}
			// Surcharge is taken from the article only for customers whose surcharge flag is 1;
			// otherwise it is 0.
			double recarg = 0;
			if(customerHasRecargo){
				recarg = article.getRecargo();	
			}
			// line -1 inserts a new priced line; any other value adds conversion and cantidad2 to
			// that existing line.
			if (line == -1) { 					
					lineId = OrderUtils.addOrderLine(orderId,idej, article.getCodex(), 
							udv, conversion, udv2, cantidad2,
							price2, discount, "", 
							codTarifa, article.getCodtipoimp(),article.getTipoimpositivo(),article.getTipo(),recarg, numlot, fcad);
			} else {
				lineId = OrderUtils.appendToOrderLine(line, conversion, cantidad2);
			}
			// Only scanned additions (barcode not null) also record a barcode line tying the raw
			// read to the order line.
			if (barcode != null) {
				OrderUtils.addBarcodeLine(orderId,lineId, article.getIdej(), article.getCodex(), article.getArticulo(), udv, conversion, udv2, 
						cantidad2, barcode, null, null, null, numlot, fcad);
			}
			// Línea de regalo sin precio
			if (cantidadReg > 0) {
				double conversionReg = OrderUtils.getConversionUdsVenta(cantidadReg, udv, article.getCodex(), article.getIdej());
				lineId = OrderUtils.addOrderLine(orderId,idej, article.getCodex(), 
						udv, conversionReg, udv2, cantidad2Reg,
						0.0, 0.0, "", 
						codTarifa, article.getCodtipoimp(),article.getTipoimpositivo(),article.getTipo(),recarg, numlot, fcad);
			}
			// With the stock warning enabled, a missing stock value shows a toast, and a converted
			// quantity above stock asks for confirmation. For example, quantity 12 against stock
			// 10 shows the warning, but the line is still saved.
			if (prefMostrarAvisoStock) {
				Double stock = ArticleUtils.getStock(idej, article.getCodex());
				if (stock == null) {
					Toast.makeText(this, getResources().getString(R.string.no_stock), Toast.LENGTH_LONG).show();
				} else if (conversion > stock) {
					Utils.showConfirmDialog(ArticleListActivity.this, getResources().getString(R.string.no_stock_warning));
				}
			}
		}				
		return lineId;
	}
	
	/**
	 * Opens the quantity calculator and adds the confirmed values as a new line without a barcode,
	 * then updates cart and reload.
	 */
	@Override
	public void onArticleClicked(RecyclerView.ViewHolder holder, SelectedItem item, final int idArticle) {
		IFragmentDialogComponent frag = openQuantityCalculator(idArticle, (ArticleItem)item);
		frag.setConfirmationDialogFragmentListener(new CalculatorConfirmationDialogFragmentListener() {
			@Override
			public void onPositiveClick(String udv, String udv2, Double cantidad, Double cantidad2, String numlot, String fcad, Double cantidadReg, Double cantidad2Reg) {
				Article article = ArticleUtils.getArticleByID(idArticle);
				if (article != null) {
					addArticleToOrder(orderId, -1, article, udv, udv2, cantidad, cantidad2, numlot, fcad, cantidadReg,cantidad2Reg,null);
					updateFragments();
					refresh(); 
				}
			}
			@Override
			public void onNegativeClick() {

			}
		});
	}

    /**
     * Se usa para mostrar la ficha de artículo
     * @param holder
     * @param item
     * @param idArticle
     */
	@Override
	public void onArticleLongClicked(RecyclerView.ViewHolder holder, SelectedItem item, final int idArticle) {
        Article article = ArticleUtils.getArticleByID(idArticle);
        if (article != null) {
            String codarticulo = article.getCodex();
            String articulo = article.getArticulo();

            if (fragmentContextualDialog == null) {
                fragmentContextualDialog = ContextualFragmentDialog.newInstance();
                // Retain the fragment across configuration changes
                fragmentContextualDialog.setRetainInstance(true);
            }
            Bundle params = new Bundle();
            params.putString("codarticulo", codarticulo);
            params.putString("idej", Data.Companies.getCurrentCompany(new WeakReference<Activity>(this)).toString());
            params.putString("articulo", articulo);
            params.putDouble("value", 0.0);
            params.putString("codex", codarticulo);
            fragmentContextualDialog.setArguments(params);
            fragmentContextualDialog.show(getSupportFragmentManager(), "contextual");
        }
	}
	
	/**
	 * Reads the article's sale, second and scan units to prefill the calculator. The sale unit
	 * falls back to the UD_VENTA_DEFECTO preference (default "U") when null or empty. The dialog
	 * is returned even when no single row matched and it was never shown.
	 */
	public IFragmentDialogComponent openQuantityCalculator(int idArticle, ArticleItem item) {
		final IFragmentDialogComponent calculatorFragmentDialog = CalculatorFragmentDialog.newInstance();
		// Retain the fragment across configuration changes
		calculatorFragmentDialog.setRetainInstance(true);
		PreventaSQLiteManager prevquerymanager = (PreventaSQLiteManager)ContextManager.get("sqlite_local");
		SQLiteDatabase db=prevquerymanager.getApplicationDatabase();
		Cursor cursor=db.rawQuery("select * from articulos where id = ?", new String[]{String.valueOf(idArticle)});
		if (cursor != null && cursor.getCount() == 1) {
			cursor.moveToFirst();
			// Abrir dialogo para introducir cantidad
			Bundle params = new Bundle();
			params.putDouble("value", 1.0);
			params.putString("tipodoc", docType);
			params.putDouble("conversion", 1.0);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String defaultUdVenta = prefs.getString(UD_VENTA_DEFECTO, "U");
            String udv = cursor.getString(cursor.getColumnIndex("udv"));
            String udv2 = cursor.getString(cursor.getColumnIndex("udv2"));
            String udp = cursor.getString(cursor.getColumnIndex("udp"));

			params.putString("coduv", udv != null && udv.length() > 0 ? udv : defaultUdVenta);
			// A second unit is offered only when the article has one, with a starting value of
			// 1.0.
			if (udv2 != null) {
				params.putString("coduv2", udv2);
				params.putDouble("value2", 1.0);
			}
			// The scan unit falls back to the sale unit, then to the default. For example, udp
			// null and udv "CJ" give "CJ"; both null with the preference unset give "U".
			if (udp != null) {
				params.putString("udp", udp);
			} else {
				params.putString("udp", udv != null ? udv : defaultUdVenta);
			}
			if (!cursor.isClosed())
				cursor.close();
			calculatorFragmentDialog.setArguments(params);
			calculatorFragmentDialog.setCodarticulo(item.getArticleCode());
			calculatorFragmentDialog.show(getSupportFragmentManager(), "calculator");
		}
		return calculatorFragmentDialog;
	}
	

	/**
	 * The obs and fpago parameters shadow the fields, so a new draft is saved with the edited
	 * values. An existing order only has its header updated, and the fields keep their Intent
	 * values.
	 */
	@Override
	public void orderObsFpagoChanged(String obs, String fpago) {
		if(orderId==-1) {		
			final Number idej = Data.Companies.getCurrentCompany(new WeakReference<Activity>(this));
			// Pedido no existe, con lo cual necesitamos crearlo antes de guardar.
			Calendar fecServ = Calendar.getInstance();
			fecServ.add(Calendar.DAY_OF_YEAR, 1);
			Date servir = fecServ.getTime();
			String numPedido="";
			orderId = OrderUtils.saveDraftOrder(idej, customerCode, delegCode, 
					 	docType, obs, servir, 
					 	fpago,description,tarifa==null ? codTarifa:tarifa,numPedido, dtoHeader);
			if (orderId > 0) {
				Snackbar.make(findViewById(android.R.id.content), "Documento guardado como borrador", Snackbar.LENGTH_LONG)
				.setAction("Action", null).show();
			}
		} else {
			OrderUtils.updateOrderHeaderObsFpago(orderId, obs,fpago);	
		}
	}

	/**
	 * A new draft is saved with the edited discount, then the header discount is written for
	 * whatever orderId holds. The screen reloads only when an id is set.
	 */
	@Override
	public void orderDtoChanged(double toDouble) {
		if(orderId==-1) {						
	    	final Number idej = Data.Companies.getCurrentCompany(new WeakReference<Activity>(this));
			// Pedido no existe, con lo cual necesitamos crearlo antes de guardar.
			Calendar fecServ = Calendar.getInstance();
			fecServ.add(Calendar.DAY_OF_YEAR, 1);
			Date servir = fecServ.getTime();
			String numPedido="";
			orderId = OrderUtils.saveDraftOrder(idej, customerCode, delegCode, 
					 	docType, obs, servir, 
					 	fpago, description,tarifa==null ? codTarifa:tarifa ,numPedido, toDouble);
			if (orderId > 0) {
				Snackbar.make(findViewById(android.R.id.content), "Documento guardado como borrador", Snackbar.LENGTH_LONG)
				.setAction("Action", null).show();
			}
		} 
		OrderUtils.updateOrderHeaderDto(orderId,toDouble);
		if(orderId!=-1) {
			refresh();
		}
	}

	/**
	 * A new draft is first saved with tomorrow as its serve date, and the chosen date is then
	 * written over it.
	 */
	@Override
	public void orderFechaServirChanged(Date toDate) {
		if(orderId==-1) {		
	    	final Number idej = Data.Companies.getCurrentCompany(new WeakReference<Activity>(this));
			// Pedido no existe, con lo cual necesitamos crearlo antes de guardar.
			Calendar fecServ = Calendar.getInstance();
			fecServ.add(Calendar.DAY_OF_YEAR, 1);
			Date servir = fecServ.getTime();
			String numPedido="";
			orderId = OrderUtils.saveDraftOrder(idej, customerCode, delegCode, 
					 	docType, obs, servir, 
					 	fpago,description,tarifa==null ? codTarifa:tarifa,numPedido, dtoHeader);
			if (orderId > 0) {
				Snackbar.make(findViewById(android.R.id.content), "Documento guardado como borrador", Snackbar.LENGTH_LONG)
				.setAction("Action", null).show();
			}
		} 		
		OrderUtils.updateOrderHeaderFechaServir(orderId,toDate);		
	}

	/**
	 * A new draft is saved with the edited order number, which is then written again through
	 * updateOrderHeaderNumPedido.
	 */
	@Override
	public void orderNumPedidoChanged(String toString) {
		if(orderId==-1) {	
	    	final Number idej = Data.Companies.getCurrentCompany(new WeakReference<Activity>(this));
			// Pedido no existe, con lo cual necesitamos crearlo antes de guardar.
			Calendar fecServ = Calendar.getInstance();
			fecServ.add(Calendar.DAY_OF_YEAR, 1);
			Date servir = fecServ.getTime();
			orderId = OrderUtils.saveDraftOrder(idej, customerCode, delegCode, 
					 	docType, obs, servir, 
					 	fpago,description,tarifa==null ? codTarifa:tarifa, toString, dtoHeader);
			if (orderId > 0) {
				Snackbar.make(findViewById(android.R.id.content), "Documento guardado como borrador", Snackbar.LENGTH_LONG)
				.setAction("Action", null).show();
			}
		} 		
		OrderUtils.updateOrderHeaderNumPedido(orderId,toString);			
	}
	
	/**
	 * The orderId parameter shadows the field and is used both for the delete and for the -1
	 * check. The line is deleted only after the user confirms.
	 */
	@Override
	public void deleteOrderLine(final int lid, final int orderId) {	       
		AlertDialog.Builder builder = new AlertDialogButtons(this,R.style.CocoThemeWaitDialog);			
		builder.setMessage(getString(R.string.delete_line_question))
	           .setPositiveButton("Borrar", new DialogInterface.OnClickListener() {
	               @Override
	               public void onClick(DialogInterface dialog, int id) {
	            	   OrderUtils.deleteOrderLine(lid,orderId);
	            	   if(orderId!=-1) {
	           	    		refresh();
	           	   }
	               	   Snackbar.make(findViewById(android.R.id.content), getString(R.string.delete_line_accept), Snackbar.LENGTH_LONG)
	           		.setAction("Action", null).show();
	           	}
	           })
	           .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
	               @Override
	               public void onClick(DialogInterface dialog, int id) {
	            	   // User cancelled the dialog
	            	   Snackbar.make(findViewById(android.R.id.content), getString(R.string.delete_line_cancel), Snackbar.LENGTH_LONG)
	           		.setAction("Action", null).show();
	           }
	       });
	    AlertDialog dialog = builder.create();
	    // Window size and gravity are set on the created dialog before show so it appears wrapped
	    // and centered.
	    dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
	    dialog.getWindow().setGravity(Gravity.CENTER);			
	    dialog.show();	
	}	
}
