/*
 * Contract for keeping an ordered list of widget conversations: membership checks, position
 * lookup, explicit ordering, and add-or-remove toggling with optional saving to disk.
 */
package com.norvibex.lanvodex.Widget;

import com.norvibex.lanvodex.ConversationList.Conversation;

import java.util.LinkedList;

public interface MaintainWalkieList {
  String WALKIE_LIST_TAG = "walkie_list";
  LinkedList<Conversation> getWalkieList();
  int getWalkieListSize();
  boolean containsWalkieObject(Conversation conversation);
  int getWalkieIndexNumber(Conversation conversation);
  void setOrderNumber(Conversation conversation, int orderNumber);
  void addOrRemoveToWalkieList(Conversation conversation, boolean saveToDisk);
}
