package com.brivivik.cocosales.model;

/**
 * Marker interface for selectable items
 */

public interface SelectedItem {
}
