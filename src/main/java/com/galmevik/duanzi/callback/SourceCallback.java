package com.galmevik.duanzi.callback;

public interface SourceCallback {
    String[] getItems();
    int getCount();
    void reset();
}
