/*
 * Shows the articles from a customer's previous orders, which are rows of the vbarrido view
 * matched on company, customer and tariff, in a RecyclerView. The list can be narrowed by a family
 * picked in a sliding drawer and by a search text. onCreate reads the customer, tariff and order
 * id from the arguments. onViewCreated wires the drawer, family list, search box, select-all
 * checkbox and add button, builds the adapter with the order's cart items and posts the first
 * refresh. Each refresh calls createCursor, which picks one of four queries, and refreshList,
 * which posts the cursor swap to the UI thread. Checked article ids are kept in the adapter.
 */
package com.brivivik.cocosales.customer;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.adapters.FamilyIndexableAdapter;
import com.brivivik.cocosales.adapters.OnItemClickListenerViewHolder;
import com.brivivik.cocosales.adapters.PreviousOrdersFilterableAdapter;
import com.brivivik.cocosales.article.ArticleUtils;
import com.brivivik.cocosales.article.IAddAllSelectedListener;
import com.brivivik.cocosales.article.ICartItemListener;
import com.brivivik.cocosales.article.IOrderListener;
import com.brivivik.cocosales.article.ISelectedListItemActivityListener;
import com.brivivik.cocosales.components.IndexableListView;
import com.brivivik.cocosales.customer.interfaces.OnItemCheckListener;
import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.model.SelectedItem;
import com.brivivik.cocosales.order.OrderUtils;
import com.brivivik.cocosales.sqlite.PreventaSQLiteManager;
import com.brivivik.cocosales.util.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.valrotia.mobile.context.ContextManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CustomerPreviousOrderListFragment extends  Fragment implements OnItemClickListenerViewHolder,
		ICartItemListener, IOrderListener, OnItemCheckListener {
	
	/**
	 * Family code used as the codfamilia condition in createCursor; null means no family
	 * condition, which is also what choosing the "all" entry produces.
	 */
	protected String familyGroup;
	
	protected String codCliente, codTarifa;
	
	/**
	 * Only read when onViewCreated loads the cart items for the adapter, so it must be set before
	 * the view is created to take effect.
	 */
	private int orderId = -1;
	
	/**
	 * Set true and false by the drawer's open and close listeners.
	 */
	protected boolean sliderOpened =false;
	
	/**
	 * True only when the MODO_FUNCIONAMIENTO preference is "PP"; a missing preference counts as
	 * "PC", giving false.
	 */
	protected boolean modo_pp;
	
	/**
	 * Receives item clicks and long clicks; onClick and onLongClick call it without a null check,
	 * so it must be set before the user can tap a row.
	 */
	ISelectedListItemActivityListener callback;
	
	/**
	 * Optional; when null, the add button only toggles its own enabled state.
	 */
	IAddAllSelectedListener callbackAddAll;
		
	protected SlidingDrawer slidingDrawer;
	
	protected EditText etSearchView;
	
	protected Button butClearSearch;
	
	protected IndexableListView listFamiliesGroup;
	
	private Cursor cursor;
	
	private RecyclerView listRecyclerView;
	
	/**
	 * Declared as a plain adapter but always created as a PreviousOrdersFilterableAdapter, which
	 * every cast in this class relies on.
	 */
	private RecyclerView.Adapter adapter;
	
	private TextView tvLoading;
	
	private CheckBox checkSelectUnselect;
	
	private FloatingActionButton butAddSelectedToOrder;
	
    private View rootView;
	

	public CustomerPreviousOrderListFragment() {
		
	}
	
	public void setArticleListListener(ISelectedListItemActivityListener callback){
		this.callback = callback;
	}
	
	public void setAddAllSelectedToOrderListener(IAddAllSelectedListener callbackAddAll){
		this.callbackAddAll = callbackAddAll;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 
		 // The fragment must be created with arguments. Bundle.getInt returns 0 when "orderid" is
		 // absent, which replaces the field's -1 default.
		 Bundle args = getArguments();
		 // Obtenemos los parámetros de filtrado, codcliente y codtarifa
		 codTarifa = args.getString("codtarifa");
		 codCliente = args.getString("codcliente");
		 orderId = args.getInt("orderid");
		 modo_pp = PreferenceManager.getDefaultSharedPreferences(
				getActivity()).getString("MODO_FUNCIONAMIENTO", "PC").equals("PP");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		 rootView = inflater.inflate(R.layout.fragment_customer_previous_orders_list, container, false);
		 return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Changing the id after onViewCreated does not reload the adapter's cart items; setCartItems
	 * is the way to update them.
	 */
	@Override
	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}	
	   
    /**
	* {@inheritDoc}
	*/
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	
    	super.onViewCreated(view, savedInstanceState);
		
    	this.slidingDrawer = (SlidingDrawer) rootView.findViewById(R.id.sliding_drawer);
    	
    	// The open and close listeners are attached only when the layout contains the drawer.
    	if(this.slidingDrawer!=null){
    		this.slidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
    			@Override
    			public void onDrawerOpened() {
    				slidingDrawer.setClickable(true);
    				sliderOpened=true;
    			}
    		});
    		
    		this.slidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
   			
    			@Override
    			public void onDrawerClosed() {
    				slidingDrawer.setClickable(false);
    				sliderOpened=false;
    			}
    		});    		
    	}
		
		// Obtenemos la familia seleccionada por defecto del objeto data
    	familyGroup = Data.Families.getCurrentFamily();
		
		// The current family's description is written vertically on the drawer handle. If that
		// description equals the family_all text, the code filter is dropped and the null value is
		// stored back into Data, so later screens also see "no family".
		if(familyGroup!=null){
			String desc = Data.Families.getFamilyDescription(familyGroup);
			// Ponemos esa familia en la etiqueta inferior del panel deslizante
			String handleText =  Utils.transformTextVertical(getResources().getString(R.string.family_text)+desc);
			((Button)this.slidingDrawer.getHandle()).setText(handleText);
			
			if(getResources().getString(R.string.family_all).equalsIgnoreCase(desc))
				familyGroup = null;
			
			Data.Families.setCurrentFamily(familyGroup);
				
		}
		// Seleccion de familia en PC
		this.listFamiliesGroup = (IndexableListView)rootView.findViewById(R.id.list_family_group);
		if(this.listFamiliesGroup!=null){
			// The family list is sorted with blank descriptions removed, and the "all" text is
			// inserted at position 0, ahead of the sorted names.
			ArrayList<String> famGroupList = Data.Families.getFamilyDescriptions();
			Collections.sort(famGroupList);
			famGroupList.removeAll(Collections.singleton(""));
			famGroupList.add(0, getResources().getString(R.string.family_all));
			this.listFamiliesGroup.setAdapter(new FamilyIndexableAdapter(getActivity(), android.R.layout.simple_list_item_1, famGroupList));
			this.listFamiliesGroup.setFastScrollEnabled(true);

			this.listFamiliesGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,  
						int position, long id) {
					// The row text is a description. setCurrentFamilyGroup maps it, and the
					// matching family code is then read back from Data.
					String selectedFamilyGroup = ((TextView)view).getText().toString();
					// Seteamos la familia seleccionada en el objeto data
					Data.Families.setCurrentFamilyGroup(selectedFamilyGroup);

					familyGroup = Data.Families.getCurrentFamily();
					String handleText =  Utils.transformTextVertical(getResources().getString(R.string.family_text)+selectedFamilyGroup);
					((Button)slidingDrawer.getHandle()).setText(handleText);
					
					// Only the customer_all text clears the family filter on this path.
					if(getResources().getString(R.string.customer_all).equalsIgnoreCase(selectedFamilyGroup))
						familyGroup = null;
					//Actualizamos el listado
					refreshList();
					
					// Ocultamos el panel deslizante
					slidingDrawer.getHandle().performClick();
				}
			});
		}
		
		// The loading label stays visible until refreshList posts it to GONE.
		tvLoading = (TextView)rootView.findViewById(R.id.tv_loading);
		tvLoading.setVisibility(View.VISIBLE);
		// Referencia al boton de enviar a pedido
		this.butAddSelectedToOrder = (FloatingActionButton)rootView.findViewById(R.id.but_add_selected_to_order);
		
		this.butAddSelectedToOrder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The button is disabled while the checked ids are handed to the listener and is
				// re-enabled afterwards.
				view.setEnabled(false);
				if(callbackAddAll!=null){
					List<Integer> selectedIds = ((PreviousOrdersFilterableAdapter)adapter).getCheckedArticles();
					callbackAddAll.addAllSelected(selectedIds);
					// Deseleccionar todo
					checkSelectUnselect.setChecked(false);
					((PreviousOrdersFilterableAdapter)adapter).setCheckedArticles(new ArrayList<Integer>());
				}
				view.setEnabled(true);
			}
		});
		// Check selectUnselect all
		checkSelectUnselect = (CheckBox)rootView.findViewById(R.id.selectUnselectAll);
		checkSelectUnselect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				List<Integer> selectedIds = new ArrayList<Integer>();
				// "Select all" runs createCursor with the current family and search text, so only
				// the rows now matching the filters get checked; unchecking sets an empty list.
				if(isChecked) selectedIds = ArticleUtils.getArticleIdsFromBarrido(createCursor());
				((PreviousOrdersFilterableAdapter)adapter).setCheckedArticles(selectedIds);
			}
		});
		
		// RecyclerView adapter y layout_manager
		this.listRecyclerView = (RecyclerView) rootView.findViewById(R.id.rv_previous_orders_list);
		this.listRecyclerView.setHasFixedSize(true);

	    // The adapter gets the cart items of orderId once here; setCartItems replaces them later.
	    List<String> cartItems = OrderUtils.getCartItems(orderId);
	    adapter = new PreviousOrdersFilterableAdapter(getActivity(), this, this, cartItems);
	    listRecyclerView.setAdapter(adapter);
        listRecyclerView.setItemViewCacheSize(50);
        listRecyclerView.setDrawingCacheEnabled(true);

		 // Posted so that it runs after the view is attached, when the handlers refreshList posts
		 // to exist. It also runs after etSearchView is assigned further down, which createCursor
		 // reads.
		 view.post(new Runnable() {
	         @Override
	         public void run() {
	        	 refreshList();
	         }
		 });
		
		this.butClearSearch = (Button) rootView.findViewById(R.id.butClearSearch);
		this.butClearSearch.setVisibility(View.GONE);
		// Clearing the text fires the TextWatcher, which hides this button and schedules a
		// refresh.
		this.butClearSearch.setOnClickListener(view1 -> etSearchView.getHandler().post(()->{
			etSearchView.setText("");
		}));
		

		this.etSearchView = (EditText)rootView.findViewById(R.id.et_search);
		this.etSearchView.addTextChangedListener(new TextWatcher() {
			
			// The watcher's single timer, replaced on every text change.
			private Timer timer;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(etSearchView.getText().length()==0) {
					butClearSearch.setVisibility(View.GONE);
				}else{
					butClearSearch.setVisibility(View.VISIBLE);
				}

				// Each change cancels the previous Timer, starts a new one and refreshes after
				// 200 ms on that timer's thread. Quick typing runs one query after the last
				// change. View updates are posted through view handlers because this thread cannot
				// touch views.
				if (timer != null) timer.cancel();
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// The label is shown through its handler because this code runs on the
						// timer thread.
						if(tvLoading!=null && tvLoading.getHandler()!=null){
							tvLoading.getHandler().post(new Runnable() {
								@Override
								public void run() {
									tvLoading.setVisibility(View.VISIBLE);
								}
							});
						}
						// The query runs on the timer thread; only the cursor swap and the label
						// change are posted to the views.
						refreshList();
					}
				}, 200);
				
			}
		});
    }
    
	
	/**
	 * Builds one of four queries from familyGroup and the search text. Every query is restricted
	 * to the company, customer and tariff and sorted by orden descending, and the caller receives
	 * the open cursor. Search text is uppercased and wrapped for LIKE against the uppercased code,
	 * name and price; for example, "cola" becomes "%COLA%" in all three placeholders. All values
	 * are bound as arguments.
	 */
	public Cursor createCursor(){
		String filter = null;
		filter = this.etSearchView.getText().toString();
		
		Number empresa = Data.Companies.getCurrentCompany(new WeakReference<>(getActivity()));  

		SQLiteDatabase sqlDB = ((PreventaSQLiteManager)ContextManager.get("sqlite_local"))
				.getApplicationDatabase();
			
		if (familyGroup == null){			
			// Sin familia seleccionada.
			if(filter != null && filter.length()>0)
				// Filtro por texto. Sin familia seleccionada.
				return sqlDB.rawQuery("select id, idarticulo, codarticulo, articulo, pvp, obs from vbarrido where idej = ? and codcliente = ? and codtarifa = ? and "
								+ "(upper(codarticulo) LIKE ? or upper(articulo) LIKE ? or upper(pvp) LIKE ?) order by orden DESC", 
						new String[]{String.valueOf(empresa), codCliente, codTarifa, "%"+filter.toUpperCase()+"%", "%"+filter.toUpperCase()+"%", "%"+filter.toUpperCase()+"%"});
			 else //Sin filtro por texto y sin familia
				return sqlDB.rawQuery("select id, idarticulo, codarticulo, articulo, pvp, obs from vbarrido where idej = ? and codcliente = ? and codtarifa = ? order by orden DESC",
						new String[]{String.valueOf(empresa), codCliente, codTarifa});
		}
		//Con familia seleccionada
		else if (filter != null && filter.length()>0)
			//Con familia seleccionada y con filtro por texto.
			return sqlDB.rawQuery("select id, idarticulo, codarticulo, articulo, pvp, obs from vbarrido where idej = ? and codcliente = ? and codtarifa = ? and "
					+ "(upper(codarticulo) LIKE ? or upper(articulo) LIKE ? or upper(pvp) LIKE ?) and codfamilia = ? order by orden DESC", 
			new String[]{String.valueOf(empresa), codCliente, codTarifa, "%"+filter.toUpperCase()+"%", "%"+filter.toUpperCase()+"%", "%"+filter.toUpperCase()+"%", familyGroup});
		else {
			// Con familia seleccionada y sin filtro por texto 
			return sqlDB.rawQuery("select id, idarticulo, codarticulo, articulo, pvp, obs from vbarrido where idej = ? and codcliente = ? and codtarifa = ? and codfamilia = ? order by orden DESC",
					new String[]{String.valueOf(empresa), codCliente, codTarifa, familyGroup});
		}
	}
	
	/**
	 * The cursor field is updated at once. The adapter swap and the hiding of the label happen
	 * only if each view currently has a handler; otherwise the new cursor is not shown.
	 */
	public void refreshList(){
		final Cursor newCursor = createCursor();
		cursor = newCursor;
		if (newCursor != null) {
			if(listRecyclerView != null && listRecyclerView.getHandler()!=null){
				listRecyclerView.getHandler().post(new Runnable() {
		            @Override
		            public void run() {
		            	((PreviousOrdersFilterableAdapter)adapter).swapCursor(newCursor);
		            }
		        });
			}
			if(tvLoading!=null && tvLoading.getHandler()!=null){
				tvLoading.getHandler().post(new Runnable() {
		            @Override
		            public void run() {
		                tvLoading.setVisibility(View.GONE);
		            }
		        });
			}
		}
	}

	@Override
	public void onClick(RecyclerView.ViewHolder view, SelectedItem item,
			int position) {
		this.callback.onArticleClicked(view, item, position);
	}

	@Override
	public boolean onLongClick(RecyclerView.ViewHolder view, SelectedItem item,
			int position) {
		this.callback.onArticleLongClicked(view, item, position);
		// Returning true consumes the long click so it is not treated as a normal click.
		return true;
	}

	@Override
	public void notifyArticlesChecked(List<Integer> ids) {
		// The add button is shown while at least one article is checked and hidden when the list
		// is empty.
		if (ids.size() > 0) this.butAddSelectedToOrder.show();
		else this.butAddSelectedToOrder.hide();
	}
	
	@Override
	public void setCartItems(List<String> items) {
		// Calls made before onViewCreated creates the adapter are ignored.
		if (adapter != null) {
			((PreviousOrdersFilterableAdapter)adapter).setCartItems(items);
		}
	}
	
	public RecyclerView.Adapter getAdapter(){
		return adapter;
	}
}
