/*
 * Task failure with the fixed message "Task cancelled" and the default UNKNOWN_ERROR code.
 */
package com.elnenia.flow.xlingest.thread;

public class TaskThreadCancelException extends TaskThreadException {

	static final long serialVersionUID = 0;

	public TaskThreadCancelException() {
		super("Task cancelled");

	}

}
