package com.zalnoren.mbs.services.remote;

/**
 * Exception carrying an error code and an optional cause, used by remote services.
 */
public class RemoteServiceException extends Exception {

    private final Throwable cause;
    private final int errorCode;
    
    /**
    * Creates an exception of type <code>RemoteServiceException</code>.
    * <p>
    * @param message the detail message of this exception
    * @param errorCode the error code of this exception 
    * @param cause the original cause for this exception
    */
    public RemoteServiceException(String message, int errorCode, Throwable cause) {
        super(message);
        this.errorCode = errorCode;
        this.cause = cause;
    }
    
    /**
     * Creates an exception of type <code>RemoteServiceException</code>.
     * <p>
     * @param message the detail message of this exception
     * @param errorCode the error code of this exception 
     */
    public RemoteServiceException(String message, int errorCode) {
        this(message, errorCode, null);        
    }
    
    /**
     * @inheritDoc
     */
    public final Throwable getCause() {
        return cause;
    }
    
    /**
     * Returns the error code of this error. 
     * @return the error code of this error. 
     */
    public final int getErrorCode() {
        return errorCode;
    }
    
}
