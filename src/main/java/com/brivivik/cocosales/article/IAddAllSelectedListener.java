package com.brivivik.cocosales.article;

import java.util.List;

/**
 * Interface that must be implemented to add all selected articles from scan.
 */
public interface IAddAllSelectedListener {

    /**
     * Receives all selected article ids in a single call.
     */
    void addAllSelected(List<Integer> listArticlesId);

}
