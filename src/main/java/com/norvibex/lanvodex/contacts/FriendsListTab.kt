package com.norvibex.lanvodex.contacts

/**
 * Selects which segment of the friends list is shown.
 */
enum class FriendsListTab { ALL, LANVODEX, TEAM }
