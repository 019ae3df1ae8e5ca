package com.brivivik.cocosales.article;

import java.util.List;

/**
 * Interface to be implemented in a controller to be notified when articles are picked.
 */
public interface ICartItemListener {

    /**
     * Callback that receives the picked articles.
     *
     * @param articles a list of strings.
     */
    void setCartItems(List<String> articles);

}
