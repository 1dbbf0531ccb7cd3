/*
 * Package-private, mutable holder for a dropbox id, an int ephemeral flag and a message id, with a
 * debug string.
 */
package com.norvibex.lanvodex.Network;

class DropboxContext
{
	long dropboxId;
	int ephemeral;
	String messageId;

	
	public long getDropboxId()
	{
		return dropboxId;
	}

	public void setDropboxId(long dropboxId)
	{
		this.dropboxId = dropboxId;
	}

	/**
	 * Returns the raw int as stored, not a boolean.
	 */
	public int isEphemeral()
	{
		return ephemeral;
	}

	public void setEphemeral(int b)
	{
		this.ephemeral = b;
	}

	public String getMessageId()
	{
		return messageId;
	}

	public void setMessageId(String messageId)
	{
		this.messageId = messageId;
	}

	@Override
	public String toString()
	{
		return "DropboxContext [dropboxId=" + dropboxId + ", ephemeral="
				+ ephemeral + ", messageId=" + messageId + "]";
	}


	
	public DropboxContext()
	{}
}
