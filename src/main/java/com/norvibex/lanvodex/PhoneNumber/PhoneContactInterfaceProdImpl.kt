/*
 * Wraps an Android Cursor as a PhoneContactCursorInterface and forwards each call to it.
 */
package com.norvibex.lanvodex.PhoneNumber

import android.database.Cursor

class PhoneContactInterfaceProdImpl(val cursor: Cursor): PhoneContactCursorInterface  {
    override fun moveNext(): Boolean {
        return this.cursor.moveToNext()
    }

    override fun close() {
        this.cursor.close()
    }

    override fun getColumnIndex(columnName: String): Int {
        // An exception maps to -1, the same value callers treat as a missing column.
        return try {
            this.cursor.getColumnIndex(columnName)
        } catch(exception:Exception) {
            -1
        }
    }

    override fun getString(id: Int): String{
        return try {
            // A negative id, such as the -1 from getColumnIndex, or any exception yields an empty
            // string, which addNumberAndLabel skips as a number.
            return if(cursor != null && id >= 0) {
                this.cursor.getString(id)
            } else {
                ""
            }
        } catch (exception:Exception) {
            ""
        }
    }

    override fun getColumnNames(): Array<String> {
        return cursor.columnNames
    }

    override fun getCount(): Int {
        return cursor.count
    }
}
