/*
 * Orders tasks lexicographically by their task-code strings.
 */
package com.elnenia.flow.xlingest.thread;

import java.util.Comparator;

public class TaskComparator implements Comparator<TaskThread> {

	@Override
	public int compare(TaskThread t1, TaskThread t2) {
		return t1.getTaskCode().compareTo(t2.getTaskCode());
	}
}
