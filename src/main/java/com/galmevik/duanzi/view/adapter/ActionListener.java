/*
 * Callback contract through which the adapters report row taps as numeric action codes.
 */
package com.galmevik.duanzi.view.adapter;

public interface ActionListener {
    void onAction(int action, int data, int extra);
}
