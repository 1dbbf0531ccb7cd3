/*
 * Contract for the widget's conversation list: it adds, removes and tests membership, returns the
 * list, its size and a conversation's index, and sets a conversation's order.
 */
package com.norvibex.lanvodex.Widget;

import com.norvibex.lanvodex.ConversationList.Conversation;

import java.util.List;

public interface MaintainWidgetList {
	String WIDGET_LIST_TAG = "widget_list";
	boolean addToWidgetList(Conversation conv);
	boolean removeFromWidgetList(Conversation conv);
	boolean containsWidgetObject(Conversation conv);
	List<Conversation> getWidgetList();
	int getWidgetListSize();
	int getWidgetIndexNumber(Conversation conv);
	void setOrderNumber(Conversation conv, int position);
}
