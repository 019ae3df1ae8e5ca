/*
 * Reads the database upgrade script db/db_upgrade.xml from the app assets and turns it into a list
 * of SQLUpgradeItem objects, each with a numeric version, an ignore-errors flag and its SQL
 * statements. parse opens the asset through getStreamFromUrl, builds a DOM with getDomElement,
 * closes the stream and then walks the children of the single upgrades element. The context and
 * the list live in static fields, so each parse call replaces what an earlier call stored.
 */
package com.brivivik.cocosales.sqlite;

import android.content.Context;
import android.util.Log;

import com.brivivik.cocosales.util.Utils;
import com.valrotia.mobile.context.ContextParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class UpgradeDbManager {
	
	public static final String UPGRADE = "upgrade";
	public static final String VERSION_NAME = "versionName";
	public static final String VERSION_CODE = "versionCode";
	public static final String IGNORE_ERRORS = "ignoreErrors";
	public static final String SQL = "sql";
	public static final String UPGRADES = "upgrades";
	public static final String DB_UPGRADE_PATH = "db/db_upgrade.xml";
	private static List<SQLUpgradeItem> listSQLUpgrades;
	private static Context applicationContext;
	
	public static List<SQLUpgradeItem> parse(Context pApplicationContext) {
		if (pApplicationContext == null) {
			pApplicationContext = ContextParser.getApplicationContext();
		}
		applicationContext = pApplicationContext;
		listSQLUpgrades = new ArrayList<SQLUpgradeItem>();
		
		InputStream input = UpgradeDbManager.getStreamFromUrl(pApplicationContext, UpgradeDbManager.DB_UPGRADE_PATH);
		Document doc = UpgradeDbManager.getDomElement(input);
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				Log.e("Error: ", e.getMessage());
			}
		}
		NodeList nl = doc.getElementsByTagName(UPGRADES);
		
		// Exactly one upgrades element is accepted; zero or several only log an error, and the
		// empty list is returned.
		if ((nl != null) && (nl.getLength() == 1)) {
			Node root = nl.item(0);
			NodeList nv = root.getChildNodes();
			for (int i = 0; i < nv.getLength(); i++) {
				Node vnode = nv.item(i);
				if (vnode.getNodeType() == Node.ELEMENT_NODE) {
					// Both versionName and versionCode must be present on every element child of
					// upgrades; ignoreErrors is optional.
					String versionName = vnode.getAttributes().getNamedItem(VERSION_NAME).getNodeValue();
					String versionCode = vnode.getAttributes().getNamedItem(VERSION_CODE).getNodeValue();
					boolean ignoreErrors = false;
					// Only the exact value yes sets the flag; a missing attribute or any other
					// value, such as YES or true, leaves it false.
					if ((vnode.getAttributes().getNamedItem(IGNORE_ERRORS) != null) && ("yes".equals(vnode.getAttributes().getNamedItem(IGNORE_ERRORS).getNodeValue()))) {
						ignoreErrors = true;
					}
					// The two attributes are joined with a dot before formatting, so versionName
					// 1.4 and versionCode 7 are passed as the string 1.4.7.
					int VERSION = Utils.formatVersion(versionName + "." + versionCode);
					SQLUpgradeItem upItem = new SQLUpgradeItem(VERSION, ignoreErrors);
					NodeList list = vnode.getChildNodes();
					
					for (int j = 0; j < list.getLength(); j++) {
						Node upgrade = list.item(j);
						if (upgrade.getNodeType() == Node.ELEMENT_NODE) {
							// Every element child counts as one SQL statement, whatever its tag
							// name, and only its first child node's value is used.
							String sql = upgrade.getFirstChild().getNodeValue();
							upItem.addSQLSentence(sql);
						}
					}
					// Inserting at index 0 reverses document order: versions listed as A, B, C
					// come back as C, B, A.
					listSQLUpgrades.add(0, upItem);
				}
			}
		} else {
			Log.e("Error: ", "db_ugrade.xml is wrong defined. Tag 'upgrades' is mandatory and must be unique.");
		}
		
		return listSQLUpgrades;
	}

	public static Document getDomElement(InputStream input) {
		Document doc = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();

			doc = db.parse(input);
		} catch (ParserConfigurationException e) {
			Log.e("Error: ", e.getMessage());
			return null;
		} catch (SAXException e) {
			Log.e("Error: ", e.getMessage());
			return null;
		} catch (IOException e) {
			Log.e("Error: ", e.getMessage());
			return null;
		}
		
		return doc;
	}

	// Opens the given path from the application assets
	public static InputStream getStreamFromUrl(Context pApplicationContext, String url) {
		// Any failure to open the asset is logged and returned as null; on success the caller owns
		// the stream and must close it.
		InputStream is = null;
		try {
			is = pApplicationContext.getAssets().open(url);
		} catch (Exception e) {
			Log.e("Error: ", e.getMessage());
			return null;
		}
		return is;
	}
	
	/**
	 * Returns the context stored by the last parse call, or null before parse has run.
	 */
	public static Context getApplicationContext() {
		return applicationContext;
	}
}
