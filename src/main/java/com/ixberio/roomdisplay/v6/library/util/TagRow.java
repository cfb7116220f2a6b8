/*
 * Immutable holder of one tag string, set by the constructor.
 */
package com.ixberio.roomdisplay.v6.library.util;

/**
 * One room tag shown as a row of the tag filter list.
 */
public class TagRow {

    private String _tag;

    public TagRow(String tag) {
        _tag = tag;
    }

    public String getTag() {
        return _tag;
    }
}
