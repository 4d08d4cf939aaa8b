/*
 * Lists outcomes of service API requests, with a success value next to the error kinds, each
 * holding a readable label.
 */
package ru.zalsano.ttchats.chats.core.exceptions;

/**
 * Тип исклечения при обработке запросов к API
 */
public enum EApiExceptionType {
    SUCCESS("Success"),
    ERROR_NETWORK_CONNECTION("Error: network connection"),
    ERROR_WRONG_INPUT_DATA("Error: Wrong input data"),
    ERROR_JSON_PARSE("Error: can't parse connection input data"),
    ERROR_IO_EXCEPTION("Error: IO exception"),
    ERROR_UNKNOWN("Error: unknown");

    private String stringName;
    private EApiExceptionType(String s){
        stringName = s;
    }

    /**
     * Returns the label rather than the constant name, so ERROR_JSON_PARSE prints as "Error: can't
     * parse connection input data".
     */
    @Override
    public String toString() {
        return this.stringName;
    }

}
