package com.brivivik.cocosales.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.data.Data;
import com.valrotia.mobile.context.ContextManager;
import com.valrotia.mobile.db.entity.EntityResult;
import com.valrotia.mobile.db.entity.LocalEntity;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * Static helpers shared by the screens: rounding, dates, dialogs, screen sizes and the caches of
 * article prices and selling units kept in {@link Data}.
 */
public class Utils {

	/** Format of the dates the app writes to the database. */
	public static final SimpleDateFormat SDF_DB = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

	/**
	 * Rounds half up to the given number of decimals, e.g. round(2.345, 2) = 2.35.
	 */
	public static double round(double value, int places) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return value;
		}
		return new BigDecimal(Double.toString(value)).setScale(places, RoundingMode.HALF_UP).doubleValue();
	}

	public static void showConfirmDialog(Context context, String message) {
		new AlertDialog.Builder(context, R.style.CocoThemeWaitDialog).setMessage(message)
				.setPositiveButton(R.string.accept, null).show();
	}

	public static Date addDay(Date date, int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return calendar.getTime();
	}

	/**
	 * Margin in percent of a unit price over its cost, after the TIPO_MARGEN setting: NINGUNO
	 * gives 0, COSTE the markup over the cost, any other type the margin over the price.
	 */
	public static double calculateMargin(FragmentActivity activity, double price, double cost) {
		String type = PreferenceManager.getDefaultSharedPreferences(activity).getString("TIPO_MARGEN", "NINGUNO");
		if ("NINGUNO".equals(type)) {
			return 0;
		} else if ("COSTE".equals(type)) {
			return cost == 0 ? 0 : (price - cost) * 100 / cost;
		}
		return price == 0 ? 0 : (price - cost) * 100 / price;
	}

	public static String getTheme(Activity activity) {
		return "white";
	}

	public static void changeActivityTheme(Activity activity) {
		if ("white".equals(getTheme(activity))) {
			activity.setTheme(R.style.CocoThemeWhite);
		}
	}

	/**
	 * Tells the user when there is no network connection.
	 */
	public static boolean checkNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		boolean connected = info != null && info.isConnected();
		if (!connected) {
			Toast.makeText(context, R.string.no_network, Toast.LENGTH_LONG).show();
		}
		return connected;
	}

	public static int convertDpToPixel(float dp, Context context) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * "1.0.194" gives 1000194: major * 1000000 + minor * 1000 + build.
	 */
	public static int formatVersion(String version) {
		String[] parts = version.split("\\.");
		int result = 0;
		for (int i = 0; i < 3; i++) {
			result = result * 1000 + (i < parts.length ? Integer.parseInt(parts[i].trim()) : 0);
		}
		return result;
	}

	/**
	 * Descriptions of the lines whose dtomax is below the discount, joined by ", ", or null when
	 * every line allows it.
	 */
	public static String getLineOverflowDtoMax(EntityResult lines, double discount) {
		List<String> overflow = new ArrayList<String>();
		for (int i = 0; i < lines.calculateRecordNumber(); i++) {
			Hashtable line = lines.getRecordValues(i);
			Object dtomax = line.get("dtomax");
			if (dtomax != null && discount > Double.parseDouble(dtomax.toString())) {
				Object article = line.containsKey("articulo") ? line.get("articulo") : line.get("codarticulo");
				overflow.add(String.valueOf(article));
			}
		}
		return overflow.isEmpty() ? null : android.text.TextUtils.join(", ", overflow);
	}

	/**
	 * Day of the week of a "dd/MM/yyyy" date, in Spanish; "" when the text is no such date.
	 */
	public static String getNameOfDay(String date) {
		try {
			Date day = new SimpleDateFormat("dd/MM/yyyy").parse(date);
			return new SimpleDateFormat("EEEE", new Locale("es", "ES")).format(day);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Record index of column-major data (column -> list of values). Null values are left out.
	 */
	public static Hashtable getRecordValues(Map data, int index) {
		Hashtable<Object, Object> record = new Hashtable<Object, Object>();
		for (Object key : data.keySet()) {
			Object column = data.get(key);
			if (column instanceof List && index < ((List) column).size() && ((List) column).get(index) != null) {
				record.put(key, ((List) column).get(index));
			}
		}
		return record;
	}

	public static boolean isTablet(WeakReference<? extends Context> context) {
		return (context.get().getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Caches the rate prices (varticulos) of each article: under the article code in
	 * Data.ArticlePrices, and each price under code + rate.
	 */
	public static void loadRates(ArrayList codexList, WeakReference<? extends Context> context) {
		if (codexList == null) {
			return;
		}
		Number idej = Data.Companies.getCurrentCompany(new WeakReference<Context>(context.get()));
		LocalEntity entity = (LocalEntity) ContextManager.get("EArticulos");
		Vector<Object> columns = new Vector<Object>();
		columns.add("pvp");
		columns.add("codtarifa");
		columns.add("descripciontarifa");
		for (Object codex : codexList) {
			Hashtable<Object, Object> kv = new Hashtable<Object, Object>();
			kv.put("codex", codex.toString());
			kv.put("idej", idej);
			try {
				EntityResult prices = entity.query(kv, columns, ContextManager.getSessionId());
				for (int i = 0; i < prices.calculateRecordNumber(); i++) {
					Hashtable price = prices.getRecordValues(i);
					if (price.get("codtarifa") != null && price.get("pvp") != null) {
						Data.ArticlePrices.addItemData(codex.toString() + price.get("codtarifa"), price.get("pvp"));
					}
				}
				Data.ArticlePrices.addArticlePrices(codex.toString(), prices);
			} catch (Exception e) {
				android.util.Log.e("Utils", "loadRates " + codex + ": " + e.getMessage());
			}
		}
	}

	/**
	 * Caches the special prices of the selected customer for each article under code + customer.
	 */
	public static void loadSpecialPrices(ArrayList codexList, WeakReference<? extends Context> context) {
		Object customer = Data.Customer.getCustomerSelected();
		if (codexList == null || customer == null) {
			return;
		}
		Number idej = Data.Companies.getCurrentCompany(new WeakReference<Context>(context.get()));
		LocalEntity entity = (LocalEntity) ContextManager.get("EPreciosEspeciales");
		Vector<Object> columns = new Vector<Object>();
		columns.add("pvp");
		for (Object codex : codexList) {
			Hashtable<Object, Object> kv = new Hashtable<Object, Object>();
			kv.put("codarticulo", codex.toString());
			kv.put("codcliente", customer.toString());
			kv.put("idej", idej);
			try {
				EntityResult prices = entity.query(kv, columns, ContextManager.getSessionId());
				if (prices.calculateRecordNumber() > 0 && prices.getRecordValues(0).get("pvp") != null) {
					Data.ArticlePrices.addItemData(codex.toString() + customer, prices.getRecordValues(0).get("pvp"));
				}
			} catch (Exception e) {
				android.util.Log.e("Utils", "loadSpecialPrices " + codex + ": " + e.getMessage());
			}
		}
	}

	/**
	 * Copy of the result with its records sorted by column (numbers by value, the rest as text).
	 */
	public static EntityResult orderEntityResult(EntityResult result, final String column, final boolean descending) {
		List<Hashtable> records = new ArrayList<Hashtable>();
		for (int i = 0; i < result.calculateRecordNumber(); i++) {
			records.add(result.getRecordValues(i));
		}
		Collections.sort(records, new Comparator<Hashtable>() {
			@Override
			public int compare(Hashtable a, Hashtable b) {
				Object va = a.get(column);
				Object vb = b.get(column);
				int order;
				if (va == null || vb == null) {
					order = va == null ? (vb == null ? 0 : -1) : 1;
				} else if (va instanceof Number && vb instanceof Number) {
					order = Double.compare(((Number) va).doubleValue(), ((Number) vb).doubleValue());
				} else {
					order = va.toString().compareTo(vb.toString());
				}
				return descending ? -order : order;
			}
		});
		EntityResult ordered = new EntityResult();
		for (Object key : result.keySet()) {
			if (result.get(key) instanceof List) {
				ordered.put(key, new ArrayList<Object>());
			}
		}
		for (Hashtable record : records) {
			ordered.addRecord(record, ordered.calculateRecordNumber());
		}
		return ordered;
	}

	/**
	 * Loads the articles of the current company into Data.Articles, when asked to or when the cache
	 * is marked stale.
	 */
	public static void preloadArticles(Activity activity, boolean force) throws Exception {
		if (force || Data.Articles.needRefreshCache) {
			Data.Articles.loadArticles(Data.Companies.getCurrentCompany(new WeakReference<Context>(activity)));
			Data.Articles.needRefreshCache = false;
		}
	}

	/**
	 * Caches the selling units (unidadesventa) of an article in Data.SellUnits, once.
	 */
	public static void registerSellingUnits(String articleCode, WeakReference<? extends Context> context) {
		if (Data.SellUnits.containsArticle(articleCode)) {
			return;
		}
		Hashtable<Object, Object> kv = new Hashtable<Object, Object>();
		kv.put("codarticulo", articleCode);
		kv.put("idej", Data.Companies.getCurrentCompany(new WeakReference<Context>(context.get())));
		try {
			LocalEntity entity = (LocalEntity) ContextManager.get("EUnidadesVenta");
			Data.SellUnits.addSellUnit(articleCode, entity.query(kv, new Vector<Object>(), ContextManager.getSessionId()));
		} catch (Exception e) {
			android.util.Log.e("Utils", "registerSellingUnits " + articleCode + ": " + e.getMessage());
		}
	}

	/**
	 * One character a line, for the handles of the sliding drawers.
	 */
	public static String transformTextVertical(String text) {
		StringBuilder vertical = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			if (i > 0) {
				vertical.append('\n');
			}
			vertical.append(text.charAt(i));
		}
		return vertical.toString();
	}
}
