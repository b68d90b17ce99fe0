/*
 * Keeps a stack of saved pages, each a URL with its data; peekUrl reads the newest URL and popPage
 * removes the newest entry and returns its data, and both return null when the stack is empty.
 */
package com.solvetra.jsview.core;

import java.util.Stack;

public class PageHistory {
	private Stack<HistoryEntry> stack ;

	private static class HistoryEntry {
		String url;
		String data;
		
		HistoryEntry(String url, String data) {
			this.url = url;
			this.data = data;
		}
	}
	
	public PageHistory() {
		stack = new Stack<HistoryEntry>();
	}
	
	public void pushPage(String url, String data) {
		stack.push(new HistoryEntry(url, data));
	}
	
	public String popPage() {
		if (stack.size() == 0)
			return null;
		else
			return stack.pop().data;
	}
	
	public String peekUrl() {
		if (stack.size() == 0)
			return null;
		else
			return stack.peek().url;
	}
}
