package com.zennetec.moffice.wx.invoice.entity;

/**
 * The server's reply read with Gson: errorCode 0 is success, value holds the data as T.
 */
public class ResultObj<T> {
    private int errorCode;
    private String message;
    private T value;

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public T getValue() {
        return value;
    }
}
