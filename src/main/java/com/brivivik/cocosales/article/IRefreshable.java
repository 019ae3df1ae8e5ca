/*
 * Lets a holder be told to reload what it shows.
 */
package com.brivivik.cocosales.article;

public interface IRefreshable {

    void refresh();
}
