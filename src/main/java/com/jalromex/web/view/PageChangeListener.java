/*
 * Implemented to be told which page index is now current.
 */
package com.jalromex.web.view;

public interface PageChangeListener {
	void setCurrentPage(int page);
}
