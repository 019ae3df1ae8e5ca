/*
 * Builds a new sales document, or edits an existing one, for the customer held in the static
 * Data.Customer selection. It shows the lines in a list backed by LinesEntityResultViewAdapter,
 * with a footer discount, service date, obs and fpago. onViewCreated fills the views from
 * Data.Order, or from the "data" intent extra through updateDetailLines when the host is
 * ArticleDetailActivity. The finish button checks the line discounts against the footer discount,
 * then either offers to discard an empty order or opens the save dialog. Saving runs
 * finishDocument, which writes the header and its lines in one SQLite transaction (each line
 * completed by insertTaxTypes) and then clears the shared Data selections. preloadArticles can
 * load the tariff's articles in the background before saving.
 */
package com.brivivik.cocosales.customer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentManager;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.adapters.LinesEntityResultViewAdapter;
import com.brivivik.cocosales.article.ArticleDetailActivity;
import com.brivivik.cocosales.components.AlertDialogButtons;
import com.brivivik.cocosales.components.DateField;
import com.brivivik.cocosales.components.DiscountField;
import com.brivivik.cocosales.components.ObsFragmentDialog;
import com.brivivik.cocosales.components.PreDetailFragment;
import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.order.OrderUtils;
import com.brivivik.cocosales.series.SerieUtils;
import com.brivivik.cocosales.sqlite.PreventaSQLiteManager;
import com.brivivik.cocosales.sync.SyncDownSettings;
import com.brivivik.cocosales.util.Utils;
import com.brivivik.cocosales.util.print.Printer;
import com.valrotia.mobile.activity.EntityResultViewAdapter;
import com.valrotia.mobile.context.ContextManager;
import com.valrotia.mobile.db.entity.EntityResult;
import com.valrotia.mobile.db.entity.LocalEntity;
import com.valrotia.mobile.db.handler.SqlliteManager;
import com.valrotia.mobile.field.TextDataField;
import com.valrotia.mobile.task.ExecuteBaseTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * Detail fragment whose layout comes from getResourceViewId and whose rootView is inherited from
 * PreDetailFragment. Most of its state lives in the static Data holders rather than in fields, so
 * it can rebuild its views from them.
 */
