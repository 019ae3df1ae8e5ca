/*
 * Displays one order document held as a map of field values and offers print, line summary, edit,
 * delete, barcode-read and sync-up actions on it. The map comes from the hosting activity's
 * "record" intent extra, from IOrder.getCurrentOrder(), or later through onItemSelected.
 * formatDate rewrites its date strings in place before setValues shows them, and
 * configureDocumentButtons then picks the visible buttons from "estado", the document type and the
 * barcode count. Every button listener reads the shared values map when clicked, not when it is
 * built, so a newly selected record is picked up without rebinding.
 */
package com.brivivik.cocosales.order;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NavUtils;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.article.ArticleListActivity;
import com.brivivik.cocosales.components.AlertDialogButtons;
import com.brivivik.cocosales.components.BarcodeReadSummaryFragmentDialog;
import com.brivivik.cocosales.components.LinesSummaryFragmentDialog;
import com.brivivik.cocosales.components.activity.CocoFragmentActivity;
import com.brivivik.cocosales.customer.CustomerUtils;
import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.model.Customer;
import com.brivivik.cocosales.order.interfaces.IOrder;
import com.brivivik.cocosales.sync.SyncUpDocumentTask;
import com.brivivik.cocosales.util.print.Printer;
import com.valrotia.mobile.activity.BasicActivity;
import com.valrotia.mobile.activity.fragment.BasicFragment;
import com.valrotia.mobile.db.entity.EntityResult;
import com.valrotia.mobile.field.TextDataField;
import com.valrotia.mobile.task.ExecuteBaseTask;
import com.splunk.mint.Mint;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A fragment representing a single Id detail screen. This fragment is either
 * contained in a {@link OrderListActivity} in two-pane mode (on tablets) or a
 * {@link OrderDetailActivity} on handsets.
 */
public class OrderDetailFragment extends BasicFragment implements OrderListFragment.Callbacks{

	/**
	 * Field values of the shown order keyed by column name ("id", "estado", "tipodoc", "codex" and
	 * so on); null until a record arrives, replaced on each selection and changed in place by
	 * formatDate.
	 */
	protected Map<Object, Object> values;

