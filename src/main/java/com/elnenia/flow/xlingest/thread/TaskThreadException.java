/*
 * Unchecked task error that carries an ERROR_CODES value along with the message and an optional
 * cause. Constructors without a code keep UNKNOWN_ERROR.
 */
package com.elnenia.flow.xlingest.thread;

public class TaskThreadException extends RuntimeException {

  static final long serialVersionUID = 0;

  public enum ERROR_CODES {
    NO_DRIVER, 
    PARTITIONS_NOT_SUPPORTED, 
    CONNECTION_ERROR, 
    PRIMARY_KEY_NOT_FOUND, 
    EMR_PROCESS_ERROR, 
    NO_COLUMN_TYPE, 
    SLICE_COLUMN_NOT_SELECTED, 
    BAD_PREFIX_SIZE, 
    SLICING_ERROR, 
    EMR_NEW_TABLE,
    TABLE_NOT_FOUND,
    UNKNOWN_ERROR
  }
  
  ERROR_CODES errorCode = ERROR_CODES.UNKNOWN_ERROR;
  
  public TaskThreadException(String message) {
    super(message);
  }  
  
  public TaskThreadException(String message, Exception ex) {
    super(message, ex);
  }  

  public TaskThreadException(ERROR_CODES code, String message) {
    super(message);
    this.errorCode = code;
  }  
  
  public TaskThreadException(ERROR_CODES code, String message, Exception ex) {
    super(message, ex);
    this.errorCode = code;
  }  

  public ERROR_CODES getErrorCode() {
    return errorCode;
  }

  /**
   * Includes the code in the text: TABLE_NOT_FOUND with message "x" gives "Task Error:
   * (TABLE_NOT_FOUND) x". A null message prints "Unknown".
   */
  @Override
  public String toString() {
    String message = this.getLocalizedMessage();
    return "Task Error: (" + errorCode + ") " + (message != null ? message : "Unknown");
  }
  
}