public class CustomerNewOrderFragment2 extends PreDetailFragment
		implements CustomerListFragment.Callbacks {

	/**
	 * Holds "fechaservir", the service date. A new order defaults it to the current time plus
	 * offsetOrderHours.
	 */
	protected DateField dateServiceField;
	/**
	 * Footer discount as a percentage. recalculateTotal applies it to the sum of the lines, and
	 * finishDocument stores it as the header "dto".
	 */
	protected DiscountField discountField;

	protected Button butFinishDoc;
	protected Button butObs;

	protected TextDataField dateField;
	protected TextView totalField;
	protected TextView dtoHeader;
	protected TextView pvpHeader;
	protected TextView totalHeader;
	protected ListView orderListView;
	protected TextView labelOrder;
	protected TextView textObs;
	protected TextView totalLabel;
	/**
	 * Listener for the "Continuar pedido" button in the empty-order dialog.
	 */
	protected DialogInterface.OnClickListener dialogYesNo;
	/**
	 * Created on the first obs click and reused afterwards. It is retained across configuration
	 * changes.
	 */
	protected ObsFragmentDialog obsFragmentDialog;
	protected TextView textCodexFpago;
	protected TextView textDescFpago;
	/**
	 * Progress dialog shown by the preloadArticles task and handed to Data.Articles.loadArticles
	 * while articles load.
	 */
	protected Dialog dialog = null;

	/**
	 * Default lead time in hours for the service date. For example, 20 * 60 * 60 * 1000 =
	 * 72,000,000 ms is added to now, which stays well within int range.
	 */
	protected int offsetOrderHours = 20;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Exposes the inherited rootView to other classes.
	 */
	public View getRootView() {
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		totalLabel = (TextView) rootView.findViewById(R.id.total_label);
		textCodexFpago = (TextView) rootView.findViewById(R.id.fpago);
		textDescFpago = (TextView) rootView.findViewById(R.id.textFpago);
		discountField = (DiscountField) rootView.findViewWithTag("discount");

		totalField = (TextView) rootView.findViewWithTag("total_order");
		orderListView = (ListView) rootView.findViewById(R.id.order_lines);

		// An absent MODO_FUNCIONAMIENTO falls back to "PC", so PP mode applies only when the
		// preference holds exactly "PP".
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean isActiveDtoFactPed = sharedPreferences.getBoolean("PERMITIR_DTO_PIE",
				SyncDownSettings.DEFAULT_PERMITIR_DTO_PIE);
		boolean isPpApp = sharedPreferences.getString("MODO_FUNCIONAMIENTO", "PC").equals("PP");

		// Hide the footer discount if it is not allowed
		if (!isActiveDtoFactPed) {
			discountField.setVisibility(View.GONE);
		}

		// Hide the total fields when the app runs in PP mode
		if (isPpApp) {
			if (totalField != null) {
				totalField.setVisibility(View.GONE);
			}
			if (totalLabel != null) {
				totalLabel.setVisibility(View.GONE);
			}
		}

		// Dto global
		if (discountField != null) {
			// Preloads the customer's own "dto" into the footer discount. A value that does not
			// parse, such as "abc", becomes 0.0. With no customer dto the field keeps whatever the
			// layout gave it.
			Object olddto = Data.Customer.getCustomerDataSelected().get("dto");
			if (olddto != null) {
				try {
					olddto = Double.parseDouble(olddto.toString());
				} catch (Exception e) {
					olddto = Double.valueOf(0);
				}
				discountField.setValue(olddto);
			}
		}

		dateServiceField = (DateField) rootView.findViewWithTag("fechaservir");

		labelOrder = (TextView) rootView.findViewById(R.id.laber_add_to_order);
		String docName = Data.Order.getDocName();
		String docDesc = Data.Order.getDocDesc();
		// The label gets the description appended. For example, name "A" and description "B" give
		// "A - B". A null or empty description leaves the name alone.
		if ((docDesc != null) && (!docDesc.isEmpty())) {
			docName += (" - " + docDesc);
		}
		// A non-null selected order means an existing document is being edited, so the label is
		// wrapped in the R.string.editing format.
		if (Data.Order.getOrderSelected() != null) {
			labelOrder.setText(getString(R.string.editing, docName));
		} else {
			labelOrder.setText(docName);
		}

		textObs = (TextView) rootView.findViewWithTag("obs");
		butObs = (Button) rootView.findViewWithTag("butobs");
		// Opens the obs dialog seeded with the current obs text and fpago code. The arguments are
		// rebuilt on each click, so the dialog reflects edits made since it was last shown.
		butObs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (obsFragmentDialog == null) {
					obsFragmentDialog = ObsFragmentDialog.newInstance();
					obsFragmentDialog.setRetainInstance(true);
				}
				Bundle args = new Bundle();
				args.putString("obs", textObs.getText().toString());
				args.putString("fpago", textCodexFpago.getText().toString());
				obsFragmentDialog.setArguments(args);
				FragmentManager fm = ((AppCompatActivity) getActivity()).getSupportFragmentManager();
				obsFragmentDialog.show(fm, "obs");

				// The listener is set on every click. On a positive answer, the obs text, the
				// fpago description and the fpago code are copied back into their three views. A
				// negative answer changes nothing.
				obsFragmentDialog.setConfirmationDialogFragmentListener(new ObsFragmentDialog.ConfirmationDialogFragmentListener() {
					@Override
					public void onPositiveClick(String s, String s1, String s2) {
						String obs = obsFragmentDialog.getObsValue();
						textObs.setText(obs);
						String fpagoDesc = obsFragmentDialog.getFpagoText();
						textDescFpago.setText(fpagoDesc);
						String fpago = obsFragmentDialog.getFpagoValue();
						textCodexFpago.setText(fpago);
					}

					@Override
					public void onNegativeClick() {

					}
				});
			}
		});

		// When hosted by ArticleDetailActivity, the lines come from the serialized "data" extra.
		// Otherwise they come from Data.Order.
		if (getActivity() instanceof ArticleDetailActivity) {
			Intent intent = getActivity().getIntent();
			EntityResult data = (EntityResult) intent.getSerializableExtra("data");
			updateDetailLines(data);
		} else {
			// With no selected lines this is a new order: an empty EntityResult and the default
			// service date. Otherwise the selected order's lines, date, dto, obs and fpago are
			// restored.
			if (Data.Order.getLineDataSelected() == null) {
				dateServiceField.setValue(new Date(new Date().getTime() + offsetOrderHours * 60 * 60 * 1000));
				orderListView.setAdapter(new LinesEntityResultViewAdapter(
						getActivity(), R.layout.fragment_customer_new_order_line_item, new EntityResult(),
						rootView.findViewWithTag("total_order"),
						rootView.findViewWithTag("discount")
				));
			} else {
				orderListView.setAdapter(new LinesEntityResultViewAdapter(
						getActivity(), R.layout.fragment_customer_new_order_line_item,
						Data.Order.getLineDataSelected(), rootView.findViewById(R.id.total),
						rootView.findViewWithTag("discount")
				));

				dateServiceField.setValue(Data.Order.getOrderDataSelected().get("fechaservir"));

				// The order's own dto overrides the customer dto preloaded above.
				discountField.setValue(Data.Order.getOrderDataSelected().get("dto"));
				textObs.setText(Data.Order.getOrderDataSelected().get("obs").toString());

				Object fpago = Data.Order.getOrderDataSelected().get("fpago");
				if (fpago != null) {
					this.textCodexFpago.setText(fpago.toString());
					// The stored fpago is only a code, so its description is looked up to fill the
					// second view.
					String fpagoDesc = OrderUtils.getFPagoDesc(fpago.toString(), new WeakReference<>(getActivity()));
					this.textDescFpago.setText(fpagoDesc);
				}
			}
		}

		// Must run after an adapter is set, because recalculateTotal reads the lines through
		// orderListView's adapter.
		setFieldValue("total_order", this.recalculateTotal());

		// Shows the customer's "nomcom". If that is null but "nomfis" exists, "nomfis" is shown
		// instead.
		Object nomcom = Data.Customer.getCustomerDataSelected().get("nomcom");
		if ((nomcom == null) && (Data.Customer.getCustomerDataSelected().get("nomfis") != null)) {
			nomcom = Data.Customer.getCustomerDataSelected().get("nomfis").toString();
		}
		if (nomcom != null) {
			setFieldValue("nomcom", nomcom.toString());
		}

		this.butFinishDoc = (Button) rootView.findViewWithTag("finishdoc");
		if (this.butFinishDoc != null) {
			this.butFinishDoc.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						EntityResult lineData =
								((EntityResultViewAdapter) orderListView.getAdapter()).getEntityResult();

						// A null or empty footer discount counts as 0 for the maximum-discount
						// check. When Utils.getLineOverflowDtoMax returns a line description, the
						// user sees it and the finish is stopped.
						double newDtoMax = 0;
						if ((discountField.getValue() != null) && (!"".equals(discountField.getValue()))) {
							newDtoMax = Double.parseDouble(discountField.getValue().toString());
						}
						String lineOverflow = Utils.getLineOverflowDtoMax(lineData, newDtoMax);
						if (lineOverflow != null) {
							Utils.showConfirmDialog(getActivity(),
									getResources().getString(R.string.overflow_max_discount, lineOverflow));
							return;
						}

						// An order with no lines cannot be saved. The dialog lets the user keep
						// editing, or discard, which resets every shared selection and navigates
						// up to the customer list.
						if (lineData.calculateRecordNumber() == 0) {
							AlertDialog.Builder builder =
									new AlertDialogButtons(getActivity(), R.style.CocoThemeWaitDialog);
							builder.setMessage(R.string.no_lines_in_order)
									.setNegativeButton("Continuar pedido", dialogYesNo);
							builder.setNeutralButton("Descartar", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Data.Order.setOrderDataSelected(new Hashtable<>());
									Data.Order.setDocContactData(null, "");
									Data.CustomerGroup.setCurrentCustomerGroup(null);
									Data.Order.setLineDataSelected(null);
									Data.Customer.setCustomerDataSelected(new Hashtable<>());
									Data.Families.setCurrentFamily(null);
									NavUtils.navigateUpTo(getActivity(), new Intent(getActivity(), CustomerListActivity.class));
								}
							});
							final AlertDialog dialog = builder.create();
							dialog.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							dialog.getWindow().setGravity(Gravity.CENTER);
							dialog.show();
						} else {
							// At least one line exists, so the save confirmation is shown.
							configureSaveDocYesNoDialog();
						}
					} catch (Exception e) {
						Toast.makeText(getActivity(), "Error finishing order. Cause: " + e.getMessage(),
								Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}

	/**
	 * Refreshes the lines after an article is added. For a new order it resets the service date
	 * and shows newData, or an empty list when newData is null. When editing, the adapter is
	 * replaced only for non-null newData, and the header fields are restored from the selected
	 * order.
	 */
	public void updateDetailLines(EntityResult newData) {
		if (Data.Order.getLineDataSelected() == null) {
			dateServiceField.setValue(new Date(new Date().getTime() + offsetOrderHours * 60 * 60 * 1000));
			if (newData != null) {
				orderListView.setAdapter(new LinesEntityResultViewAdapter(
						getActivity(), R.layout.fragment_customer_new_order_line_item, newData,
						rootView.findViewWithTag("total_order"),
						rootView.findViewWithTag("discount")
				));
			} else {
				orderListView.setAdapter(new LinesEntityResultViewAdapter(
						getActivity(), R.layout.fragment_customer_new_order_line_item, new EntityResult(),
						rootView.findViewWithTag("total_order"),
						rootView.findViewWithTag("discount")
				));
			}
		} else {
			if (newData != null) {
				orderListView.setAdapter(new LinesEntityResultViewAdapter(
						getActivity(), R.layout.fragment_customer_new_order_line_item, newData,
						rootView.findViewWithTag("total_order"),
						rootView.findViewWithTag("discount")
				));
			}
			Object fechaServir = null;
			// Keeps the edited order's service date, falling back to now plus offsetOrderHours
			// when none is stored.
			if ((fechaServir = Data.Order.getOrderDataSelected().get("fechaservir")) == null) {
				fechaServir = new Date(new Date().getTime() + offsetOrderHours * 60 * 60 * 1000);
			}
			dateServiceField.setValue(fechaServir);

			// The order's dto, or 0, is applied only when the customer has no dto of its own.
			// Otherwise the customer dto set in onViewCreated stays.
			if (Data.Customer.getCustomerDataSelected().get("dto") == null) {
				Object dto = null;
				if ((dto = Data.Order.getOrderDataSelected().get("dto")) == null) {
					dto = Double.valueOf(0);
				}
				discountField.setValue(dto);
			}

			Object obs = Data.Order.getOrderDataSelected().get("obs");
			if (obs != null) {
				textObs.setText(obs.toString());
			}
			Object fpago = Data.Order.getOrderDataSelected().get("fpago");
			if (fpago != null) {
				this.textCodexFpago.setText(fpago.toString());
				String fpagoDesc = OrderUtils.getFPagoDesc(fpago.toString(), new WeakReference<>(getActivity()));
				this.textDescFpago.setText(fpagoDesc);
			}
		}
	}

	/**
	 * Fills in the tax columns of a line. The article is looked up by code and tariff, first in
	 * the Data.Articles cache and then in varticulos. Zero or several matching rows stop the save
	 * with an exception, so the transaction is rolled back.
	 */
	protected void insertTaxTypes(Hashtable<Object, Object> line) {
		Number idej = Data.Companies.getCurrentCompany(new WeakReference<>(getActivity()));
		String codTarifa = (String) line.get("codtarifa");

		// A line tariff of "E" is replaced by the document tariff, so both the cache key and the
		// query below use that tariff.
		if ("E".equals(codTarifa)) {
			codTarifa = Data.Order.getDocCodTarifa();
		}

		String codArticulo = (String) line.get("codarticulo");
		// Cache lookup keyed by article code plus tariff. The database is only queried on a cache
		// miss.
		Hashtable article = Data.Articles.getArticle(new Data.CodexRateItem(codArticulo, codTarifa));
		if (article == null) {
			article = new Hashtable();
			PreventaSQLiteManager sqlliteManager = (PreventaSQLiteManager) ContextManager.get("sqlite_local");
			EntityResult er = sqlliteManager.execRawQuery("select * from varticulos where idej=? and codex=? and codtarifa=?",
					new String[]{idej.toString(), codArticulo, codTarifa});
			// Only a result with exactly one row is accepted. Zero rows, several rows or a null
			// result raise the exception below.
			if ((er != null) && (er.calculateRecordNumber() == 1)) {
				article = er.getRecordValues(0);
			} else {
				Toast.makeText(getActivity(),
						"ERROR EL PEDIDO NO SE HA GRABADO!! No se han podido calcular"
								+ " los tipos impositivos para el artículo.", Toast.LENGTH_LONG).show();
				throw new IllegalStateException("No se han podido calcular los tipos impositivos para el artículo "
						+ codArticulo);
			}
		}

		// Hashtable rejects null values, so an article row missing any of these four keys throws
		// NullPointerException here. finishDocument's catch treats that like any other failed
		// line.
		line.put("tipo", article.get("tipo"));
		line.put("codtipoimp", article.get("codtipoimp"));
		line.put("tipoimpositivo", article.get("tipoimpositivo"));
		line.put("recargo", article.get("recargo"));
	}

	/**
	 * Calls the tariff lookups for the customer's "codtarifa" before saving through
	 * finishDocument(). A customer without "codtarifa" throws NullPointerException before anything
	 * is written.
	 */
	protected void finishDocument(boolean addArticles) {
		String codTarifa = Data.Customer.getCustomerDataSelected().get("codtarifa").toString();
		Data.Rates.getRateDescription(codTarifa);

		Data.Articles.getArticlesRate(codTarifa);

		this.finishDocument();
	}

	/**
	 * Saves the header and lines from the current views and adapter. Returns the saved document's
	 * "id", or null when the save failed and was rolled back.
	 */
	protected Object finishDocument() {
		Object res = null;
		// Create order
		Hashtable newOrder = new Hashtable();
		// newOrder is a Hashtable, which throws NullPointerException for a null value. These puts
		// run before the try, so such an exception leaves this method instead of becoming a toast.
		newOrder.put("fecha", new Date());
		newOrder.put("idej", Data.Companies.getCurrentCompany(new WeakReference<>(getActivity())));
		String docType = Data.Order.getDocType();
		newOrder.put("tipodoc", docType);
		newOrder.put("dto", discountField.getValue() != null ? discountField.getValue() : Double.valueOf(0));
		newOrder.put("estado", "PENDIENTE");
		newOrder.put("fechaservir", dateServiceField.getValue());
		newOrder.put("obs", textObs.getText().toString());
		newOrder.put("fpago", textCodexFpago.getText().toString());

		newOrder.put("codcliente", Data.Customer.getCustomerSelected());
		newOrder.put("descripcion", Data.Order.getDocDesc());

		newOrder.put("codtarifa", Data.Order.getDocCodTarifa());

		// Get lines
		EntityResult linesToOrder = ((EntityResultViewAdapter) orderListView.getAdapter()).getEntityResult();

		// Insert into BD local
		long initialTime = System.currentTimeMillis();

		EntityResult eR = new EntityResult();
		SQLiteDatabase db = null;
		try {
			SqlliteManager sqlliteManager = (SqlliteManager) ContextManager.get("sqlite_local");
			db = sqlliteManager.getApplicationDatabase();
			// Every write below receives db so that all of them belong to this transaction.
			// endTransaction in the finally block commits only if setTransactionSuccessful was
			// reached, and otherwise rolls back.
			db.beginTransaction();
			db.inTransaction();
			Object idOrder = Data.Order.getOrderSelected();

			// Calculate new document counter not used in editions
			Integer valueTipoDoc = SerieUtils.getDocumentCounter(db, docType, new WeakReference<>(getActivity()));

			// Editing updates the header by "id", then deletes all of its old lines, and the loop
			// below reinserts the current ones. The lines are replaced, not merged.
			if (idOrder != null) {
				Object codexOrder = idOrder;
				// Update document
				Hashtable kvUpdateOrder = new Hashtable();
				kvUpdateOrder.put("id", codexOrder);
				eR = ((LocalEntity) ContextManager.get("EDocumentos"))
						.update(newOrder, kvUpdateOrder, ContextManager.getSessionId(), db);

				// Delete old document lines
				((PreventaSQLiteManager) ContextManager.get("sqlite_local"))
						.execSQL("delete from lineas where iddoc=" + codexOrder);
				// Puts the edited document's id into eR, so the line loop reads "id" the same way
				// in both branches.
				eR.put("id", codexOrder);
			} else {
				// A new document gets its serie number as "codex". The insert result is expected
				// to carry the generated "id" used by every line.
				newOrder.put("codex", SerieUtils.getDocumentSerieNumber(db, docType, new WeakReference<>(getActivity())));
				// Insertamos nuevo documento
				eR = ((LocalEntity) ContextManager.get("EDocumentos"))
						.insert(newOrder, ContextManager.getSessionId(), db);
			}

			// Insert lines
			LocalEntity linesEntity = (LocalEntity) ContextManager.get("ELineas");
			// For each line, the article code is taken from "codex" or else "codarticulo", and the
			// company and parent document id are added. Tax columns are filled before the
			// display-only columns are stripped, because insertTaxTypes reads "codtarifa" and
			// "codarticulo".
			for (int i = 0; i < linesToOrder.calculateRecordNumber(); i++) {
				Hashtable<Object, Object> newLine = linesToOrder.getRecordValues(i);
				Object codarticulo = newLine.remove("codex");
				if (codarticulo == null) {
					codarticulo = newLine.remove("codarticulo");
				}
				newLine.remove("doc");
				newLine.put("idej", Data.Companies.getCurrentCompany(new WeakReference<>(getActivity())));
				newLine.put("codarticulo", codarticulo);
				newLine.put("iddoc", eR.get("id"));

				// If this throws, the loop stops and the transaction is never marked successful,
				// so neither the header nor any line persists.
				insertTaxTypes(newLine);
				newLine.remove("total");
				newLine.remove("articulo");
				newLine.remove("codcliente");
				newLine.remove("orden");
				newLine.remove("dtomax");
				newLine.remove("coste");
				newLine.remove("nomcom");
				newLine.remove("codfamilia");
				newLine.remove("familia");
				newLine.remove("descripciontarifa");

				linesEntity.insert(newLine, ContextManager.getSessionId(), db);
			}
			// Incrementamos contador n° documentos de serie
			if (idOrder == null) {
				// Editing keeps the document's existing number, so the serie counter only advances
				// for new documents.
				SerieUtils.incrementDocumentCounter(db, docType, valueTipoDoc, new WeakReference<>(getActivity()));
			}
			// Commit!
			db.setTransactionSuccessful();
			// The shared selections are cleared only on the success path. After a failure the user
			// can still retry with the same data.
			Data.Order.setOrderDataSelected(new Hashtable());
			Data.Order.setDocContactData(null, "");
			Data.Order.setLineDataSelected(null);
			Data.Customer.setCustomerDataSelected(new Hashtable());
			long timeElapsed = (System.currentTimeMillis() - initialTime) / 1000L;

			res = eR.get("id");
		} catch (Exception e) {
			Log.e(CustomerNewOrderFragment2.class.getName(),
					"Error en los datos del pedido, algún campo del pedido es incorrecto." +
							" Contacte con el administrador de la aplicación.");
			eR.setCode(1);
			Toast.makeText(getActivity(), "Error creando pedido: Algún campo del pedido es incorrecto " +
					"contacte con el administrador de la aplicación: "
					+ e.getMessage(), Toast.LENGTH_LONG).show();
			eR.setMessage(e.getMessage());
		} finally {
			db.endTransaction();
		}

		return res;
	}

	/**
	 * When the customer's tariff has no cached articles, a background task shows a progress
	 * dialog, loads the articles, loads rates unless in PP mode, initializes barcodes if enabled,
	 * and then saves. Otherwise only special prices are loaded, and nothing is saved here.
	 */
	protected void preloadArticles() {
		// Load articles
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		final boolean cargarCodigosBarras =
				sharedPreferences.getBoolean("PERMITIR_CODIGOS_BARRAS", SyncDownSettings.DEFAULT_PERMITIR_CODIGOS_BARRAS);
		final boolean isModoPPP =
				sharedPreferences.getString("MODO_FUNCIONAMIENTO", "PC").equals("PP");

		final String codTarifa = Data.Customer.getCustomerDataSelected().get("codtarifa").toString();
		Data.Rates.getRateDescription(codTarifa);
		EntityResult articlesRate = Data.Articles.getArticlesRate(codTarifa);
		if ((articlesRate == null) || (articlesRate.calculateRecordNumber() == 0)) {
			Bundle tsb = new Bundle();
			tsb.putString("messageDialog",
					getResources().getString(R.string.articles_querying));
			new ExecuteBaseTask(getActivity(), tsb) {

				@Override
				protected void onPreExecute() {
					dialog = new ProgressDialog(context, R.style.CocoThemeWaitDialog);
					dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					dialog.getWindow().setGravity(Gravity.CENTER);
					dialog.setIndeterminate(true);
					dialog.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.wait));
					dialog.setMessage("");
					dialog.setCancelable(false);
					dialog.show();
				}

				@Override
				protected EntityResult doInBackground(Intent... params) {
					EntityResult res = null;
					try {
						Number codIdej = Data.Companies.getCurrentCompany(
								new WeakReference<>(CustomerNewOrderFragment2.this.getActivity()));
						Data.Articles.loadArticles(codTarifa, CustomerNewOrderFragment2.this.getActivity(), dialog,
								codIdej);
						res = Data.Articles.getArticlesRate(codTarifa);
						if (!isModoPPP && (res != null)) {
							// Load rates
							Utils.loadRates((ArrayList) res.get("codex"),
									new WeakReference<>(CustomerNewOrderFragment2.this.getActivity()));
						}
						if (cargarCodigosBarras) {
							if (res != null) {
								Data.Barcodes.initialize(codIdej);
							}
						}
					} catch (Exception e) {
						// Load errors are only logged. res may then be null, and onPostExecute
						// still runs.
						Log.e(getClass().getName(), String.valueOf(e.getMessage()), e);
					}
					return res;
				}

				@Override
				protected void onPostExecute(EntityResult result) {
					super.onPostExecute(result);
					// Runs on the UI thread once loading ends, and saves whether or not the load
					// succeeded.
					CustomerNewOrderFragment2.this.finishDocument();
				}
			}.execute();
		} else {
			// Precios especiales
			if (CustomerUtils.hasSpecialPrices(new WeakReference<>(getActivity()))) {
				Utils.loadSpecialPrices((ArrayList) articlesRate.get("codex"), new WeakReference<>(getActivity()));
			}
		}
	}

	@Override
	public void onItemSelected(Bundle arguments) {
		super.onItemSelected(arguments);
	}

	/**
	 * Recalculate the order total
	 */
	public Double recalculateTotal() {
		Double res = Double.valueOf(0);
		EntityResult lineData =
				((EntityResultViewAdapter) orderListView.getAdapter()).getEntityResult();
		// Prefers the per-line "total" column. For example, totals 10 and 5.5 give 15.5.
		List tlist = (List) lineData.get("total");
		Double newTotal = Double.valueOf(0);
		if (tlist != null) {
			for (int i = 0; i < tlist.size(); i++) {
				double totVal = ((Double) tlist.get(i)).doubleValue();
				newTotal = newTotal + totVal;
			}
		} else {
			// Without a "total" column, each line adds uds * pvp, which are parsed from their
			// text. For example, 3 units at 2.5 add 7.5.
			for (int i = 0; i < lineData.calculateRecordNumber(); i++) {
				Hashtable lineVal = lineData.getRecordValues(i);
				Double u = Double.parseDouble(lineVal.get("uds").toString());
				Double pvp = Double.parseDouble(lineVal.get("pvp").toString());
				Double res2 = u * pvp;
				newTotal = newTotal + res2;
			}
		}
		if (this.discountField != null) {
			Object olddto = this.discountField.getValue();
			Double dto = Double.valueOf(0);
			if ((olddto != null) && (!"".equals(olddto))) {
				try {
					dto = Double.parseDouble(olddto.toString());
				} catch (Exception exception) {
				}
			}
			// Applies the footer discount as a percentage. For example, 15.5 with a dto of 10
			// gives 15.5 * 0.9 = 13.95, which is then rounded to 2 decimals. A dto that does not
			// parse counts as 0.
			newTotal = newTotal * (1 - dto.doubleValue() / 100);
		}
		return Utils.round(newTotal.doubleValue(), 2);
	}

	protected void configureSaveDocYesNoDialog() {
		AlertDialog.Builder builder = new AlertDialogButtons(getActivity(), R.style.CocoThemeWaitDialog);
		// Document types "F" and "A" get a message with the printing question and an extra
		// save-and-print button. Other types only get save and cancel.
		boolean isDocFact = Data.Order.getDocType().equals("F") || Data.Order.getDocType().equals("A");
		// The weekday name is derived from the service date text and shown upper-cased in the
		// question.
		String dayName = Utils.getNameOfDay(dateServiceField.getTextValue()).toUpperCase();
		if (isDocFact) {
			builder.setMessage(getResources().getString(R.string.create_doc_print_save_question,
					dayName, dateServiceField.getTextValue()));
			builder.setNeutralButton(R.string.save_and_print, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Prints only when the save returned an id. The customer list is opened
					// whether or not the save succeeded.
					Object id = finishDocument();
					if (id != null) {
						// Print
						if (dialog != null) {
							dialog.dismiss();
						}
						printDocument(id.toString());
					}
					Intent i = new Intent(getActivity(), CustomerListActivity.class);
					startActivity(i);
				}
			});
		} else {
			builder.setMessage(getResources().getString(R.string.create_doc_save_question,
					Data.Order.getDocName(), dayName, dateServiceField.getTextValue()));
		}
		builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The customer code is read before finishDocument, because a successful save
				// clears the Data.Customer selection. It is then passed back to the list as
				// "codex".
				String codArt = Data.Customer.getCustomerSelected().toString();
				finishDocument(true);
				Intent i = new Intent(getActivity(), CustomerListActivity.class);
				i.putExtra("codex", codArt);
				startActivity(i);
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Do nothing
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.show();
		dialog.show();
	}

	/**
	 * Delegates to the shared Printer with the saved document's id, as text.
	 */
	protected void printDocument(String docCodex) {
		// Print
		Printer.getPrinter().print(getActivity(), docCodex, null);
	}

	/**
	 * Layout inflated for this fragment. It must contain the ids and tags looked up in
	 * onViewCreated.
	 */
	@Override
	public int getResourceViewId() {
		return R.layout.fragment_customer_new_order;
	}
}
