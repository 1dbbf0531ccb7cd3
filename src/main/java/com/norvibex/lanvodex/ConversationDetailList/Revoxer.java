/*
 * Callback with one method, revox, that receives a hash string.
 */
package com.norvibex.lanvodex.ConversationDetailList;

public interface Revoxer
{
    public void revox(String hash);
}
