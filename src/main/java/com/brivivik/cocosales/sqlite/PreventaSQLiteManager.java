/*
 * Copies a bundled SQLite asset into the app's database path on first run and otherwise applies
 * versioned SQL upgrade scripts, stamping the database's user version with a number derived from
 * the app's version name and code. Beyond setup it offers dated backups to a cocosales folder
 * under the public Downloads directory, a reset from the asset, and query helpers that wrap work
 * in transactions and report failures through EntityResult codes and Mint. createDatabase chooses
 * between the copy and upgradeDb through checkDataBase, whose answer the debug flag read by init
 * can force to false. Query results become column-keyed lists of values, optionally turning named
 * text columns into epoch milliseconds.
 */
package com.brivivik.cocosales.sqlite;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.util.Utils;
import com.valrotia.mobile.context.ContextParser;
import com.valrotia.mobile.db.entity.EntityResult;
import com.valrotia.mobile.db.handler.SqlliteManager;
import com.splunk.mint.Mint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class PreventaSQLiteManager extends SqlliteManager {

    /**
     * Set by init when the parameters carry debug=yes; it makes checkDataBase report no database,
     * so createDatabase recopies the asset over any existing file.
     */
    protected boolean replaceDB = false;
    /**
     * Application context from ContextParser, used for package info, resources, toasts and
     * dialogs; upgradeDb fetches it again if it is null.
     */
    protected Context context;

    /**
     * Takes the application context from ContextParser and starts a Mint session with it, which
     * the error handlers below report to through Mint.logException; the cast requires that context
     * to be an Application.
     */
    public PreventaSQLiteManager(Hashtable<Object, Object> parameterTable) {
        super(parameterTable);
        context = ContextParser.getApplicationContext();
        Mint.initAndStartSession((Application) context, "YOUR_MINT_API_KEY");
    }

    /**
     * Runs, inside one transaction, every SQL sentence of each upgrade item whose version is above
     * the stored version, in the order UpgradeDbManager.parse returns the items, then stamps the
     * current app version. For example, with stored version 5 and items for 4, 6 and 7, only the
     * sentences of 6 and 7 run. A failing sentence in an item without ignoreErrors jumps to the
     * catch, so the version is never stamped and endTransaction rolls back the sentences already
     * run.
     */
    protected void upgradeDb() {
        openDataBase();
        // This value, read once before the transaction, is the threshold every item is compared
        // with.
        int versionOld = getApplicationDatabase().getVersion();
        SQLiteDatabase sqlLiteDb = null;
        try {
            sqlLiteDb = getApplicationDatabase();
            sqlLiteDb.beginTransaction();
            sqlLiteDb.inTransaction();
            if (context == null) {
                context = ContextParser.getApplicationContext();
            }
            List<SQLUpgradeItem> sqlScriptList = UpgradeDbManager.parse(context);
            boolean upgrade = false;
            for (int i = 0; i < sqlScriptList.size(); i++) {
                SQLUpgradeItem sqlUpgradeItem = (SQLUpgradeItem) sqlScriptList.get(i);
                // Strict comparison: an item whose version equals the stored one counts as already
                // applied.
                if (versionOld < sqlUpgradeItem.getVersion()) {
                    List<String> listSQLSentences = sqlUpgradeItem.getListSQLSentences();
                    for (int j = 0; j < listSQLSentences.size(); j++) {

                        try {
                            sqlLiteDb.execSQL(listSQLSentences.get(j));
                        } catch (Exception ex) {
                            Log.e(getClass().getName(), ex.getMessage());
                            // Items built with ignoreErrors log the failure and go on to their
                            // next sentence; the others rethrow to the outer catch.
                            if (!sqlUpgradeItem.isIgnoreErrors()) {
                                throw ex;
                            }
                        }
                    }
                    // Records that at least one item ran, which alone decides whether the success
                    // toast is shown.
                    upgrade = true;
                }
            }
            // From here the scripts commit at endTransaction even if the package lookup below
            // throws, in which case the stored version is left as it was.
            sqlLiteDb.setTransactionSuccessful();

            String versionApp = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            // Joins version name and code, e.g. name 2.1 and code 15 give 2.1.15, which
            // Utils.formatVersion turns into the integer stored as the user version.
            String version = versionApp + "." + versionCode;

            sqlLiteDb.setVersion(Utils.formatVersion(version));
            if (upgrade)
                Toast.makeText(context, context.getResources().getString(R.string.upgrade_db_ok, version), Toast.LENGTH_SHORT).show();

        } catch (Exception ex) {
            // Any failure is sent to Mint, logged and shown to the user in a confirmation dialog
            // carrying the exception message.
            Mint.logException(ex);
            Log.e(getClass().getName(), ex.getMessage());
            Utils.showConfirmDialog(context, "Error actualizando base de datos a la version: " + ex.getMessage());

        } finally {
            // Commits if setTransactionSuccessful was reached, otherwise rolls back.
            sqlLiteDb.endTransaction();

        }

    }

    /**
     * Lets the base class read the parameters first, then turns on replaceDB only when the debug
     * entry equals the string yes; any other value or a missing key leaves it false.
     */
    @Override
    public void init(Hashtable<Object, Object> parameterTable) {
        super.init(parameterTable);
        if (parameterTable.containsKey("debug") && "yes".equals(parameterTable.get("debug"))) {
            replaceDB = true;
        }
    }

    @Override
    public void openDataBase() throws SQLException {
        super.openDataBase();
    }

    /**
     * When checkDataBase finds no database, or replaceDB forces that answer, copies the asset,
     * opens it and stamps the current app version so upgrade items at or below that version are
     * skipped later; otherwise hands over to upgradeDb.
     */
    @Override
    public void createDatabase() {
        boolean dbExist = checkDataBase();

        if (!dbExist) {
            copyDataBase();
            openDataBase();
            int versionOld = 0;
            try {
                // Same name.code string as in upgradeDb; on NameNotFoundException the copied
                // database keeps whatever version the asset carries.
                String version = ContextParser.getApplicationContext().getPackageManager().getPackageInfo(ContextParser.getApplicationContext().getPackageName(), 0).versionName + "." + ContextParser.getApplicationContext().getPackageManager().getPackageInfo(ContextParser.getApplicationContext().getPackageName(), 0).versionCode;
                versionOld = Utils.formatVersion(version);
                getApplicationDatabase().setVersion(versionOld);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                Mint.logException(e);
            }
        } else {
            upgradeDb();
        }
    }

    /**
     * Returns every entry in Downloads/cocosales, creating the folder if needed; the list is empty
     * when the folder cannot be created or listFiles returns null. No filter is applied, so any
     * file there is counted.
     */
    private ArrayList<File> listBackupFiles() {
        ArrayList<File> files = new ArrayList<File>();

        checkExternalStorage();

        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        File directory = new File(path + "/cocosales/");

        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                Log.e("Error", "Impossible to create the directory for database: " + databasePath);
                return files;
            }
        }

        File[] files_list = directory.listFiles();

        if (files_list != null) {
            for (File f : files_list) {
                files.add(f);
            }
        }
        return files;
    }

    /**
     * Creates the public Downloads directory if missing; the mkdirs result is ignored, so callers
     * that need the folder check for it again.
     */
    public void checkExternalStorage() {
        final File destinationDirectory = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        if (!destinationDirectory.exists()) {
            destinationDirectory.mkdirs();
        }
    }

    /**
     * Copies the live database file to Downloads/cocosales/<databaseName>-<timestamp>.sqlite. Once
     * five or more files exist, the newest name's date decides: if it is today nothing is written,
     * otherwise the oldest file is deleted before copying. Only one file is deleted per call, so a
     * folder holding seven files still holds seven after the new copy. Failures are logged and
     * sent to Mint.
     */
    public void backupDb() {
        InputStream in = null;
        OutputStream out = null;
        try {

            ArrayList<File> fileList = listBackupFiles();
            ArrayList<String> fileListString = new ArrayList<String>();
            for (int i = 0; i < fileList.size(); i++) {
                fileListString.add(fileList.get(i).getName());
            }
            // Keep at most five backups and only one per day
            if (fileListString.size() >= 5) {
                // Backup names share one prefix followed by a zero-padded, year-first timestamp,
                // so the lexical sort puts the oldest backup first and the newest last.
                Collections.sort(fileListString);
                String firstDateString = fileListString.get(0).substring(10, 30);
                // Characters 10 to 29 of the name are taken as its timestamp and their first ten
                // parsed as yyyy-MM-dd, so the layout depends on the length of the name prefix; a
                // name shorter than 30 characters throws and the outer catch ends the backup.
                String lastDateString = fileListString.get(fileListString.size() - 1).substring(10, 30);
                Date lastBackupDate = new SimpleDateFormat("yyyy-MM-dd").parse(lastDateString.substring(0, 10));

                Date lastDate = new Date();
                // Returning here leaves the folder untouched, with nothing deleted or copied.
                if (DateUtils.isToday(lastBackupDate.getTime())) {
                    return;
                } else {
                    checkExternalStorage();

                    String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                    File f = new File(path + "/cocosales/" + fileListString.get(0));
                    // The delete result is not checked; the new copy is written either way.
                    f.delete();
                }
            }

            // Source is the file databaseName inside databasePath, the same place copyDataBase
            // writes.
            File pathFile = new File(databasePath, String.valueOf(databaseName));
            in = new FileInputStream(pathFile);

            checkExternalStorage();

            File destinationDirectory = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                    + "/cocosales/");

            if (!destinationDirectory.exists()) {
                if (!destinationDirectory.mkdirs()) {
                    Log.e("Error",
                            "Impossible to create the directory for database: " + databasePath);
                    return;
                }
            }
            // kk gives hours 1 to 24 and the English locale keeps the digits ASCII, so a time of
            // 14:05:09 yields --14-05-09 after the date.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd--kk-mm-ss", Locale.ENGLISH);
            String formattedDate = sdf.format(new Date());

            File outputFile = new File(destinationDirectory, databaseName + "-" + formattedDate + ".sqlite");
            // createNewFile only ensures the file exists; FileOutputStream truncates it anyway.
            outputFile.createNewFile();
            out = new FileOutputStream(outputFile);

            // transfer bytes from the inputfile to the
            // outputfile
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }

            // Close the streams
            out.flush();
            out.close();

            in.close();
        } catch (Exception e) {

            Log.e("error", e.toString());
            Mint.logException(e);
        } finally {
            // Closing again here covers the paths where an exception skipped the explicit closes
            // above.
            closeQuietly(out);
            closeQuietly(in);
        }

    }


    /**
     * Copies the bundled asset db/<databaseName>.sqlite to databasePath/databaseName, creating the
     * directory when needed. Errors are logged and sent to Mint rather than thrown, so
     * createDatabase goes on to open the database even when the copy failed.
     */
    private void copyDataBase() {
        try {
            InputStream in = ContextParser.getApplicationContext().getAssets().open("db/" + databaseName + ".sqlite");

            File destinationDirectory = new File(databasePath);

            if (!destinationDirectory.exists()) {
                if (!destinationDirectory.mkdirs()) {
                    Log.e("Error",
                            "Impossible to create the directory for database: " + databasePath);
                    return;
                }
            }

            File outputFile = new File(destinationDirectory, String.valueOf(databaseName));
            outputFile.createNewFile();
            OutputStream out = new FileOutputStream(outputFile);

            // transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which stops the loop; each pass writes exactly the
            // bytes just read.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }

            // Close the streams
            out.flush();
            out.close();

            in.close();
        } catch (Exception e) {

            Log.e("error", e.toString());
            Mint.logException(e);

        }
    }

    /**
     * Runs one statement in a non-exclusive transaction and reports the outcome in a new
     * EntityResult: code 0 on success, code 1 with the exception message on failure, in which case
     * the transaction rolls back.
     */
    public EntityResult execSQL(String sql) {
        EntityResult result = new EntityResult();
        SQLiteDatabase sqLiteDatabase = getApplicationDatabase();
        sqLiteDatabase.beginTransactionNonExclusive();
        try {
            sqLiteDatabase.execSQL(sql);
            result.setCode(0);
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e("SQL error: ", ex.getMessage());
            result.setCode(1);
            result.setMessage(ex.getMessage());
            Mint.logException(ex);
        } finally {
            sqLiteDatabase.endTransaction();
        }
        return result;
    }


    /**
     * Closes the connection and overwrites the database file with the bundled asset, then stamps
     * the current app version, through a reopened connection, so upgradeDb treats the copy as up to
     * date.
     */
    public void resetDb() {
        try {
            // Closing first keeps this manager's connection from staying open on the file being
            // overwritten below.
            close();
            InputStream in = ContextParser.getApplicationContext().getAssets().open("db/" + databaseName + ".sqlite");

            File destinationDirectory = new File(databasePath);

            if (!destinationDirectory.exists()) {
                if (!destinationDirectory.mkdirs()) {
                    Log.e("Error",
                            "Impossible to create the directory for database: " + databasePath);
                    return;
                }
            }

            File outputFile = new File(destinationDirectory, String.valueOf(databaseName));
            outputFile.createNewFile();
            OutputStream out = new FileOutputStream(outputFile);

            // transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }

            // Close the streams
            out.flush();
            out.close();

            in.close();

            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + "." + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            int versionOld = Utils.formatVersion(version);
            getApplicationDatabase().setVersion(versionOld);
        } catch (Exception e) {
            Mint.logException(e);
            Log.e("error", e.toString());
        }
    }

    /**
     * Shorthand with no date columns, so every text column comes back as text.
     */
    public EntityResult execRawQuery(String sql, String[] selectionArgs) {
        return execRawQuery(sql, selectionArgs, new ArrayList<String>());
    }

    /**
     * Returns the cursor from SQLiteDatabase.rawQuery, or null when it throws; the failure is
     * logged and sent to Mint rather than rethrown, so callers must check for null.
     */
    public Cursor rawQuery(final String query, final String[] path) {
        final SQLiteDatabase db = getApplicationDatabase();
        Cursor cursor = null;
        try {
            db.beginTransaction();
            cursor = db.rawQuery(query, path);
            db.setTransactionSuccessful();
        } catch (final Exception e) {
            Mint.logException(e);
            Log.e("SQL error: ", e.getMessage());

        } finally {
            db.endTransaction();
        }
        // The caller is responsible for closing the returned cursor
        return cursor;
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, or -1 when insert throws: the inner catch
     * logs and reports to Mint, then the outer catch turns the rethrown exception into -1, the
     * same value insert itself returns on a failed insert.
     */
    public long rawInsert(String tableName, ContentValues values) {
        final SQLiteDatabase db = getApplicationDatabase();
        try {
            try {
                return db.insert(tableName, null, values);
            } catch (final Exception e) {
                Mint.logException(e);
                Log.e("SQL error: ", e.getMessage());
                throw e;
            }
        } catch (Throwable t) {
            return -1L;
        }
    }

    /**
     * Runs a query and converts the whole cursor into an EntityResult before the transaction ends;
     * names in columnsDate are parsed from text to epoch milliseconds. On an exception the result
     * gets code 1 and the message. cursorToEntityResult already closes the cursor on its normal
     * path, and the finally closes it again.
     */
    public EntityResult execRawQuery(String sql, String[] selectionArgs, List<String> columnsDate) {
        EntityResult result = new EntityResult();
        SQLiteDatabase sqLiteDatabase = getApplicationDatabase();
        sqLiteDatabase.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = sqLiteDatabase.rawQuery(sql, selectionArgs);
            ContentValues cv = new ContentValues();

            result = cursorToEntityResult(cursor, columnsDate);

            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception ex) {
            Mint.logException(ex);
            Log.e("SQL error: ", ex.getMessage());
            result.setCode(1);
            result.setMessage(ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            sqLiteDatabase.endTransaction();
        }
        return result;
    }

    /**
     * Converts with no date columns.
     */
    public static EntityResult cursorToEntityResult(final Cursor cursor) {
        return cursorToEntityResult(cursor, new ArrayList<String>());
    }

    /**
     * Builds a column-keyed result with one list per column name holding that column's values in
     * row order, e.g. rows (1, a) and (2, b) under columns id and name give id -> [1, 2] and name
     * -> [a, b]. An empty cursor yields code 0 with empty lists. Any exception sets code 1 and the
     * message; a null cursor fails before res exists, so null is returned. A non-null cursor is
     * closed before returning.
     */
    public static EntityResult cursorToEntityResult(final Cursor cursor, List<String> columnsDate) {

        EntityResult res = null;

        try {
            ContentValues cv = null;

            long inicial = System.currentTimeMillis();
            res = new EntityResult(cursor.getColumnNames());
            int numrows = cursor.getCount();
            // The result of moveToFirst is not checked; with zero rows isAfterLast is already true
            // and the loop never runs.
            cursor.moveToFirst();
            // One ContentValues serves every row; each row's values are added to the lists before
            // the next row overwrites the same keys.
            cv = new ContentValues();
            for (int i = 0; i < cursor.getColumnNames().length; i++) {
                res.put(cursor.getColumnName(i), new ArrayList<Object>(numrows));
            }

            while (!cursor.isAfterLast()) {

                // With date columns the local converter is used; otherwise DatabaseUtils converts
                // the row.
                if (columnsDate.size() > 0) {
                    cursorRowToContentValues(cursor, cv, columnsDate);
                } else
                    DatabaseUtils.cursorRowToContentValues(cursor, cv);


                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    final String columnName = cursor.getColumnName(i);
                    // Values are looked up by column name, so a column absent from the
                    // ContentValues adds null.
                    Object value = cv.get(columnName);
                    ((List) res.get(columnName)).add(value);
                }
                cursor.moveToNext();
            }
            res.setCode(0);

        } catch (Exception e) {
            Mint.logException(e);
            e.printStackTrace();
            if (res != null) {
                res.setCode(1);
                res.setMessage(e.getMessage());
            }
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return res;
    }

    /**
     * With replaceDB set it reports false without looking; otherwise it checks databasePath and
     * databaseName joined by plain concatenation, which names the copied file only when
     * databasePath ends with a separator.
     */
    protected boolean checkDataBase() {
        File configFile = new File(databasePath + databaseName);

        if (replaceDB)
            return false;
        else
            return configFile.exists();
    }

    /**
     * Copies the current row into values, choosing each column's getter from the window's type
     * checks. A cursor that is not an AbstractWindowedCursor has every column read as a string.
     * Text columns named in columnsDate are parsed into epoch milliseconds; the others keep their
     * text.
     */
    public static void cursorRowToContentValues(Cursor cursor, ContentValues values, List<String> columnsDate) {
        final AbstractWindowedCursor mWindowedCursor = cursor instanceof AbstractWindowedCursor ? (AbstractWindowedCursor) cursor : null;

        final String[] columns = cursor.getColumnNames();
        final int length = columns.length;
        for (int i = 0; i < length; i++) {
            // The checks run in order blob, integer, float, and the first match wins; anything
            // unmatched falls to the string branch.
            final int columnType = mWindowedCursor != null && mWindowedCursor.isBlob(i) ? Cursor.FIELD_TYPE_BLOB
                    : mWindowedCursor != null && mWindowedCursor.isLong(i) ? Cursor.FIELD_TYPE_INTEGER
                    : mWindowedCursor != null && mWindowedCursor.isFloat(i) ? Cursor.FIELD_TYPE_FLOAT : Cursor.FIELD_TYPE_STRING;

            switch (columnType) {
                case Cursor.FIELD_TYPE_BLOB:
                    values.put(columns[i], cursor.getBlob(i));
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    values.put(columns[i], cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    // REAL values keep double precision.
                    values.put(columns[i], cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                default:
                    // Date columns are stored as text and converted to milliseconds
                    if (columnsDate.contains(columns[i])) {
                        // Expects text in the form java.util.Date.toString produces. Text that
                        // fails to parse stores null for this column in this row.
                        SimpleDateFormat parser = new SimpleDateFormat("EEE MMM dd kk:mm:ss z yyyy", Locale.ENGLISH);
                        // A new parser is built for each value; its English names mean day and
                        // month abbreviations must be English whatever the device locale.
                        Date date = null;
                        try {
                            date = parser.parse(cursor.getString(i));
                            Long longDate = date.getTime();
                            values.put(columns[i], longDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            values.putNull(columns[i]);
                        }

                    } else
                        values.put(columns[i], cursor.getString(i));
                    break;
            }
        }
    }
}
