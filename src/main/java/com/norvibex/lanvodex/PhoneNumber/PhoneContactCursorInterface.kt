/*
 * Row-cursor abstraction over contact data, implemented both over an Android Cursor and by an
 * in-memory stub.
 */
package com.norvibex.lanvodex.PhoneNumber

interface PhoneContactCursorInterface {
    fun moveNext(): Boolean
    fun close()
    fun getColumnIndex(columnName: String): Int
    fun getString(id: Int): String
    fun getColumnNames(): Array<String>
    fun getCount(): Int
}
