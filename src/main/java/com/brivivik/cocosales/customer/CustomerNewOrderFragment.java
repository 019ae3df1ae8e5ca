/*
 * Shows and edits one sales document for the customer currently selected in Data.Customer. It sets
 * up the header fields (service date, footer discount, order number, observations and payment
 * method), a RecyclerView of document lines and the running total. Changes made in the header are
 * not saved here; they are passed to the IChangeOrderListener given through
 * setOrderHeaderListener. refresh(id) reloads the lines and the header from the local SQLite views
 * vlineas and vdocumentos and then recomputes the total. The finish button opens a confirmation
 * dialog that finalizes the document through OrderUtils, can print it, and then returns to
 * CustomerListActivity.
 */
package com.brivivik.cocosales.customer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.adapters.LineFilterableAdapter;
import com.brivivik.cocosales.adapters.OnItemClickListenerViewHolder;
import com.brivivik.cocosales.article.IChangeOrderListener;
import com.brivivik.cocosales.article.IRefresher;
import com.brivivik.cocosales.components.AlertDialogButtons;
import com.brivivik.cocosales.components.BarcodeReadSummaryFragmentDialog;
import com.brivivik.cocosales.components.DateField;
import com.brivivik.cocosales.components.DatePickerFragmentDialog;
import com.brivivik.cocosales.components.DiscountField;
import com.brivivik.cocosales.components.NumPedidoField;
import com.brivivik.cocosales.components.ObsFragmentDialog;
import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.model.SelectedItem;
import com.brivivik.cocosales.order.OrderTaxes;
import com.brivivik.cocosales.order.OrderUtils;
import com.brivivik.cocosales.sqlite.PreventaSQLiteManager;
import com.brivivik.cocosales.sync.SyncDownSettings;
import com.brivivik.cocosales.util.Utils;
import com.brivivik.cocosales.util.print.Printer;
import com.valrotia.mobile.context.ContextManager;
import com.valrotia.mobile.db.entity.EntityResult;
import com.valrotia.mobile.field.TextDataField;
import com.valrotia.mobile.task.ExecuteBaseTask;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

/**
 * Acts as the click listener for the line adapter, where a tap on a line deletes it. As an
 * IRefresher it is reloaded by document id.
 */
public class CustomerNewOrderFragment extends Fragment implements OnItemClickListenerViewHolder, IRefresher {

	protected TextDataField dateField;
    protected  DateField dateServiceField;
    protected DiscountField discountField;
	protected NumPedidoField textNumPedido;

	protected View rootView;

	protected ObsFragmentDialog obsFragmentDialog;
	protected BarcodeReadSummaryFragmentDialog fragmentBarcodeReadsSummary;
    protected TextView textDescFpago;
    protected TextView textCodexFpago;

    protected TextView textObs;
	protected Button butBarcodeReads;
	protected Button butFinishDoc;
	protected TextView dtoHeader;
	protected TextView pvpHeader;
	protected TextView totalHeader;
	/**
	 * {@link RecyclerView.Adapter} that displays the document lines.
	 */
	private RecyclerView.Adapter adapter;
	protected TextView labelOrder;
	protected TextView totalLabel;
	protected TextView totalField;
	protected TextView totalDivisa;
	protected TextView textNomcom;
	protected Button butObs;

