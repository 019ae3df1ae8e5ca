/*
 * Shows one customer's details and the actions that start from them. onItemSelected receives a
 * customer record, copies it into values and turns its pending amount into display text. It then
 * loads the customer's delegations from the local SQLite database and rebuilds a row of
 * document-type buttons and a radio group of rates. Clicks are told apart by view tag: three fixed
 * tags open the all-articles screen, the debts dialog or the documents dialog, and any other tag
 * has the form "code#description" and starts a new document through createNewDocument.
 * createNewDocument resets the shared order state in Data.Order, optionally asks for a contact,
 * and then launches ArticleListActivity with customer, delegation and rate extras. onViewCreated
 * must bind the views before onItemSelected runs, and onItemSelected must fill values and adapter
 * before any document button is clicked.
 */
package com.brivivik.cocosales.customer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.TintableCompoundButton;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.adapters.DelegationsSimpleCursorAdapter;
import com.brivivik.cocosales.article.AllArticleListActivity;
import com.brivivik.cocosales.article.ArticleListActivity;
import com.brivivik.cocosales.components.BaseListFragmentDialog;
import com.brivivik.cocosales.components.ContactFragmentDialog;
import com.brivivik.cocosales.components.DebtFragmentDialog;
import com.brivivik.cocosales.components.DocFragmentDialog;
import com.brivivik.cocosales.components.PreDetailFragment;
import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.debts.DebtsUtils;
import com.brivivik.cocosales.sqlite.PreventaSQLiteManager;
import com.brivivik.cocosales.util.Utils;
import com.valrotia.mobile.context.ContextManager;
import com.valrotia.mobile.db.entity.EntityResult;
import com.valrotia.mobile.db.entity.LocalEntity;
import com.valrotia.mobile.task.ExecuteBaseTask;
import com.valrotia.mobile.util.ApplicationManager;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * A fragment representing a single Customer detail screen.
 */
public class CustomerDetailFragment extends PreDetailFragment implements CustomerListFragment.Callbacks, View.OnClickListener {

    /**
     * Read from the "hasContacts" extra on each selection, defaulting to false. When true,
     * createNewDocument asks for a contact through contactFragmentDialog before it launches the
     * article list.
     */
    protected boolean hasContacts;

    /**
     * Created on the first showDocs call and then reused; its arguments are replaced each time it
     * is shown.
     */
    protected BaseListFragmentDialog docFragmentContextualDialog;

    /**
     * Created on the first showDocs-style call in showDebts and reused afterwards, with a fresh
     * argument bundle each time.
     */
    protected DialogFragment debtFragmentContextualDialog;

    /**
     * Created only in createNewDocument when hasContacts is true, then reused; each document
     * creation installs a new confirmation listener on it.
     */
    protected ContactFragmentDialog contactFragmentDialog;

    /**
     * The three buttons bound in onViewCreated all send their clicks to onClick, which tells them
     * apart by view tag, not by id.
     */
    protected Button butAllArticles, butDebts, butDocs, butNewDoc;
    /**
     * The document panel holds the buttons built by configureDocuments. The rates panel is hidden
     * when the customer has no rate list, and the button panel is shown once a customer is
     * selected.
     */
    protected LinearLayout rowDocumentPanel, rowButtonPanel, rowTarifasPanel;
    /**
     * Rebuilt by configureTarifas for each customer; its checked button writes its rate code into
     * tarifa.
     */
    protected RadioGroup radioGroupTarifas;

    protected ListView listDelegations;
    /**
     * Replaced on every setAssociatedDelegations call. createNewDocument casts it to
     * DelegationsSimpleCursorAdapter to read the chosen delegation, so it must be set before any
     * document is created.
     */
    SimpleCursorAdapter adapter;

    /**
     * Starts false, so the first showDocuments call builds the buttons even if no selection has
     * cleared the flag yet.
     */
    protected boolean bConfiguredDocuments = false;

    /**
     * Hidden when the customer has no delegations and shown otherwise.
     */
    protected View panelDelegations;

    /**
     * The delegation codex read in createNewDocument; null when none is chosen.
     */
    protected String delegCode;

