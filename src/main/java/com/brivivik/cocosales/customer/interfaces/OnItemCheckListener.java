/*
 * Callback that receives the integer ids of the articles marked as checked.
 */
package com.brivivik.cocosales.customer.interfaces;

import java.util.List;

public interface OnItemCheckListener {
    void notifyArticlesChecked(List<Integer> articlesId);
}
