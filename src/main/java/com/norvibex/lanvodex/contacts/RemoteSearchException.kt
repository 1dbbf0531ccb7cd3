package com.norvibex.lanvodex.contacts

/** Exception for a failed remote contact search, carrying a [message]. */
class RemoteSearchException(message: String) : Exception(message)
