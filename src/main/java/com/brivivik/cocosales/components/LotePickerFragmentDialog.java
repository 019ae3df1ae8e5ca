/*
 * Shows a dialog that lists the lots stored locally for one article of the current company and
 * lets the user type or pick a lot into a text field. onCreateDialog inflates the layout, reads
 * the article code from the "codex" argument, and then builds the list. The list's adapter gets
 * the query rows and the same result TextView. The rows come from getLotes, which queries the
 * vlotes view by company and article. On OK the click goes to the listener given to
 * setConfirmationDialogFragmentListener, and getValue then reads whatever text the field holds.
 */
package com.brivivik.cocosales.components;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.adapters.LoteEntityResultViewAdapter;
import com.brivivik.cocosales.components.interfaces.BaseConfirmationDialogFragmentListener;
import com.brivivik.cocosales.components.interfaces.ConfirmationDialogFragmentListener;
import com.brivivik.cocosales.components.interfaces.IFragmentDialogComponent;
import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.sqlite.PreventaSQLiteManager;
import com.valrotia.mobile.context.ContextManager;
import com.valrotia.mobile.db.entity.EntityResult;

import java.lang.ref.WeakReference;

public class LotePickerFragmentDialog extends DialogFragment implements DialogInterface.OnClickListener, IFragmentDialogComponent {
	protected TextView textResult;
	protected ListView listLotes;
	/**
	 * Article code read from the "codex" argument; getLotes binds it as the article filter, so it
	 * must be set before the list is built.
	 */
	protected String codex;
	
	private View panelLote;
	private BaseConfirmationDialogFragmentListener listener;
	
	public static LotePickerFragmentDialog newInstance(){
		LotePickerFragmentDialog fr = new LotePickerFragmentDialog();
		return fr;
	}
	
	/**
	 * Returns the field's current text, which may be empty if nothing was typed or picked; it
	 * works only after onCreateDialog has created the view.
	 */
	public String getValue() {
		return this.textResult.getText().toString();
	}
	
	public String getCodUVenta() {
		return null;
	}
	
	@Override
	public double getConversion() {
		// Always -1 here; this picker carries no unit conversion.
		return -1;
	}

	public void onAttach(Activity activity){
		super.onAttach(activity);
	}
	
	public void onDetach(){
		super.onDetach();
	}

	@Override
	public void setConfirmationDialogFragmentListener(
			BaseConfirmationDialogFragmentListener listener) {
		this.listener = listener;
	}
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final float scale = this.getResources().getDisplayMetrics().density;
		// convert the dps to pixels, based on density scale
		final int valuePixels = (int)(281 * scale);

		LayoutInflater factory = getActivity().getLayoutInflater();
		panelLote = factory.inflate(R.layout.comp_lotes, null);

		this.textResult = (TextView) panelLote.findViewById(R.id.result);
		this.textResult.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    if ((actionId == EditorInfo.IME_ACTION_SEARCH) ||
			            (actionId == EditorInfo.IME_ACTION_DONE) ||
			            ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) &&
			                    (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
			        // consume search, done and enter unless shift is held
			        return (event == null) || !event.isShiftPressed();
			    } else {
			        // Other actions and keys are left to the default handling.
			        return false;   
			    }
			}
		});
		this.textResult.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// getArguments must be set or this line throws. It runs before configureLoteList because
		// getLotes reads codex.
		this.codex = getArguments().getString("codex");

		// Needs panelLote and textResult already set, since the list is looked up inside panelLote
		// and the adapter receives textResult.
		configureLoteList();

		Dialog dialog = new AlertDialog.Builder(getActivity())
		.setIcon(android.R.drawable.btn_radio)
		.setView(panelLote)
		.setTitle(getResources().getString(R.string.lote_selection))
		.setPositiveButton(android.R.string.ok, this)
		.create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				if (dialog instanceof Dialog) {
					Dialog alertDialog = (Dialog) dialog;
					WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();
					params.width = valuePixels;
					alertDialog.getWindow().setAttributes(params);
					// Applied when the dialog is shown: the window width is overridden with the
					// computed pixel value and the soft keyboard is kept hidden on open.
					alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}
			}
		});
		return dialog;
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// With no listener set, the button only closes the dialog. On OK only the positive
		// callback runs, otherwise the negative one. The listener must be a
		// ConfirmationDialogFragmentListener or the cast throws.
		if (this.listener != null) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				((ConfirmationDialogFragmentListener)this.listener).onPositiveClick();
			} else {
				((ConfirmationDialogFragmentListener)this.listener).onNegativeClick();
			}
		}
	}

	public void configureLoteList(){
		LoteEntityResultViewAdapter adapter;
		listLotes = (ListView) this.panelLote.findViewById(R.id.lotes_list);

		EntityResult payments = this.getLotes();
		
		adapter = new LoteEntityResultViewAdapter(
				getActivity(),
				R.layout.comp_lotes_item,
				payments,
				textResult
				);

		listLotes.setAdapter(adapter);
	}
	
	@Override
	public void setCodarticulo(String codarticulo) {
		//non-implemented method
	}

	@Override
	public void setCodUVenta(String codUVenta) {
		//non-implemented method
	}
	
	public EntityResult getLotes(){
		EntityResult result = new EntityResult();
		// Relies on a PreventaSQLiteManager registered under "sqlite_local"; an object of another
		// type there makes the cast throw.
		PreventaSQLiteManager manager = (PreventaSQLiteManager)ContextManager.get("sqlite_local");
		SQLiteDatabase db = manager.getApplicationDatabase();
		Double dataCompany = (Double)Data.Companies.getCurrentCompany(new WeakReference<Context>(getActivity()));
		// The company id is bound as the text of a double, so an id of 3 is passed to the query as
		// "3.0".
		String companyId = new Double(dataCompany.doubleValue()).toString();
		try{
			result = PreventaSQLiteManager.cursorToEntityResult(db.rawQuery("select idej,lote,stockreal,almacen from vlotes where idej= ? and codarticulo= ?", new String[]{companyId,codex}));
		}catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
}
