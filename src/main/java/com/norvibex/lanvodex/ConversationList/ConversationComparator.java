package com.norvibex.lanvodex.ConversationList;

import java.util.Comparator;

/**
 * File: ConversationComparator
 * 
 * Comparator to sort conversations via their timestamps in reverse order
 */
class ConversationComparator implements Comparator<Double> {

	@Override
	public int compare(Double lhs, Double rhs) {

		// Larger timestamps sort first, so the newest conversations come first.
		return Double.compare(rhs, lhs);
	}

}
