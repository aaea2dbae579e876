package com.zennetec.moffice.qr.invoice;

/**
 * An error whose message is meant for the user; show() puts it in an error dialog.
 */
public class MessageException extends Exception {

    public MessageException(String message) {
        super(message);
    }

    public MessageException(String message, Throwable cause) {
        super(message, cause);
    }

    public void show() {
        Main.error(getMessage());
    }
}
