package com.brivivik.cocosales.article;

import androidx.recyclerview.widget.RecyclerView;

import com.brivivik.cocosales.model.SelectedItem;

/**
 * Interface that must be implemented to be notified of clicks and long clicks on selected articles.
 */
public interface ISelectedListItemActivityListener {

    /**
     * positionToUpdate gives the list position the implementer should refresh after handling the
     * click.
     */
    void onArticleClicked(RecyclerView.ViewHolder holder, SelectedItem item, int positionToUpdate);

    void onArticleLongClicked(RecyclerView.ViewHolder holder, SelectedItem item, int positionToUpdate);

}
