/*
 * Starts printing a document: it turns Bluetooth on, loads the document's printing template and
 * hands both to BluetoothUtils along with a callback for the result.
 */
package com.brivivik.cocosales.util.print;

import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.brivivik.cocosales.order.OrderUtils;
import com.brivivik.cocosales.util.bluetooth.BluetoothUtils;

import java.lang.ref.WeakReference;

public class Printer {
    private static Printer printer = null;

    /**
     * Lazily creates the shared instance on the first call and returns that same instance
     * afterwards.
     */
    public static Printer getPrinter() {
        if (printer == null)
            printer = new Printer();
        return printer;
    }

    /**
     * Any exception from loading the template or starting the Bluetooth setup is caught and
     * reported only as a long toast; the callback is passed on but not invoked here.
     */
    public void print(FragmentActivity activity, String doc, Printer.PrinterCallbackInterface callback) {
        BluetoothUtils.enableBluetooth(activity);
        try {
            String docContent = OrderUtils.getPrintingTemplate(doc, new WeakReference<Context>(activity));
            BluetoothUtils.initialize(activity, docContent, doc, callback);
        } catch (Exception e) {
            Toast.makeText(activity, "No se ha podido imprimir el documento. Inténtelo de nuevo más tarde desde la lista de documentos.", Toast.LENGTH_LONG).show();
        }
    }

    public interface PrinterCallbackInterface {
        public void onPrintFinished(boolean flag);
    }
}