    /**
     * The record's "obs" text, shown in a dialog on selection unless it is empty or a single
     * quote.
     */
    protected String obs;
    /**
     * Rate code of the checked radio button. showTarifas resets it to null, so null means no rate
     * is chosen, and the "tarifa" extra is then left out of the launch intent.
     */
    protected String tarifa;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // When a record is already held, the pending amount is rewritten as display text before
        // super.onViewCreated runs. A missing amount becomes "0.0" followed by the R.string.euro
        // text.
        if (values != null) {
            if (!values.containsKey("pendiente")) {
                values.put("pendiente", "0.0" + getResources().getString(R.string.euro));
            } else {
                // "codex" must be present, or toString() throws.
                String cod = values.get("codex").toString();
                double debts = 0;
                if (cod != null) {
                    // "pendiente" must still hold a plain number here, such as "12.5"; parseDouble
                    // throws on text that already carries the currency suffix.
                    debts = DebtsUtils.calculateCurrentDebts(new WeakReference<Context>(view.getContext()), cod, Double.parseDouble(values.get("pendiente").toString()));
                }
                values.put("pendiente", debts + getResources().getString(R.string.euro));
            }
        }

        super.onViewCreated(view, savedInstanceState);

        // rootView must be non-null by this point; all the lookups below search under it.
        rowButtonPanel = (LinearLayout) rootView.findViewById(R.id.customer_button_panel);
        rowDocumentPanel = (LinearLayout) rootView.findViewById(R.id.customer_doc_button_panel);
        rowTarifasPanel = (LinearLayout) rootView.findViewById(R.id.customer_tarifas_panel);
        radioGroupTarifas = (RadioGroup) rootView.findViewById(R.id.customer_tarifas_radiogroup);

        butAllArticles = (Button) rootView.findViewById(R.id.butArticles);
        butAllArticles.setOnClickListener(this);

        butDebts = (Button) rootView.findViewById(R.id.butDebts);
        butDebts.setOnClickListener(this);

        butDocs = (Button) rootView.findViewById(R.id.butDocs);
        butDocs.setOnClickListener(this);