	protected SharedPreferences prefs;
	protected DialogInterface.OnClickListener dialogYesNo;
	private RecyclerView listRecyclerView;
	/**
	 * Id of the document being edited. Any value of zero or less means no document exists yet, and
	 * refresh then skips every query. The value is also what the barcode summary dialog and
	 * OrderUtils.finishDocument receive.
	 */
	protected int iddoc = -1;
	protected Dialog dialog = null;
	private TextView tvLoading;
	/**
	 * Set through setOrderHeaderListener. The discount, date and order-number listeners call it
	 * without a null check, so it must be assigned before the user edits those fields. The
	 * observations dialog and line clicks do check it for null.
	 */
	protected IChangeOrderListener callback;
	protected int offsetOrderHours = 20;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.rootView = inflater.inflate(R.layout.fragment_customer_new_order, container, false);
		return this.rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}

	/**
	 * Must be called before the user can change the discount, service date or order number,
	 * because those listeners dereference the callback directly.
	 */
	public void setOrderHeaderListener(IChangeOrderListener listener){
		this.callback = listener;
	}

	/**
	 * Inicializar spinners, adaptadores, etc.
	 *
	 * @param view
	 * @param savedInstanceState
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
		Bundle b = getArguments();
		// Reads the arguments bundle with getArguments() and no null check, so the fragment must
		// be created with arguments. desTarifa is passed on to the line adapter, and doctypename,
		// obs and fpago fill the header views.
		String codTarifa = getArguments().getString("codtarifa");
		String desTarifa = getArguments().getString("tarifa", null);
		Boolean recargo = getArguments().getInt("recargo", 0) == 1;
		String codCliente = getArguments().getString("codcliente");
		String desCliente = getArguments().getString("descripcion", "");
		String docTypeName = getArguments().getString("doctypename", "");
		String obs = getArguments().getString("obs", "");
		String fpago = getArguments().getString("fpago", "");

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		//Label de totales.
		totalLabel = (TextView) rootView.findViewById(R.id.total_label);
		totalDivisa = (TextView) rootView.findViewById(R.id.total_symbol);
		// The currency symbol comes from the DIVISA preference and defaults to the euro sign when
		// that key is missing.
		String symbol = prefs.getString("DIVISA", "\u20ac");
		totalDivisa.setText(symbol);
		textCodexFpago = (TextView) rootView.findViewById(R.id.fpago);
		textDescFpago = (TextView) rootView.findViewById(R.id.textFpago);

		textNomcom = (TextView) rootView.findViewById(R.id.nomcom);

		//Num. pedido
		textNumPedido = (NumPedidoField) rootView.findViewById(R.id.num_pedido);
		boolean mostrar_num_pedido = prefs.getBoolean("MOSTRAR_NUM_PEDIDO", SyncDownSettings.DEFAULT_MOSTRAR_NUM_PEDIDO);
		if (!mostrar_num_pedido) {
			textNumPedido.setVisibility(View.GONE);
		}

		discountField = (DiscountField) rootView.findViewWithTag("discount");
		totalField = (TextView) rootView.findViewWithTag("total_order");

		//Se puede hacer descuento a pie de documento?
		boolean permitirDescuentoPie = prefs.getBoolean("PERMITIR_DTO_PIE", SyncDownSettings.DEFAULT_PERMITIR_DTO_PIE);
		//Modo de funcionamiento (preventa web o pc)?
		String modoFuncionamiento = prefs.getString("MODO_FUNCIONAMIENTO", "PC");
		// In PP mode the total field and its label are hidden. Any other mode value, including the
		// default "PC", keeps them visible.
		boolean isModoPP = modoFuncionamiento.equals("PP");


		if (!permitirDescuentoPie) {
			discountField.setVisibility(View.GONE);
		}

		if (isModoPP) {
			if (totalField != null) {
				totalField.setVisibility(View.GONE);
			}
			if (totalLabel != null) {
				totalLabel.setVisibility(View.GONE);
			}
		}

		// Starts with the selected customer's "dto" value as the default footer discount. For
		// example, "5" becomes 5.0, and a value that does not parse becomes 0.0. If the key is
		// missing, the field is left as it is.
		if(discountField != null){
			//Establecemos el descuento del cliente por defecto.
			Object oDto = Data.Customer.getCustomerDataSelected().get("dto");
			if(oDto != null){
				Double dto;
				try {
					dto = Double.parseDouble(oDto.toString());
				} catch (Exception e) {
					dto = 0.0;
				}
				discountField.setValue(dto);
			}
		}

		discountField.setDtoDialogFragmentListener(new DiscountField.DtoDialogFragmentListener() {
			@Override
			public void dtoDialogFragmentSet(double dto) {
				// Negative values are not passed on, while zero is. This lets the dialog signal
				// "no value" without clearing the order discount.
				if(dto >= 0){
					callback.orderDtoChanged(dto);
				}

			}
		});

		dateServiceField = (DateField) rootView.findViewWithTag("fechaservir");
		dateServiceField.setDateDialogFragmentListener(new DatePickerFragmentDialog.DateDialogFragmentListener() {
			@Override
			public void dateDialogFragmentDateSet(Calendar calendar) {
				// A null calendar is ignored, so the callback only ever receives a real date.
				if(calendar != null){
					callback.orderFechaServirChanged(calendar.getTime());
				}
			}
		});

		textNumPedido = (NumPedidoField) rootView.findViewWithTag("num_pedido");
		textNumPedido.setNumPedidoListener(new NumPedidoField.NumPedidoListener() {
			@Override
			public void numPedidoSet(String numPedido) {
				// A null order number is not forwarded, whereas an empty string is.
				if(numPedido != null){
					callback.orderNumPedidoChanged(numPedido);
				}
			}
		});

		//Leer códigos de barras
		butBarcodeReads = (Button) rootView.findViewById(R.id.barcode_read_button);
		butBarcodeReads.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The dialog is created once and kept across configuration changes. Its arguments
				// are replaced on every click with the current iddoc, so it always shows reads for
				// the document loaded last, or "-1" before any refresh with a positive id.
				if (fragmentBarcodeReadsSummary == null) {
					fragmentBarcodeReadsSummary = BarcodeReadSummaryFragmentDialog.newInstance();
					fragmentBarcodeReadsSummary.setRetainInstance(true);
				}
				Bundle bundle = new Bundle();
				bundle.putString("iddoc", String.valueOf(iddoc));

				fragmentBarcodeReadsSummary.setArguments(bundle);
				fragmentBarcodeReadsSummary.show(getActivity().getSupportFragmentManager(), "barcodelinesummary");
			}
		});

		//TODO: El label debería mostrar el nombre del cliente.
		labelOrder = (TextView) rootView.findViewById(R.id.laber_add_to_order);
		// Both lookups are called only for their effects inside Data.Order, because their results
		// are thrown away. The label itself shows the doctypename argument.
		Data.Order.getDocDesc();

		Data.Order.getOrderSelected();
		labelOrder.setText(docTypeName);

		textObs = (TextView)rootView.findViewWithTag("obs");
		textObs.setText(obs);
        textCodexFpago = (TextView) rootView.findViewWithTag("fpago");
        textCodexFpago.setText(fpago);
        // The payment-method description is looked up from its code, and the code is shown in a
        // separate view.
        String descFpago = OrderUtils.getFPagoDesc(fpago,new WeakReference<>(getActivity()));
		textDescFpago.setText(descFpago);

		butObs = (Button) rootView.findViewWithTag("butobs");
		butObs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Like the barcode dialog, this one is created once and retained. It is pre-filled
				// from the current observations and payment-code views, and its confirmation
				// listener is set again after every show. A positive answer updates all three
				// views first and then notifies the callback.
				if (obsFragmentDialog == null) {
					obsFragmentDialog = ObsFragmentDialog.newInstance();
					obsFragmentDialog.setRetainInstance(true);
				}
				Bundle args = new Bundle();
				args.putString("obs", textObs.getText().toString());
				args.putString("fpago", textCodexFpago.getText().toString());

				obsFragmentDialog.setArguments(args);
				obsFragmentDialog.show(((AppCompatActivity)getActivity()).getSupportFragmentManager(), "obs");
				obsFragmentDialog.setConfirmationDialogFragmentListener(new ObsFragmentDialog.ConfirmationDialogFragmentListener() {
					@Override
					public void onPositiveClick(String obs, String fpago, String desFpago) {
						textObs.setText(obs);
						textDescFpago.setText(desFpago);
						textCodexFpago.setText(fpago);
						if (callback != null) {
							callback.orderObsFpagoChanged(obs, fpago);
						}

					}

					@Override
					public void onNegativeClick() {
					}
				});
			}
		});

		// Set the adapter
		tvLoading = (TextView) rootView.findViewById(R.id.tv_loading);
		tvLoading.setVisibility(View.VISIBLE);
		listRecyclerView = (RecyclerView) rootView.findViewById(R.id.rv_lines_list);
		// Passes this fragment as the item click listener, so taps on lines reach onClick below.
		adapter = new LineFilterableAdapter(getActivity(), this, desTarifa);
		listRecyclerView.setAdapter(adapter);

		//Devolvemos el código de la compañia actual.
		Number idej = Data.Companies.getCurrentCompany(new WeakReference<>(getActivity()));

		//Si tenemos un pedido en curso, cargamos la lista de líneas.
		refresh(this.iddoc);

		// The total is computed here even when no document is loaded, which means
		// OrderUtils.calculateTotalOrder also receives -1.
		this.totalField.setText(String.valueOf(recalculateTotal()));

		//Establecemos el nombre del cliente.
		Object oNomcom = Data.Customer.getCustomerDataSelected().get("nomcom");
		// Falls back to the fiscal name ("nomfis") when the customer has no trade name ("nomcom").
		if(oNomcom == null && Data.Customer.getCustomerDataSelected().get("nomfis") != null){
			oNomcom = Data.Customer.getCustomerDataSelected().get("nomfis").toString();
		}

		if(oNomcom != null){
			textNomcom.setText(oNomcom.toString());
		}

		butFinishDoc = (Button) rootView.findViewWithTag("finishdoc");
		// The finish button is optional in the layout. Without it, the save dialog is never opened
		// from here.
		if (butFinishDoc != null) {
			butFinishDoc.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					configureSaveDocYesNoDialog();
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void refresh(int _id) {

		this.iddoc = _id;

		if (_id > 0){ //If not preload

			PreventaSQLiteManager pSQLManager = (PreventaSQLiteManager) ContextManager.get("sqlite_local");
			SQLiteDatabase db = pSQLManager.getApplicationDatabase();

			//Load doc lines
			Cursor pCursor = db.rawQuery("select id, iddoc, codarticulo, articulo, coduv, uds, uds2, coduv2, pvp, dto, obs, codtarifa, idej, tipoimpositivo, codtipoimp, tipo, recargo, lote, coste, dtomax, fechainicio, idarticulo, fcad from vlineas where iddoc = ? order by id DESC", new String[]{String.valueOf(this.iddoc)});

			if (pCursor != null) {
				((LineFilterableAdapter) adapter).swapCursor(pCursor);
				tvLoading.setVisibility(View.GONE);
			}

			//Load doc data.
			pCursor = db.rawQuery("select id, codex, fecha, coddele, fechainicio, idej, estado, tipodoc, tipodocumento, codcliente, nomcom, obs, fechaservir, dto, descripcion, codtarifa, fpago, horaservir, coordenadas, num_pedido from vdocumentos where id = ? order by id ASC", new String[]{String.valueOf(this.iddoc)});

			// The header is applied only when exactly one row matches. Otherwise the views keep
			// their earlier values.
			if (pCursor != null && pCursor.getCount() == 1) {
				pCursor.moveToFirst();

				String fechaservir = pCursor.getString(12);

				if (dateServiceField != null) {
					// The service date is expected as "yyyy-MM-dd HH:mm:ss". If parsing fails,
					// including for a missing value, the field falls back to the current date and
					// time created just above.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date date = new Date();
					try {
						date = sdf.parse(fechaservir);
					} catch (Exception e) {
					}
					dateServiceField.setValue(date);
				}

				double discount = pCursor.getDouble(13);
				if (discountField != null) {
					discountField.setValue(String.valueOf(discount));
				}

				String obs = pCursor.getString(11);
				if (textObs != null) {
					textObs.setText(obs);
				}

				String fpago = pCursor.getString(16);
				if (textCodexFpago != null) {
					textCodexFpago.setText(fpago);
				}

				String num_pedido = pCursor.getString(19);//num_pedido
				if (textNumPedido != null) {
					textNumPedido.setText(num_pedido);
				}
			}

			// Only the header cursor is closed here. The lines cursor is still in use by the
			// adapter.
			if (pCursor != null) {
				pCursor.close();
			}

			//Recalculate total
			double total = recalculateTotal();
			// The discount field is given the taxable base, not the displayed total. For "F" and
			// "A" documents the displayed total includes taxes, so the two numbers differ.
			double baseTotal = OrderUtils.calculateTotalOrder(this.iddoc).getTotalBase();

			this.discountField.setTotalToDiscount(baseTotal);

			this.totalField.setText(String.valueOf(total));

		}else{
			tvLoading.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills a line's tax fields (tipo, codtipoimp, tipoimpositivo, recargo) from the article data
	 * for the line's article code and tariff. The article is looked up first in Data.Articles. If
	 * it is not there, it comes from varticulos for the current company, and exactly one matching
	 * row must exist. Otherwise the user sees an error toast and the fields are taken from an
	 * empty table.
	 */
	protected void insertTaxTypes(Hashtable<Object, Object> lineValues) {

		Number idej = Data.Companies.getCurrentCompany(new WeakReference<>(getActivity()));

		//Obtenemos el artículo, ya tenemos el tipo impositivo + recargo calculado.
		String codTarifa = (String) lineValues.get("codtarifa");
		// Tariff code "E" is replaced by the document's own tariff before the article lookup. Any
		// other code is used unchanged.
		if ("E".equals(codTarifa)) {
			// Pedido directo
			codTarifa = Data.Order.getDocCodTarifa();
		}

		//Cogemos el artículo también para calcular el IVA (con/sin recargo) y asociar los descuentos correspondientes a la línea.
		String codarticulo = (String) lineValues.get("codarticulo");
		Data.CodexRateItem codexRateItem = new Data.CodexRateItem(codarticulo, codTarifa);
		Hashtable<Object, Object> htArticle = Data.Articles.getArticle(codexRateItem);

		//Si no está estará en la tabla temporal.
		if (htArticle == null) {
			htArticle = new Hashtable<Object, Object>();
			PreventaSQLiteManager pSQLManager = (PreventaSQLiteManager) ContextManager.get("sqlite_local");
			EntityResult arResult = pSQLManager.execRawQuery("select * from varticulos where idej=? and codex=? and codtarifa=?", new String[]{idej.toString(), codarticulo, codTarifa});

			if (arResult != null && arResult.calculateRecordNumber() == 1) {
				htArticle = arResult.getRecordValues(0);
			} else {
				Toast.makeText(getActivity(), "ERROR EL PEDIDO NO SE HA GRABADO!! No se han podido calcular los tipos impositivos para el artículo.", Toast.LENGTH_LONG).show();
			}
		}

			lineValues.put("tipo", htArticle.get("tipo"));
			lineValues.put("codtipoimp", htArticle.get("codtipoimp"));
			lineValues.put("tipoimpositivo", htArticle.get("tipoimpositivo"));
			lineValues.put("recargo", htArticle.get("recargo"));
	}

	/**
	 * Hook method called when pressing finish document button
	 * @param calculateTaxes
	 */
	protected void finishDocument(boolean calculateTaxes) {
        this.finishDocument();
    }

	/**
	 * Wraps the id returned by OrderUtils.finishDocument. A negative result becomes null, which
	 * the save-and-print button treats as "do not print".
	 */
	protected Object finishDocument(){
		int doc = OrderUtils.finishDocument(iddoc, new WeakReference<>(getActivity()));
		if (doc < 0) {
			return null;
		}else{
			return doc;
		}
	}

	/**
	 * Pre-carga de artículos.
	 */
	protected void preloadArticles() {
		//Precarga de artículos
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		boolean permitirCodBarras = preferences.getBoolean("PERMITIR_CODIGOS_BARRAS", SyncDownSettings.DEFAULT_PERMITIR_CODIGOS_BARRAS);

		//Modo de funcionamiento (preventa web o pc)?
		String modoFuncionamiento = preferences.getString("MODO_FUNCIONAMIENTO", "PC");
		boolean isModoPP = modoFuncionamiento.equals("PP");

		String selectedRateCode = Data.Customer.getCustomerDataSelected().get("codtarifa").toString();
		String selectedRateName = Data.Rates.getRateDescription(
				selectedRateCode);

		EntityResult articles = Data.Articles.getArticlesRate(selectedRateCode);

		if ((articles == null || articles.calculateRecordNumber() == 0)) {
			Bundle args = new Bundle();
			args.putString("messageDialog", getResources().getString(R.string.articles_querying));
			ExecuteBaseTask task = new ExecuteBaseTask(getActivity(),
					args) {

				@Override
				protected void onPreExecute() {
					// The progress dialog is stored in the shared dialog field and also passed to
					// Data.Articles.loadArticles, which receives it while the download runs.
					dialog = new ProgressDialog(context, R.style.CocoThemeWaitDialog);
					dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					dialog.getWindow().setGravity(Gravity.CENTER);
					((ProgressDialog) dialog).setIndeterminate(true);
					((ProgressDialog) dialog).setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.wait));
					((ProgressDialog) dialog).setMessage("");
					dialog.setCancelable(false);
					dialog.show();
				}

				@Override
				protected EntityResult doInBackground(Intent... arg0) {
					EntityResult articulos = null;

					try {
						Number idej = Data.Companies.getCurrentCompany(new WeakReference<>(CustomerNewOrderFragment.this.getActivity()));

						//Will download articles.
						Data.Articles.loadArticles(selectedRateCode, CustomerNewOrderFragment.this.getActivity(), dialog, idej);

						// Reads the articles back from Data.Articles after loading them, so the
						// per-article rates and barcodes below are based on what is now cached.
						articulos = Data.Articles.getArticlesRate(selectedRateCode);

						// Per-article rates are loaded only outside PP mode. Barcodes are loaded
						// only when the PERMITIR_CODIGOS_BARRAS preference allows them. Both steps
						// need a non-null article result.
						if (!isModoPP && articulos != null) {
							// Cargamos las tarifas por código de artículo
							ArrayList nameCodex = (ArrayList) articulos.get("codex");
							Utils.loadRates(nameCodex, new WeakReference<>(CustomerNewOrderFragment.this.getActivity()));
						}

						//Load ean's
						if (permitirCodBarras && articulos != null) {
							Data.Barcodes.initialize(idej);
						}

						return articulos;
					} catch (Exception e) {
						Log.e(this.getClass().getName(), "Error loading articles", e);
						articulos = null;
					}

					return articulos;
				}

				@Override
				protected void onPostExecute(EntityResult result) {
					super.onPostExecute(result);
				}
			};
			task.execute();
		} else {
			//Já teníamos artículos
			if (CustomerUtils.hasSpecialPrices(new WeakReference<>(getActivity()))) {
				// Cargamos los artículos con precio especial
				ArrayList nameCodex = (ArrayList) articles.get("codex");
				Utils.loadSpecialPrices(nameCodex, new WeakReference<>(getActivity()));
			}
		}
	}

	/**
	 * Calculate the document total.
	 */
	public Double recalculateTotal() {

		// For "F" and "A" documents the total includes taxes, and for every other type it is the
		// taxable base. For example, with a base of 100 and taxes of 21, an "F" document shows 121
		// and any other type shows 100.
		OrderTaxes orderTaxes = OrderUtils.calculateTotalOrder(iddoc);

		if ("F".equals(Data.Order.getDocType())
			|| "A".equals(Data.Order.getDocType())) {
			return orderTaxes.getTotalWithTaxes();
		} else {
			return orderTaxes.getTotalBase();
		}
	}

	/**
	 * Builds the finish confirmation dialog. Its message shows the service date together with its
	 * upper-cased day name. Printable types ("F", "A") also get a save-and-print button. The
	 * positive button saves and opens the customer list, and cancel does nothing.
	 */
	protected void configureSaveDocYesNoDialog(){
		AlertDialog.Builder builder =
				new AlertDialogButtons(getActivity(), R.style.CocoThemeWaitDialog);

		// Only "F" and "A" documents can be printed
		boolean permitirImpresion = "F".equals(Data.Order.getDocType()) || "A".equals(Data.Order.getDocType());

		String dateService = Utils.getNameOfDay(this.dateServiceField.getTextValue()).toUpperCase();

		if(permitirImpresion){
			builder.setMessage(getResources().getString(R.string.create_doc_print_save_question, dateService, this.dateServiceField.getTextValue()));
			builder.setNeutralButton(R.string.save_and_print, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int idButton) {
					// Printing starts only when finishing returned a document id. A successful
					// print opens the customer list without the codex extra, while a failed print
					// only shows a toast and stays here.
					Object iddoc = finishDocument();

					if (iddoc != null) {
						if (dialogInterface != null) {
							dialogInterface.dismiss();
						}
						printDocument(iddoc.toString(), new Printer.PrinterCallbackInterface() {
							@Override
							public void onPrintFinished(boolean result) {
								if(result){
									Toast.makeText(getActivity(), "Finalizada impresión de documento: " + iddoc, Toast.LENGTH_SHORT).show();

									Intent i = new Intent(getActivity(), CustomerListActivity.class);
									CustomerNewOrderFragment.this.startActivity(i);
								}else{
									Toast.makeText(getActivity(), "Error imprimiendo documento: " + iddoc, Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}
			});

		}else{
			builder.setMessage(getResources().getString(R.string.create_doc_save_question, Data.Order.getDocName(), dateService, this.dateServiceField.getTextValue()));

		}

		builder.setPositiveButton(R.string.save,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int idButton) {

						// The customer code is read before finishing. Navigation then happens
						// whatever the result of finishDocument, because that result is not
						// checked on this path.
						String codex = Data.Customer.getCustomerSelected().toString();
						CustomerNewOrderFragment.this.finishDocument(true);

						Intent i = new Intent(getActivity(), CustomerListActivity.class);
						i.putExtra("codex", codex);	//The customer we have made doc.
						CustomerNewOrderFragment.this.startActivity(i);
					}
				}).setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int idButton) {

					}
				});

		final AlertDialog dialog = builder.create();

		dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.show();

		dialog.show();
	}

	/**
	 * Printing is delegated to the shared Printer instance, which reports its outcome through
	 * printerCallback.
	 */
	protected void printDocument(String iddoc, Printer.PrinterCallbackInterface printerCallback) {
		Printer.getPrinter().print(getActivity(), iddoc, printerCallback);
	}


	@Override
	public void onClick(RecyclerView.ViewHolder viewHolder, SelectedItem item, int position){
		if (callback != null) {
			callback.deleteOrderLine(position,iddoc);
		}
	}

	@Override
	public boolean onLongClick(RecyclerView.ViewHolder viewHolder, SelectedItem item, int position) {
		return false;
	}
}
