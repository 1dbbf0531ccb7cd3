/*
 * Builds a search trie over conversations on a background thread. Each word of a conversation's
 * subject becomes a TrieObject that points back to that conversation, and it is added to the trie
 * passed in, which is then returned.
 */
package com.norvibex.lanvodex.Search;

import android.text.TextUtils;

import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.Utils.AsyncTrieConstructor;
import com.norvibex.lanvodex.Utils.Trie;
import com.norvibex.lanvodex.Utils.TrieObject;

import java.util.Collection;

public abstract class ConversationTrieConstructor extends AsyncTrieConstructor<Conversation> {

	public ConversationTrieConstructor(Collection<Conversation> listOfData, Trie<Conversation> trieData) {
		super(listOfData, trieData);
	}
	
	/**
	 *  split the subject line into individual words and add them as TrieObjects
	 */
	@Override
	protected Trie<Conversation> doInBackground(Void... params) {
  		// With no data, the given trie is returned unchanged.
  		if (listOfData == null || listOfData.isEmpty())	{
  			return trieReference;
  		}
		
		for (Conversation c : listOfData) {
  			final String subject = c.getSubject();
  			if (TextUtils.isEmpty(subject)) {
  				continue;
  			}
  			// Subjects are split on single spaces, so "Team sync" adds "Team" and "sync", both
  			// mapping to c.
  			final String [] words = subject.split(" ");
  			for (String word : words) {
  				final TrieObject<Conversation> trieObj = new TrieObject<Conversation>(word, c);
  				trieReference.add(trieObj);
  			}
  		}
		return trieReference;
	}
}