        panelDelegations = rootView.findViewById(R.id.panel_delegations);
        // The list gets its adapter later, from setAssociatedDelegations, once a customer is
        // selected.
        listDelegations = (ListView) rootView.findViewById(R.id.list_delegations);

    }

    /**
     * Loads the delegations of the current company and the given customer into a new adapter. id
     * is aliased as _id because cursor adapters need a column of that name. A single delegation is
     * preselected, and the panel is hidden when there are none.
     */
    public void setAssociatedDelegations(String codCliente) {

        PreventaSQLiteManager sqLiteManager = (PreventaSQLiteManager) ContextManager.get("sqlite_local");
        SQLiteDatabase db = sqLiteManager.getApplicationDatabase();
        String query = "select id as _id,codex,nomcom from delegaciones where idej = ? and codcliente = ? ";
        Cursor cursor = db.rawQuery(query, new String[]{Data.Companies.getCurrentCompany(new WeakReference<Context>(getActivity())).toString(), codCliente});

        String[] from = {"codex", "nomcom"};
        int[] to = {R.id.codex, R.id.nomcom};

        if (adapter != null) {
            // changeCursor closes the previous adapter's cursor, so the cursor of the earlier
            // customer is released before it is replaced.
            adapter.changeCursor(null);
        }

        adapter = new DelegationsSimpleCursorAdapter(getActivity(),
                R.layout.fragment_customer_detail_deleg_item, cursor,
                from, to, 0);

        listDelegations.setAdapter(adapter);

        if (adapter != null && cursor != null) {
            adapter.swapCursor(cursor);
        }

        // With exactly one row, that delegation counts as chosen without a tap. For example, a
        // customer whose only delegation is "D1" starts documents with codDele "D1" and gets no
        // delegation warning.
        if (adapter.getCount() == 1) {
            Cursor c = (Cursor) adapter.getItem(0);
            c.moveToFirst();
            String codex = ((Cursor) adapter.getItem(0)).getString(c.getColumnIndex("codex"));
            ((DelegationsSimpleCursorAdapter) adapter).setSelectedItemCodex(codex);
        }

        // With zero rows, createNewDocument lets delegCode stay null and launches anyway, since
        // its warning needs a count above zero.
        if (adapter.getCount() == 0) {
            panelDelegations.setVisibility(View.GONE);
        } else {
            panelDelegations.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Opens the full article list priced with the selected customer's rate. It stops with a toast
     * when no customer is selected, and with a dialog when the rate has no description in
     * Data.Rates.
     */
    public void showAllArticles(final Context vcontext) {
        final Map customerData = Data.Customer.getCustomerDataSelected();
        if (customerData == null || customerData.isEmpty()) {
            Toast.makeText(getActivity(), "Para poder mostrar la lista con todos los artículos debe haber seleccionado anteriormente un cliente.", Toast.LENGTH_LONG).show();
        } else {
            // The selected customer must carry "codtarifa", or toString() throws.
            String tarifa = customerData.get("codtarifa").toString();

            String descTarifa = Data.Rates.getRateDescription(tarifa);
            if (descTarifa == null) {
                Utils.showConfirmDialog(getActivity(), getResources().getString(R.string.no_rate_selected));
                return;
            }

            Intent intent = new Intent(vcontext, AllArticleListActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("codtarifa", tarifa);
            intent.putExtras(bundle);

            startActivity(intent);
        }
    }

    /**
     * Shows the pending-debts dialog for the selected customer and the current company, passed as
     * "codcliente" and "idej" and shown under the tag "contextual_debts". Without a selected
     * customer it only shows a toast.
     */
    public void showDebts(final Context vcontext) {

        if (debtFragmentContextualDialog == null) {
            debtFragmentContextualDialog = new DebtFragmentDialog();

            debtFragmentContextualDialog.setRetainInstance(true);
        }

        final Map customerData = Data.Customer.getCustomerDataSelected();
        if (customerData == null || customerData.isEmpty()) {
            Toast.makeText(getActivity(), "Para poder mostrar el importe pendiente debe haber seleccionado anteriormente un cliente.", Toast.LENGTH_LONG).show();
        } else {

            Bundle bundle = new Bundle();
            bundle.putString("codcliente", customerData.get("codex").toString());
            bundle.putString("idej", Data.Companies.getCurrentCompany(new WeakReference<Context>(getActivity())).toString());
            // Clearing the old bundle first means no key from an earlier customer survives in the
            // argument object the dialog held before.
            if (debtFragmentContextualDialog.getArguments() != null) {
                debtFragmentContextualDialog.getArguments().clear();
            }
            debtFragmentContextualDialog.setArguments(bundle);

            debtFragmentContextualDialog.show(getActivity().getSupportFragmentManager(), "contextual_debts");
        }
    }

    /**
     * Works like showDebts, but with DocFragmentDialog under the tag "contextual_docs", listing
     * the selected customer's documents.
     */
    public void showDocs(final Context vcontext) {

        if (docFragmentContextualDialog == null) {
            docFragmentContextualDialog = new DocFragmentDialog();

            docFragmentContextualDialog.setRetainInstance(true);
        }

        final Map customerData = Data.Customer.getCustomerDataSelected();
        if (customerData == null || customerData.isEmpty()) {
            Toast.makeText(getActivity(), "Para poder mostrar el los documentos debe haber seleccionado anteriormente un cliente.", Toast.LENGTH_LONG).show();
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("codcliente", customerData.get("codex").toString());
            bundle.putString("idej", Data.Companies.getCurrentCompany(new WeakReference<Context>(getActivity())).toString());
            if (docFragmentContextualDialog.getArguments() != null) {
                docFragmentContextualDialog.getArguments().clear();
            }
            docFragmentContextualDialog.setArguments(bundle);

            docFragmentContextualDialog.show(getActivity().getSupportFragmentManager(), "contextual_docs");
        }
    }

    protected void showDocuments(boolean show) {
        // configureDocuments runs once per customer selection, as onItemSelected clears the flag.
        // Other calls only toggle the panel's visibility.
        if (!bConfiguredDocuments) {
            configureDocuments();
            bConfiguredDocuments = true;
        }
        if (show) {
            rowDocumentPanel.setVisibility(View.VISIBLE);
        } else {
            rowDocumentPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Clears tarifa first so that a rate checked for the previous customer never carries over. The
     * panel is shown and rebuilt only when "tarifas" holds non-empty text.
     */
    protected void showTarifas() {
        tarifa = null;
        if (values.get("tarifas") != null && values.get("tarifas").toString().length() > 0) {
            rowTarifasPanel.setVisibility(View.VISIBLE);
            configureTarifas();
        } else {
            rowTarifasPanel.setVisibility(View.GONE);
        }

    }

    /**
     * Rebuilds the rate radio group. It maps every rate codex of the current company to its
     * description through the ETarifas entity, then adds one button per code in the customer's
     * comma-separated list. Codes with a description are enabled and the first of them is checked.
     * Codes without one are disabled and labelled "Tarifa sin definir". Any exception is logged
     * and leaves the group as far as it got.
     */
    protected void configureTarifas() {

        try {
            if (radioGroupTarifas.getChildCount() > 0) {
                radioGroupTarifas.removeAllViews();
            }

            // The listener is installed before the buttons are added, so checking the first
            // defined rate below fires it and sets tarifa at once.
            radioGroupTarifas.setOnCheckedChangeListener(
                    new RadioGroup.OnCheckedChangeListener() {
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            RadioButton selected = (RadioButton) group.findViewById(checkedId);
                            // The tag holds the code token from the customer's list, and that
                            // token becomes the rate sent with new documents.
                            tarifa = selected.getTag().toString();
                        }
                    });

            Hashtable filter = new Hashtable();
            filter.put("idej", Data.Companies.getCurrentCompany(new WeakReference<Context>(getActivity())).intValue());

            //Consultamos las descripciones de las tarifas
            Hashtable rates = new Hashtable();
            int i;
            EntityResult res = ((LocalEntity) ContextManager.get("ETarifas"))
                    .query(filter, new Vector(), ContextManager.getSessionId());

            // Keys are the records' codex values, and each customer code is looked up against
            // them.
            for (i = 0; i < res.calculateRecordNumber(); i++) {
                Hashtable record = res.getRecordValues(i);
                rates.put(record.get("codex"), record.get("descripciontarifa"));
            }

            //Obtenemos las tarifas del cliente
            Vector tarifas = ApplicationManager.getTokensAt(values.get("tarifas").toString(), ",");
            boolean firstSelected = false;
            // For example, with "tarifas" = "1,2,7" and descriptions for codes 1 and 7 only, the
            // group gets "1 - desc" checked, "2 - Tarifa sin definir" disabled, and "7 - desc",
            // and tarifa becomes "1".
            for (i = 0; i < tarifas.size(); i++) {

                RadioButton tarifaButton = new AppCompatRadioButton(getActivity());
                String codtarifa = tarifas.get(i).toString();

                tarifaButton.setTag(tarifas.get(i));

                Object text = rates.get(codtarifa);

                // All three states map to the same colour, so the tint of the button stays the
                // same whether it is pressed, selected or idle.
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{android.R.attr.state_selected},
                        new int[]{}
                };

                int[] colors = new int[]{
                        Color.parseColor("#ffffbb33"),
                        Color.parseColor("#ffffbb33"),
                        Color.parseColor("#ffffbb33")
                };

                if (text != null) {
                    tarifaButton.setText(tarifas.get(i) + " - " + text.toString());

                    // The cast holds because the button is an AppCompatRadioButton, which
                    // implements TintableCompoundButton.
                    ColorStateList csl = new ColorStateList(states, colors);
                    ((TintableCompoundButton) tarifaButton).setSupportButtonTintList(csl);

                    tarifaButton.setPadding(5, 5, 5, 5);

                    radioGroupTarifas.addView(tarifaButton);

                    // La primera tarifa definida queda seleccionada
                    if (!firstSelected) {
                        tarifaButton.setChecked(true);
                        firstSelected = true;
                    }
                } else {
                    tarifaButton.setText(tarifas.get(i) + " - Tarifa sin definir");
                    tarifaButton.setEnabled(false);
                    ColorStateList csl = new ColorStateList(states, colors);
                    ((TintableCompoundButton) tarifaButton).setSupportButtonTintList(csl);

                    tarifaButton.setPadding(5, 5, 5, 5);

                    radioGroupTarifas.addView(tarifaButton);
                }
            }
        } catch (Exception e) {
            Log.e(this.getClass().getName(), e.getMessage());
        }
    }

    /**
     * Rebuilds the document buttons. Document types come from the ETiposDocumentos entity for the
     * current company, with a synthetic order type "P" when there are none. If the selected
     * customer has its own "tipos_documentos" list, that list decides which buttons appear;
     * otherwise every type except "C" does. Each button's tag "code#description" is what onClick
     * later splits.
     */
    protected void configureDocuments() {
        try {
            if (rowDocumentPanel.getChildCount() > 0) {
                rowDocumentPanel.removeAllViews();
            }

            Hashtable filter = new Hashtable();
            filter.put("idej", Data.Companies.getCurrentCompany(new WeakReference<Context>(getActivity())).intValue());

            int i;
            EntityResult res = ((LocalEntity) ContextManager.get("ETiposDocumentos"))
                    .query(filter, new Vector(), ContextManager.getSessionId());

            //Si no hay tipos de documento se añade el pedido
            if (res.calculateRecordNumber() == 0) {
                Hashtable record = new Hashtable();
                record.put("codex", "P");
                record.put("tipodocumento", getString(R.string.order));
                res.addRecord(record, 0);
            }

            boolean shortNames = false;
            int widthPixels = getResources().getDisplayMetrics().widthPixels;
            int count = res.calculateRecordNumber();
            // Labels are shortened only on narrow screens with many types. For example, at 540 px
            // with 4 types a button shows just its description; at 1080 px, or with 3 types, it
            // shows R.string.start formatted with the description.
            if (widthPixels < 600 && count > 3) {
                shortNames = true;
            }

            Data.Companies.getCurrentCompany(new WeakReference<Context>(getActivity()));

            String tiposdocumento = null;
            // The selected customer data must be non-null here, or get() throws.
            if (Data.Customer.getCustomerDataSelected().get("tipos_documentos") != null) {
                tiposdocumento = (String) Data.Customer.getCustomerDataSelected().get("tipos_documentos").toString();
            }

            if (tiposdocumento != null && tiposdocumento.length() > 0) {

                Vector tiposdocs = ApplicationManager.getTokensAt(tiposdocumento, ",");

                for (i = 0; i < tiposdocs.size(); i++) {
                    String codigo = tiposdocs.get(i).toString();
                    // "X" is turned into "B" before the description lookup and the tag, so
                    // clicking that button starts a document of type "B".
                    if ("X".equals(codigo)) codigo = "B";

                    String desc = CustomerUtils.getTipoDocumentoDesc(res, codigo);

                    Button docButton = new Button(getActivity());
                    if (shortNames == true) {
                        docButton.setText(desc);
                    } else {
                        docButton.setText(getResources().getString(R.string.start, desc));
                    }

                    docButton.setBackgroundResource(R.drawable.borderroundedorange);
                    docButton.setCompoundDrawables(getResources().getDrawable(R.drawable.add), null, null, null);
                    docButton.setPadding(5, 5, 5, 5);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(2,2,2,0);
                    docButton.setLayoutParams(lp);
                    docButton.setTextColor(Color.parseColor("#ffffbb33"));
                    docButton.setTextSize(11);
                    docButton.setOnClickListener(this);
                    // onClick reads only the first two "#" tokens, so the code itself must not
                    // contain "#".
                    docButton.setTag(codigo + "#" + desc);

                    rowDocumentPanel.addView(docButton);
                }

            } else {

                for (i = 0; i < res.calculateRecordNumber(); i++) {
                    Hashtable record = res.getRecordValues(i);
                    String codigo = (String) record.get("codex");
                    // Type "C" is skipped only in this fallback branch; a customer list that names
                    // "C" still gets a button.
                    if ("C".equals(codigo)) continue;
                    if ("X".equals(codigo)) codigo = "B";

                    String desc = (String) record.get("tipodocumento");

                    Button docButton = new Button(getActivity());
                    if (shortNames == true) {
                        docButton.setText(desc);
                    } else {
                        docButton.setText(getResources().getString(R.string.start, desc));
                    }

                    docButton.setBackgroundResource(R.drawable.borderroundedorange);
                    docButton.setCompoundDrawables(getResources().getDrawable(R.drawable.add), null, null, null);

                    docButton.setPadding(5, 5, 5, 5);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(2,2,2,0);
                    docButton.setLayoutParams(lp);
                    docButton.setTextColor(Color.parseColor("#ffffbb33"));
                    docButton.setTextSize(11);
                    docButton.setOnClickListener(this);
                    docButton.setTag(codigo + "#" + desc);

                    rowDocumentPanel.addView(docButton);
                }
            }

        } catch (Exception e) {
            Log.e(this.getClass().getName(), "configureDocuments", e);
        }
    }

    /**
     * Starts a new document of the given type inside an ExecuteBaseTask that shows a
     * non-cancelable wait dialog. With contacts, it installs a listener and shows the contact
     * dialog, and the launch happens only on a positive click. Without contacts, it launches
     * ArticleListActivity directly using the customer's own rate. Toasts inside are posted through
     * runOnUiThread.
     */
    public void createNewDocument(final Context vcontext, final String docType, final String docName) {

        Bundle bundle = new Bundle();
        bundle.putString("messageDialog", getResources().getString(R.string.creating_new_doc));

        ExecuteBaseTask task = new ExecuteBaseTask(getActivity(), bundle) {
            @Override
            protected void onPreExecute() {
                // dialog and context belong to ExecuteBaseTask; the empty message leaves only the
                // wait drawable visible.
                dialog = new ProgressDialog(context, R.style.CocoThemeWaitDialog);

                dialog.setIndeterminate(true);
                dialog.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.wait));

                dialog.setMessage("");
                dialog.setCancelable(false);
                dialog.show();
            }

            @Override
            protected EntityResult doInBackground(Intent... params) {
                // Order data is reset so the new document never starts from lines of a previously
                // open one.
                Data.Order.setOrderDataSelected(new Hashtable());
                Data.Order.setLineDataSelected(null);

                final Intent intent = new Intent(vcontext, ArticleListActivity.class);
                // The "record" extra of the hosting activity is passed on to the article list as
                // it is.
                intent.putExtra("record", getActivity().getIntent().getSerializableExtra("record"));

                Data.Order.setDocType(docType, docName);

                if (hasContacts == true) {
                    if (contactFragmentDialog == null) {
                        contactFragmentDialog = ContactFragmentDialog.newInstance();
                        contactFragmentDialog.setRetainInstance(true);
                    }
                        // The dialog is reused, and its listener is set anew for this document type.
                        contactFragmentDialog.setConfirmationDialogFragmentListener(new ContactFragmentDialog.ConfirmationDialogFragmentListener() {
                            @Override
                            public void onPositiveClick(final String contacto, final String contactoDesc) {

                                // The contact code and its description are both required.
                                // Otherwise only a toast appears and nothing launches.
                                if (contactoDesc == null || contactoDesc.isEmpty() || contacto == null || contacto.isEmpty()) {
                                    Toast.makeText(getActivity(), "La tarifa y el nombre no se han especificado correctamente.", Toast.LENGTH_LONG).show();
                                } else {
                                    Map customerData = Data.Customer.getCustomerDataSelected();
                                    // The chosen contact code is also stored as the customer's
                                    // "codtarifa" and sent as "codTarifa", so on this path it
                                    // serves as the rate.
                                    customerData.put("codtarifa", contacto);
                                    Data.Customer.setCustomerDataSelected(customerData);
                                    Data.Order.setDocContactData(contacto, contactoDesc);

                                    final Map customer = Data.Customer.getCustomerDataSelected();
                                    String customerCode = customer.get("codex").toString();
                                    String fpago = customer.get("fpago").toString();

                                    // A null selection blocks the launch only when delegations
                                    // exist. With two delegations and none tapped, a warning
                                    // appears; with none at all, the launch goes ahead with
                                    // codDele null.
                                    delegCode = ((DelegationsSimpleCursorAdapter) adapter).getSelectedItemCodex();
                                    if (delegCode == null && adapter.getCount() > 0) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                Toast.makeText(getActivity(),
                                                        getResources().getText(R.string.delegation_empty_warning), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    } else {
                                        intent.putExtra("customerCode", customerCode);
                                        intent.putExtra("codDele", delegCode);
                                        intent.putExtra("docType", docType);
                                        intent.putExtra("docTypeName", docName);
                                        intent.putExtra("orderId", -1);
                                        intent.putExtra("codTarifa", contacto);
                                        intent.putExtra("descripcion", contactoDesc);
                                        intent.putExtra("obs", "");
                                        intent.putExtra("fpago", fpago);
                                        // Unlike the direct path below, this line needs "tarifas"
                                        // to be present, because toString() is called without a
                                        // null check.
                                        intent.putExtra("tarifas", values.get("tarifas").toString());
                                        if (tarifa != null) {
                                            intent.putExtra("tarifa", tarifa);
                                        }

                                        startActivity(intent);
                                    }

                                }
                            }

                            @Override
                            public void onNegativeClick() {
                                // Cancelling clears the contact data, so no contact from an
                                // earlier choice stays attached to the order.
                                Data.Order.setDocContactData(null, "");
                            }
                        });
                    // This only shows the dialog; the document starts later, from onPositiveClick.
                    showContactDialog();
                } else {
                    // Without contacts, the customer's own "codtarifa" is used as the contact code
                    // with an empty description.
                    Data.Order.setDocContactData(values.get("codtarifa").toString(), "");

                    final Map customer = Data.Customer.getCustomerDataSelected();
                    String customerCode = customer.get("codex").toString();
                    String fpago = customer.get("fpago").toString();

                    delegCode = ((DelegationsSimpleCursorAdapter) adapter).getSelectedItemCodex();

                    if (delegCode == null && adapter.getCount() > 0) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getActivity(),
                                        getResources().getText(R.string.delegation_empty_warning), Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        // The rate warning does not stop the launch. For example, with "tarifas" =
                        // "1,2" and nothing checked, the toast appears and the article list still
                        // opens without a "tarifa" extra.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (values.get("tarifas") != null && values.get("tarifas").toString().length() > 0 && tarifa == null) {
                                    Toast.makeText(getActivity(),
                                            getResources().getText(R.string.rate_empty_warning), Toast.LENGTH_LONG).show();
                                }
                            }
                        });


                        intent.putExtra("customerCode", customerCode);
                        intent.putExtra("codDele", delegCode);
                        intent.putExtra("docType", docType);
                        intent.putExtra("docTypeName", docName);
                        intent.putExtra("orderId", -1);
                        intent.putExtra("codTarifa", values.get("codtarifa").toString());
                        intent.putExtra("descripcion", "");
                        intent.putExtra("obs", "");
                        intent.putExtra("fpago", fpago);
                        // A missing rate list is sent as an empty string here.
                        intent.putExtra("tarifas", values.get("tarifas") != null ? values.get("tarifas").toString() : "");
                        if (tarifa != null) {
                            intent.putExtra("tarifa", tarifa);
                        }

                        startActivity(intent);

                    }
                }

                // The result is always null; every effect has already happened through the shared
                // data and startActivity.
                return null;
            }
        };

        task.execute();
    }

    /**
     * Shows the contact dialog under the tag "obs" with an empty bundle. contactFragmentDialog
     * must already exist, which createNewDocument ensures before calling this.
     */
    protected void showContactDialog() {
        Bundle bundle = new Bundle();

        if (contactFragmentDialog.getArguments() != null) {
            contactFragmentDialog.getArguments().clear();
        }
        contactFragmentDialog.setArguments(bundle);

        contactFragmentDialog.show(getActivity().getSupportFragmentManager(), "obs");
    }

    @Override
    public void onItemSelected(Bundle extras) {
        // Everything below reads this record. "codex" must be present, or toString() throws.
        // A copy, so that the pending amount written into it below leaves the given record as it is.
        values = new Hashtable((Map) extras.get("record"));
        // Customers without the flag take the direct path in createNewDocument, with no contact
        // dialog.
        hasContacts = extras.getBoolean("hasContacts", false);
        try {
            // A non-String "obs" throws ClassCastException, which the empty catch swallows, so
            // selection still goes on.
            obs = (String) values.get("obs");
            if (obs != null && obs.length() > 0) {
                if (!obs.equals("'")) {
                    Utils.showConfirmDialog(getActivity(), obs);
                }
            }
        } catch (Exception e) {

        }

        //Codigo cliente
        String codigo = values.get("codex").toString();

        //Importe pendiente
        if (!values.containsKey("pendiente")) {
            // As in onViewCreated, a missing amount is shown as "0.0" followed by the
            // R.string.euro text.
            values.put("pendiente", "0.0" + getResources().getString(R.string.euro));
        } else {
            double debts = 0;
            if (codigo != null) {
                // DebtsUtils combines the record's stored amount with the customer's current
                // debts; the record value must parse as a number.
                debts = DebtsUtils.calculateCurrentDebts(new WeakReference<Context>(getActivity()), codigo, Double.parseDouble(values.get("pendiente").toString()));
            }
            // Shown by setValues below, as onViewCreated does.
            values.put("pendiente", debts + getResources().getString(R.string.euro));
        }


        if (codigo != null) {
            // Runs before setValues, so the delegation panel is updated even if filling the other
            // fields throws.
            setAssociatedDelegations(codigo);
        }

        if (values != null) {
            try {
                // A failure here is printed and ignored, and the panels below are still
                // configured.
                setValues(values);
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
        rowButtonPanel.setVisibility(View.VISIBLE);

        // Clearing the flag makes showDocuments rebuild the buttons from this customer's
        // "tipos_documentos".
        bConfiguredDocuments = false;
        showDocuments(true);
        showTarifas();

        // The order state is reset on every selection, so an order of the previous customer is not
        // carried into the next document.
        Data.Order.setOrderDataSelected(new Hashtable());
        Data.Order.setLineDataSelected(null);
    }

    /**
     * Views with a null tag are ignored. The three fixed tags open their screens, and any other
     * tag is treated as a document button "code#description".
     */
    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        FragmentActivity vcontext = getActivity();
        if (tag != null) {
            if ("but_all_articles".equals(tag)) {
                showAllArticles(vcontext);
            } else if ("but_debts".equals(tag)) {
                showDebts(vcontext);
            } else if ("but_docs".equals(tag)) {
                showDocs(vcontext);
            } else {
                // Botón de documento: la etiqueta es "codigo#descripcion"
                final Vector tokens = ApplicationManager.getTokensAt(tag.toString(), "#");

                // "dto" must be a String or absent; anything that does not parse as a number
                // counts as 0.
                String sDto = (String) values.get("dto");
                double dto = 0;
                if (sDto != null && sDto.length() > 0) {
                    try {
                        dto = Double.parseDouble(sDto);
                    } catch (Exception e) {
                    }
                }

                // Only a positive discount asks for acknowledgement first. With "dto" = "5" a
                // dialog with just "Aceptar" appears, and the document starts only if it is
                // pressed; "0", an empty string or unparsable text start the document at once.
                if (dto > 0) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity(), R.style.CocoThemeWaitDialog);
                            alertBuilder.setMessage(getResources().getString(R.string.dto_in_customer_header, sDto))
                                    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            createNewDocument(getActivity(), tokens.get(0).toString(), tokens.get(1).toString());
                                        }
                                    });
                            AlertDialog dialog = alertBuilder.create();
                            // The dialog window wraps its content and is centred on screen.
                            dialog.getWindow().setLayout(ListPopupWindow.WRAP_CONTENT, ListPopupWindow.WRAP_CONTENT);
                            dialog.getWindow().setGravity(Gravity.CENTER);

                            dialog.show();

                        }
                    });
                } else {
                    createNewDocument(getActivity(), tokens.get(0).toString(), tokens.get(1).toString());
                }
            }
        }
    }

    /**
     * Returns the layout resource for the customer detail screen.
     */
    @Override
    public int getResourceViewId() {
        return R.layout.fragment_customer_detail;
    }

}
