/*
 * Fixed set of operation labels, each mapped to the exact text stored in the operation column and
 * passed by callers that log customer errors.
 */
package com.elnenia.flow.common.custlog;

/**
 * The operation vocabulary for {@code err_log.operation} and for {@code logCustomerError} call
 * sites.
 */
public enum Operation {
  FULL("full"),
  DELTA("delta"),
  SYNC_STRUCT("syncstruct"),
  SYNC_NEW("syncnew"),
  SLICE("slice"),
  LOAD("load"),
  XL_HANDOFF("xl-handoff"),
  XL_CANCEL("xl-cancel"),
  SYNC("sync"),
  QCOMP("qcomp"),
  COUNT("count"),
  XL_STATUS("xl-status"),
  XL_RUNNING("xl-running"),
  TASK_CREATE("task-create");

  /**
   * The stored text differs in form from the constant name (SYNC_STRUCT is "syncstruct"), so rows
   * depend on these strings and not on the constant names.
   */
  private final String value;

  Operation(String value) {
    this.value = value;
  }

  /** The operation as stored in err_log.operation. */
  public String value() {
    return value;
  }
}
