/*
 * Contact lookup operations: open a cursor for a contact id, describe its columns, collect
 * number-to-label entries from the current row into a map, and turn a raw type value into a
 * display label.
 */
package com.norvibex.lanvodex.PhoneNumber

import java.util.HashMap

interface PhoneContactInterface {
    fun getPhoneContactsCursorImplUsingDagger(id:String): PhoneContactCursorInterface?
    fun getColumnNamesAsString(phoneContactCursor:PhoneContactCursorInterface):String
    fun addNumberAndLabel(phoneContactCursor:PhoneContactCursorInterface, resultMap:HashMap<String,String>)
    fun getLabel(rawLabel:String):String
}
