package com.elnenia.flow.common.log;

import java.util.ArrayList;
import java.util.List;

/**
 * Singly-linked buffer of {@link LogMessage}s, bounded to {@code maxSize} entries. Threads waiting
 * in {@link #waitOnLogWithTimeout(long)} are interrupted when a message is added.
 */
public class LogBuffer {

	int maxSize = 10000;
	int count = 0;
	LogMessage head = null;
	LogMessage tail = null;
	List<Thread> semaphoreList = new ArrayList<Thread>();
	
	public LogBuffer() {
	    
	}
	
	/** Appends a message, dropping the oldest one once the buffer exceeds {@code maxSize}. */
	public synchronized void addMessage(LogMessage lm) {
	    if(tail == null) {
	        tail = lm;
	        head = lm;
	        lm.next = null;
	    } else {
	        tail.next = lm;
	        tail = lm;
	        lm.next = null;
	    }
	    count++;
	    if(count > maxSize) {
	        head = head.next;
	        count--;
	    }
	    synchronized (semaphoreList) {
            for (Thread sem : semaphoreList) {
                sem.interrupt();
            }
            semaphoreList.clear();
        }
	}
	
	/**
	 * The first message at or after {@code time}, scanning from head. Returns the head when
	 * {@code time} is null, the last message when nothing is at/after {@code time}, or null when empty.
	 */
	public LogMessage getLogMessageJustBefore(String time) {

	    if(head == null) {
	        return null;
	    }

	    LogMessage lm = head;
	    if(time == null) {
	        return lm;
	    }
	    int cmp = lm.utcDateStr.compareTo(time);
	    // check if lm is at/after the given time then we have a match
	    if(cmp < 0) {
	        // since not we find first record after time given
	        while(cmp < 0) {
                // if next null then stop and return the last message
                if(lm.next == null) {
                    return lm;
                }

                lm = lm.next;
                cmp = lm.utcDateStr.compareTo(time);
            }
	    } else {
	        // LogMessage is at or after time
	        return lm;
	    }

	    return lm;
	}

	/** The message following {@code lm}, or null at the end of the buffer. */
	public LogMessage getNext(LogMessage lm) {
	    return lm == null ? null : lm.next;
	}
	
	/** Blocks the caller for up to {@code time} ms while no new message arrives (interrupted on add). */
	public void waitOnLogWithTimeout(long time) throws InterruptedException {
        synchronized (semaphoreList) {
            semaphoreList.add(Thread.currentThread());
        }
        try {
            Thread.sleep(time);
        } finally {
            synchronized (semaphoreList) {
                // not registered any more: addMessage has interrupted this thread, consume the flag
                if (!semaphoreList.remove(Thread.currentThread())) {
                    Thread.interrupted();
                }
            }
        }
    }

}
