package com.zennetec.moffice.wx.invoice.entity;

/**
 * One entry of a server dictionary, such as an oil in the oils list.
 */
public class DictionaryItem {
    private String dictName;

    public String getDictName() {
        return dictName;
    }
}
