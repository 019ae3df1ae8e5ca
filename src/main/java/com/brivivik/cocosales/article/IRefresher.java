/*
 * Receives a refresh request carrying a linea value.
 */
package com.brivivik.cocosales.article;

public interface IRefresher {

    void refresh(int linea);
}
