/*
 * Declares a contract for supplying the current order as a Bundle.
 */
package com.brivivik.cocosales.order.interfaces;

import android.os.Bundle;

public interface IOrder {

    Bundle getCurrentOrder();
}
