/*
 * Orders key-down and key-up events so a consumer can take them back by the id it got when it
 * enqueued them. Enqueue calls append tasks whose ids cycle through 1..65535. takeDown picks which
 * down to deliver, drops every task ahead of it, and hands it back only if its id matches the
 * caller's. pollUp hands back an up only when it is at the head of the queue. The queue, the count
 * of sync key-downs and the last delivered down are shared state, used only inside the
 * synchronized public methods.
 */
package com.solvetra.jsview.core.internal;

import android.util.Log;

import java.util.LinkedList;
import java.util.ListIterator;

public class JsKeyQueue {
	public static class JsKeyEvent {
		public int code;
		public String label;
		public String text;
		public boolean sync;
	}

	public static class KeyRecord {
		int code;
		String label;
		String text;

		KeyRecord(int keyCode, String labelName, String textName) {
			code = keyCode;
			label = labelName;
			text = textName;
		}
	}



	/**
	 * Shared by all tasks of this queue; KeyTask's constructor advances it to get each new id.
	 */
	private int idCounter = 1; 


	class KeyTask {
		public JsKeyEvent event;
		public boolean down; // or up
		public long timestamp; // milliseconds
		public int id;
		
		KeyTask(JsKeyEvent e, boolean isDown) {
			event = e;
			down = isDown;
			timestamp = System.currentTimeMillis();
			// Ids cycle through 1..65535 because 65535 % 65535 + 1 gives 1, so 0 is never issued.
			idCounter = (idCounter % 65535) + 1; // 1 ~ 65535
			id = idCounter;
		}
	}
	
	class KeyDownTask extends KeyTask {
		public int repeatCount = 0;
		
		KeyDownTask(JsKeyEvent e, int repeat) {
			super(e, true);
			repeatCount = repeat;
		}		
	}
	
	class KeyUpTask extends KeyTask {
		KeyUpTask(JsKeyEvent e) {
			super(e, false);
		}
	}

	private LinkedList<KeyTask> queue = new LinkedList<KeyTask>();
	/**
	 * Counts the sync key-downs in the queue. enqueueDown raises it and removeFirst lowers it, and
	 * takeDown's backward scan depends on it.
	 */
	private int syncCount = 0;
	
	/**
	 * The most recent down handed out by takeDown, used to judge whether a repeat continues;
	 * pollUp and clearQueue reset it.
	 */
	private KeyDownTask lastDown = null;

	////////////////////////////////////////////////////////////////////////////
	// helper methods
	
	private boolean isIdQueued(int id, boolean isDown) {
		if (queue.isEmpty()) {
			Log.d("JsKeyQueue", "taskInQueue:queue empty " + (isDown ? "down" : "up"));
			return false;
		}
		KeyTask firstTask = this.queue.peekFirst();
		KeyTask lastTask = this.queue.peekLast();
		boolean passed = false;
		// Only checks that the id lies between the head and tail ids; it does not search the
		// queue. When ids have wrapped, for example head 65534 and tail 2, ids 65534..65535 and
		// 0..2 pass.
		if (lastTask.id < firstTask.id) { // wrapping
			if (firstTask.id <= id && id <= 65535) passed = true;
			else if (0 <= id && id <= lastTask.id) passed = true;
		} else {
			if (firstTask.id <= id && id <= lastTask.id) passed = true;
		}

		if (passed) {
			Log.d("JsKeyQueue", "checking passed id=" + id);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Callers pass the current head; for a sync key-down the sync count is lowered before the task
	 * is polled.
	 */
	private KeyTask removeFirst(KeyTask task) {
		if (task.event.sync && task.down) {
			if (syncCount > 0) {
				--syncCount;
			} else {
				Log.e("JsKeyQueue", "Error: sync count mismatch");
			}
		}
		return queue.pollFirst();
	}

	
	private void logExpired(String msg, KeyTask task) {
		Log.d("JsKeyQueue", msg
				+ " code=" + task.event.code
				+ " tid=" + task.id 
				+ (task.down ? " down" : " up"));
	}

	private void clearQueue() {
		if (!queue.isEmpty()) {
			for(KeyTask task : queue) {
				logExpired("Expire inClear", task);
			}
		}
		syncCount = 0;
		lastDown = null;
		queue.clear();
	}

	////////////////////////////////////////////////////////////////////////////////////
	// public methods

	public synchronized int enqueueDown(JsKeyEvent event, int repeatCount) {
		KeyTask task = new KeyDownTask(event, repeatCount);
		queue.addLast(task);
		if (event.sync) {
			++syncCount;
		}
		return task.id;
	}
	
	public synchronized int enqueueUp(JsKeyEvent event) {
		KeyTask task = new KeyUpTask(event);
		queue.addLast(task);
		return task.id;
	}

	public synchronized KeyUpTask pollUp(int id) {
		lastDown = null;
		// A key-up is returned only when its id is at the head of a queue that is not empty.
		if (queue.isEmpty() || queue.peekFirst().id != id) {
			return null;
		}
		return (KeyUpTask) queue.pollFirst();
	}

	public synchronized KeyDownTask takeDown(int id) {
		KeyTask task;
		KeyDownTask lastTask = lastDown;
		
		if (!isIdQueued(id, true)) {
			return null;
		}

		// The scan walks from the tail and counts down sync key-downs, stopping at the first down
		// where the count reaches zero. With no sync downs that is the last down; otherwise it is
		// the earliest sync down. For example, [D1 sync, D2, D3 sync, U4] with count 2 picks D1.
		int sc = syncCount; // local
		KeyDownTask nextDown = null;
		// iterate to reversely
		for (ListIterator<KeyTask> it = queue.listIterator(queue.size())
				; it.hasPrevious(); ) {
			task = it.previous();
			if (!task.down) continue;
			if (task.event.sync) --sc;
			if (sc != 0) continue;
			nextDown = (KeyDownTask) task;
			break;
		}
		
		if (nextDown == null) {
			Log.d("JsKeyQueue", "not any key-down in queue");
			clearQueue(); // discard all
			return null;
		}

		// Now, if even one nextDown found in queue. 
		// remove expired keys at the first of queue. if any
		while (true) {
			task = queue.peekFirst();
			if (task.id == nextDown.id) {
				// By this point the tasks ahead of nextDown have already been removed, but
				// nextDown itself stays queued for the caller that holds its id.
				if (nextDown.id != id) {
					return null;
				}
				// pass checking
				removeFirst(task);
				break;
			}
			// else
			logExpired("Expire queued-task", task);
			removeFirst(task);
			if (queue.size() <= 0) break;
		}

		// A repeat count of two or more is kept only if the previously delivered down had the same
		// key code; otherwise the event is reported as a fresh press with count 0.
		if (nextDown.repeatCount >= 2) {
			if (lastTask != null) {
				if (lastTask.event.code != nextDown.event.code) {
					nextDown.repeatCount = 0;
				}
			} else {
				nextDown.repeatCount = 0;
			}
		}

		lastDown = nextDown;

		return nextDown;
	}

	public synchronized boolean hasDown() {
		for (KeyTask task : queue) {
			if (task.down) {
				return true;
			}
		}
		return false;
	}

	public synchronized void clear() {
		clearQueue();
	}

}
