package com.zennetec.moffice.qr.invoice;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The server's reply: errorCode 0 is success, message explains any other, value holds the data.
 */
public class Result {
    private int errorCode;

    private String message;

    private JsonNode value;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public JsonNode getValue() {
        return value;
    }

    public void setValue(JsonNode value) {
        this.value = value;
    }
}
