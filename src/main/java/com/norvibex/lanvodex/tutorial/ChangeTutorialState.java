/*
 * Lets tutorial fragments read and change the current page and section, and signal that a section
 * has ended.
 */
package com.norvibex.lanvodex.tutorial;

public interface ChangeTutorialState {
	
	public int getCurrentPage();
	public int getCurrentSection();
	public void onPageChanged(int page);
	public void onPageRefresh(int page);
	public void onSectionEnd();
}
