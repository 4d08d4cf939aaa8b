package ru.zalsano.ttchats.chats.core.exceptions;

/**
 * Кастомное исключение, возникает при ошибках обращения к API сервиса
 */
public class ApiException extends Exception {

    /**
     * Lets callers tell failure kinds apart without parsing the message text.
     */
    private EApiExceptionType exceptionType;

    public ApiException(String message, EApiExceptionType exceptionType ) {
        super(message);
        this.exceptionType = exceptionType;
    }

    public EApiExceptionType getExceptionType() {
        return exceptionType;
    }
}