	/**
	 * First parser tried on stored dates; kk is the 1-24 hour field, so midnight is read as hour
	 * 24 rather than 00.
	 */
	protected SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd kk:mm:ss z yyyy", Locale.ENGLISH);
	/**
	 * Second parser, tried only when sdf throws; it uses the 0-23 hour field and UK locale names.
	 */
	protected SimpleDateFormat sdfAndroid5Fallback  = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.UK);
	/**
	 * HH is the 0-23 hour field, so a time just after midnight prints as "00:30".
	 */
	protected SimpleDateFormat sdfFormatted = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH);

	/**
	 * Output format for fechaservir, which shows the day only.
	 */
	protected SimpleDateFormat sdfFormattedNoHour = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
	/**
	 * Last parser tried, for year-first strings with seconds; it uses the device's default locale.
	 */
	protected SimpleDateFormat sdfDb = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	protected Button butEditDocument;
	protected Button butDeleteDocument;
	protected Button butViewDocument;
	protected Button butPrintDocument;
	protected Button butSyncupDocument;
	protected Button butBarcodeReads;

	/**
	 * Panel holding the action buttons; it is hidden whenever there is no record or the record map
	 * is empty.
	 */
	protected LinearLayout columnButtonPanel;

	/**
	 * Barcode reads counted for the current order; configureDocumentButtons hides the barcode row
	 * when this is zero or less.
	 */
	protected int barcodeCount;

	public OrderDetailFragment() {
		barcodeCount = 0;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public int getResourceViewId() {
		// Layout the base class inflates; onCreateView looks up every button below inside it.
		return R.layout.fragment_order_detail;
	};

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		// rootView is read straight after the base call, so the base onCreateView must have set
		// it.
		View root = super.onCreateView(inflater, container, savedInstanceState);
		columnButtonPanel = (LinearLayout)rootView.findViewById(R.id.customer_button_panel);
		butPrintDocument = (Button) rootView.findViewById(R.id.print_document);
		butPrintDocument.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// A Handler made on the UI thread posts the print job to the same thread's queue,
				// so the click returns before printing starts.
				Handler handler = new Handler();
				handler.post(new Runnable() {

					@Override
					public void run() {
						String docId = values.get("id").toString();
						Printer print = Printer.getPrinter();
						print.print(OrderDetailFragment.this.getActivity(), docId, null);
					}
				});

			}
		});


		butViewDocument = (Button) rootView.findViewById(R.id.view_document);
		butViewDocument.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					String docId = values.get("id").toString();
					// A document without codex is passed to the summary as an empty string.
					String codex = values.get("codex") != null ? values.get("codex").toString(): "";
					// The dialog is built once and kept; later clicks reuse it and only replace
					// its "iddoc" and "codex" arguments.
					if (fragmentDialogLinesSummary == null) {
					fragmentDialogLinesSummary = LinesSummaryFragmentDialog.newInstance();
					// keeping the reference for dialog on orientation change
					fragmentDialogLinesSummary.setRetainInstance(true);
					}
					Bundle bundle = new Bundle();
					bundle.putString("iddoc", docId);
					bundle.putString("codex", codex);
					fragmentDialogLinesSummary.setArguments(bundle);
					fragmentDialogLinesSummary.show(getActivity().getSupportFragmentManager(),"linesummary");
				} catch (Exception e) {
					Log.e(getTag(), e.getMessage());
					Mint.logException(e);
				}
			}
		});

		butEditDocument = (Button) rootView.findViewById(R.id.edit_document);
		butEditDocument.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Bundle params = new Bundle();
				params.putString("messageDialog", getResources().getString(R.string.opening_existing_doc));
				// The task shows a blocking wait spinner, then builds and starts the article
				// editor from the record in doInBackground.
				ExecuteBaseTask task = new ExecuteBaseTask(OrderDetailFragment.this.getActivity(),params) {
					@Override
					protected void onPreExecute() {
						// dialog and context are inherited from ExecuteBaseTask; the dialog cannot
						// be cancelled so the user waits for the launch.
						dialog = new ProgressDialog(context, R.style.CocoThemeWaitDialog);
						dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
						dialog.getWindow().setGravity(Gravity.CENTER);
						dialog.setIndeterminate(true);
						dialog.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.wait));
						dialog.setMessage("");
						dialog.setCancelable(false);
						dialog.show();
					}
					@Override
					protected EntityResult doInBackground(Intent... intents) {
						WeakReference<Context> ctx = new WeakReference<Context>(OrderDetailFragment.this.getActivity());
						Number companyId = Data.Companies.getCurrentCompany(ctx);
						// The customer is looked up by code inside the current company; its
						// tariffs decide which tariff extras are sent below.
						Customer customer = CustomerUtils.getCustomerByCode(values.get("codcliente").toString(), companyId);
						Intent intentArticleList = new Intent(context, ArticleListActivity.class);
						intentArticleList.putExtra("customerCode",
								values.get("codcliente").toString());
						intentArticleList.putExtra("codDele",
							values.get("coddele") != null ? values.get("coddele").toString() : null);
						// The id is parsed as an int, so a non-numeric id throws
						// NumberFormatException here.
						intentArticleList.putExtra("orderId", Integer.parseInt(values.get("id").toString()));
						intentArticleList.putExtra("docType", values.get("tipodoc").toString());
						// The readable document type name falls back to the "tipodoc" code when
						// "tipodocumento" is missing.
						Object docTypeObj = values.get("tipodocumento");
						if (docTypeObj == null) {
							docTypeObj = values.get("tipodoc");
						}
						intentArticleList.putExtra("docTypeName", docTypeObj.toString());
						intentArticleList.putExtra("obs", values.get("obs") != null? values.get("obs").toString(): "");
						intentArticleList.putExtra("fpago", values.get("fpago") != null? values.get("fpago").toString(): "");
						String tarifas = customer.getTarifas();
						intentArticleList.putExtra("tarifas", tarifas);
						// The chosen tariff is sent only when the customer has a non-empty tariff
						// list; codTarifa is always sent.
						if (tarifas.length() > 0 ){
							intentArticleList.putExtra("tarifa", values.get("codtarifa") != null? values.get("codtarifa").toString(): "");
						}
						intentArticleList.putExtra("codTarifa", customer.getCodTarifa());
						intentArticleList.putExtra("descripcion", values.get("descripcion") != null? values.get("descripcion").toString(): "");
						// The document type is stored in Data.Order before the editor opens, so
						// the editor starts with it set.
						Data.Order.setDocType(values.get("tipodoc").toString(),
								docTypeObj.toString());
						startActivity(intentArticleList);
						// The task result is not used; starting the activity is the only outcome.
						return null;
					}
				};
				task.execute();

			}
		});

		butDeleteDocument = (Button) rootView.findViewById(R.id.delete_document);
		butDeleteDocument.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The positive button only closes the dialog; deletion runs from the negative
				// "Eliminar" button.
				AlertDialog.Builder dialog = new AlertDialogButtons(OrderDetailFragment.this.getActivity(), R.style.CocoThemeWaitDialog);
				dialog.setPositiveButton("Volver al documento", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						return;

					}
				});
				// Documents without codex are named by id instead; for id 57 the message gets
				// "BORRADOR: 57".
				String codex = OrderDetailFragment.this.getActivity().getResources().getString(R.string.question_delete_document,
					values.get("codex") != null ? values.get("codex").toString(): "BORRADOR: " +  values.get("id"));
				dialog.setMessage(codex);

				dialog.setNegativeButton("Eliminar", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							WeakReference<Context> ctx = new WeakReference<Context>(v.getContext());
							Number companyId = Data.Companies.getCurrentCompany(ctx);
							// A missing estado is treated as "BORRADOR"; on success the screen
							// navigates up to the order list before the toast is shown, and on
							// failure it stays.
							if (OrderUtils.deleteOrder(values.get("id").toString(),
								values.get("tipodoc").toString(), companyId,
								values.get("codex") != null
									? values.get("codex").toString() : null,
								values.get("estado") != null
									? values.get("estado").toString() : "BORRADOR",
								null)) {
								NavUtils.navigateUpTo(OrderDetailFragment
									.this.getActivity(), new Intent(
									OrderDetailFragment.this.getActivity(),
									OrderListActivity.class));
								Toast.makeText(
									OrderDetailFragment.this.getActivity(),
									"Documento borrado correctamente",
									Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(
									OrderDetailFragment.this.getActivity(),
									"Error borrando documento",
									Toast.LENGTH_LONG).show();
							}
						}
					});
				AlertDialog alert = dialog.create();
				// The window is sized and centred after create(), since the builder has no window
				// before that.
				alert.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
				alert.getWindow().setGravity(Gravity.CENTER);
				alert.show();

			}
		});

		butBarcodeReads = (Button) rootView.findViewById(R.id.barcode_read_button);
		butBarcodeReads.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without a record the click does nothing.
				if (values != null) {
					String docId = values.get("id").toString();
					// Built once and reused like the lines summary dialog, with only "iddoc"
					// replaced.
					if (fragmentBarcodeReadsSummary == null) {
						fragmentBarcodeReadsSummary = BarcodeReadSummaryFragmentDialog.newInstance();
						// keeping the reference for dialog on orientation change
						fragmentBarcodeReadsSummary.setRetainInstance(true);
					}
					Bundle bundle = new Bundle();
					bundle.putString("iddoc", docId);
					fragmentBarcodeReadsSummary.setArguments(bundle);
					fragmentBarcodeReadsSummary.show(getActivity().getSupportFragmentManager(),"barcodelinesummary");
				}
			}
		});

		butSyncupDocument = (Button) rootView.findViewById(R.id.syncup_document);
		butSyncupDocument.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Handler handler = new Handler();
				handler.post(new Runnable() {

					@Override
					public void run() {
						// The sync task takes a list, here holding just this document's id.
						List<String> ids = Arrays.asList(values.get("id").toString());
						Intent intentData = new Intent(OrderDetailFragment.this.getActivity(), BasicActivity.class);
						SyncUpDocumentTask task = new SyncUpDocumentTask(OrderDetailFragment.this.getActivity(), ids, null) {

							@Override
							protected void syncUpOK() {
								// The estado field is set through runOnUiThread, so the view
								// change runs on the main thread whichever thread calls syncUpOK;
								// the order list is opened afterwards.
								OrderDetailFragment.this.getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										TextDataField field = (TextDataField)rootView.findViewById(R.id.estado);
										field.setValue("ENVIADO");
									}
								});

								Intent intentOrderList = new Intent(OrderDetailFragment.this.getActivity(), OrderListActivity.class);
								OrderDetailFragment.this.startActivity(intentOrderList);
							}
						};
						task.execute(intentData);
					}
				});
			}
		});

		TextDataField field = (TextDataField) rootView.findViewById(R.id.fechaservir);
		// Returning true marks the long press on fechaservir as handled, so it goes no further.
		field.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A record is looked for only when the host is a CocoFragmentActivity; the intent extra of
		// OrderDetailActivity wins over IOrder.getCurrentOrder().
		if (getActivity() instanceof CocoFragmentActivity) {
		CocoFragmentActivity activity = (CocoFragmentActivity)getActivity();

		if ((activity instanceof IOrder) ||
		(activity instanceof OrderDetailActivity && getActivity().getIntent().getSerializableExtra("record") instanceof Map)) {
			if (getActivity() instanceof OrderDetailActivity &&
			getActivity().getIntent().getSerializableExtra("record") instanceof Map)
			values = (Map)(getActivity().getIntent().getSerializableExtra("record"));
			else if (getActivity() instanceof IOrder) {
					Bundle bundle = ((IOrder)getActivity()).getCurrentOrder();
					// A bundle with no "record" key leaves values as it was.
					if (bundle.containsKey("record")) {
						values = (Map) bundle.get("record");
					}
			}
			// Dates are reformatted before setValues so the fields show the short forms.
			formatDate();
		}
		}

		if (values != null) {
			// The count is read before setValues and configureDocumentButtons, which both show it.
			barcodeCount = OrderUtils.countBarcodeLines(Integer.parseInt(values.get("id").toString()));
			setValues(values);
		}
		// Runs even without a record, so the button panel is hidden in that case.
		configureDocumentButtons(new WeakReference<Context>(view.getContext()));
	}

	public void configureDocumentButtons(WeakReference<Context> ctx) {
		if ((values == null) || values.isEmpty()) columnButtonPanel.setVisibility(View.GONE);
		else {
			columnButtonPanel.setVisibility(View.VISIBLE);
		}
		if (values != null) {
			// Visibility by estado: BORRADOR hides print and sync and shows edit; PENDIENTE shows
			// print, edit and sync; ENVIADO shows print only, hiding edit, sync and delete
			// whatever canDeleteOrder returns.
			boolean printButtonVisible = !values.get("estado").equals("BORRADOR");
			boolean editButtonVisible = values.get("estado").equals("PENDIENTE");
			boolean sentButtonVisible = values.get("estado").equals("ENVIADO");
			// canDeleteOrder gets the type, state, codex (null when absent) and context, and its
			// answer still needs a non-ENVIADO state.
			boolean deleteVisible = OrderUtils.canDeleteOrder(values.get("tipodoc").toString(), values.get("estado").toString(),
					values.get("codex") != null ? values.get("codex").toString(): null,
					ctx);
			if (editButtonVisible) butSyncupDocument.setVisibility(View.VISIBLE);
			else butSyncupDocument.setVisibility(View.GONE);
			if (!sentButtonVisible) butEditDocument.setVisibility(View.VISIBLE);
			else butEditDocument.setVisibility(View.GONE);
			if (deleteVisible  && !sentButtonVisible) butDeleteDocument.setVisibility(View.VISIBLE);
			else butDeleteDocument.setVisibility(View.GONE);
			if (printButtonVisible) butPrintDocument.setVisibility(View.VISIBLE);
			else butPrintDocument.setVisibility(View.GONE);
			TextDataField field = (TextDataField) rootView.findViewById(R.id.barcode_read);
			field.setValue(barcodeCount);
			LinearLayout barcodeRow = (LinearLayout)rootView.findViewById(R.id.barcode_read_row);
			// With barcodeCount 0 the row is hidden; with 3 it shows and the field reads 3.
			if (barcodeCount <= 0) barcodeRow.setVisibility(View.GONE);
			else barcodeRow.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onItemSelected(Bundle bundle) {
		// A bundle without "record" sets values to null; then nothing is redrawn and the previous
		// buttons stay as they were.
		values = (Map) bundle.get("record");
		formatDate();
		if (values != null) {
			barcodeCount = OrderUtils.countBarcodeLines(Integer.parseInt(values.get("id").toString()));
			setValues(values);
			configureDocumentButtons(new WeakReference<Context>(getActivity()));
		}
	}

	/**
	 * Each of "fecha", "fechaservir" and "fecha_impresion1" is parsed with sdf, then
	 * sdfAndroid5Fallback, then sdfDb, and written back formatted. A value already in dd/MM/yyyy
	 * form fails all three parsers, so the outer catch leaves it unchanged and a second call does
	 * no harm.
	 */
	public void formatDate() {
		if (values != null) {
			values.get("id").toString();
			if (values.containsKey("fecha")) {
				Log.e(OrderDetailFragment.class.getName(),"Fecha pedido: " + values.get("fecha"));
				try {
					Date date;
					try {
						date = sdf.parse(values.get("fecha").toString());
					} catch (Exception e) {
						try {
							date = sdfAndroid5Fallback.parse(values.get("fecha").toString());
						} catch (Exception e1) {
							date = sdfDb.parse(values.get("fecha").toString());
						}
					}
					// The order date keeps hours and minutes.
					String newDateStr = sdfFormatted.format(date);
					values.put("fecha", newDateStr);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			if (values.containsKey("fechaservir")) {
				Log.e(OrderDetailFragment.class.getName(),"Fecha servir: " + values.get("fechaservir"));
				try {
					Date date;
					try {
						date = sdf.parse(values.get("fechaservir").toString());
					} catch (Exception e) {
						try {
							date = sdfAndroid5Fallback.parse(values.get("fechaservir").toString());
						} catch (Exception e1) {
							date = sdfDb.parse(values.get("fechaservir").toString());
						}
					}
					// The delivery date keeps the day only.
					String newDateStr = sdfFormattedNoHour.format(date);
					values.put("fechaservir", newDateStr);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			if (values.containsKey("fecha_impresion1")) {
				Log.e(OrderDetailFragment.class.getName(),"Fecha impresi\u00f3n: " + values.get("fecha_impresion1"));
				try {
					Date date;
					try {
						date = sdf.parse(values.get("fecha_impresion1").toString());
					} catch (Exception e) {
						try {
							date = sdfAndroid5Fallback.parse(values.get("fecha_impresion1").toString());
						} catch (Exception e1) {
							date = sdfDb.parse(values.get("fecha_impresion1").toString());
						}
					}
					// The print date keeps hours and minutes, like the order date.
					String newDateStr = sdfFormatted.format(date);
					values.put("fecha_impresion1", newDateStr);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Kept between clicks so each summary dialog is built once; both are set to be retained across
	 * orientation changes.
	 */
	protected BarcodeReadSummaryFragmentDialog fragmentBarcodeReadsSummary;
	protected LinesSummaryFragmentDialog fragmentDialogLinesSummary;

}
