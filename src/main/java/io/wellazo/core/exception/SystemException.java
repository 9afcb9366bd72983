/*
 * Unchecked exception carrying either a message or a wrapped cause.
 */
package io.wellazo.core.exception;

/**
 * 系统异常
 */
public class SystemException extends RuntimeException {

    public SystemException(String message) {
        super(message);
    }

    public SystemException(Throwable cause) {
        super(cause);
    }
}
