/*
 * Production contact lookup: queries the phone data rows of one contact through the app context's
 * ContentResolver, wraps the result in PhoneContactInterfaceProdImpl and reads NUMBER and TYPE
 * from the current row into a map. An Android cursor starts before its first row, so moveNext must
 * be called before addNumberAndLabel reads anything. Closing the cursor is left to whoever
 * receives it.
 */
package com.norvibex.lanvodex.PhoneNumber

import android.annotation.SuppressLint
import android.database.Cursor
import android.provider.ContactsContract

import com.norvibex.lanvodex.System.LanvodexApplication

import java.util.HashMap

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PhoneContactProductionImpl @Inject constructor(): PhoneContactInterface {

    @SuppressLint("Recycle")
    override fun getPhoneContactsCursorImplUsingDagger(id: String): PhoneContactCursorInterface? {
        // The id is bound as the argument of CONTACT_ID = ?, and the null projection returns all
        // columns.
        val cursor: Cursor? = LanvodexApplication.getContext().contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            null,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ?",
            arrayOf(id),
            null
        )
        // A null query result is passed on as null rather than as an empty cursor.
        return if(cursor != null) {
            PhoneContactInterfaceProdImpl(cursor)
        } else
            null
    }

    /**
     * Each name is followed by " / ", so columns a and b give "a / b / ", and no columns give an
     * empty string.
     */
    override fun getColumnNamesAsString(phoneContactCursor: PhoneContactCursorInterface): String {
        phoneContactCursor.getColumnNames().let {
            val names = StringBuilder()
            if(it.isNotEmpty()) {
                it.forEach {
                    names.append("$it / ")
                }
            }
            return names.toString()
        }
    }

    override fun addNumberAndLabel(
        phoneContactCursor: PhoneContactCursorInterface,
        resultMap: HashMap<String, String>
    ) {
        val columnNumberId = phoneContactCursor.getColumnIndex(
            ContactsContract.CommonDataKinds.Phone.NUMBER
        )
        // A missing NUMBER column, an empty number or a missing TYPE column leaves the map
        // unchanged.
        if (columnNumberId != -1) {
            phoneContactCursor.getString(columnNumberId)
                .let {
                    if(it.isNotEmpty()) {
                        val columnLabelId = phoneContactCursor.getColumnIndex(
                            ContactsContract.CommonDataKinds.Phone.TYPE
                        )
                        if (columnLabelId != -1) {
                            // Dashes are stripped for the key, so 408-555-1234 becomes 4085551234,
                            // and a later row with the same digits overwrites the earlier label.
                            val tempKey = it.replace("-", "")
                            resultMap[tempKey] =
                                phoneContactCursor.getString(columnLabelId)
                        }
                    }
                }
        }

    }

    /**
     * rawLabel must parse as an integer type code or toInt throws NumberFormatException; "label"
     * is the text passed for the custom type.
     */
    override fun getLabel(rawLabel: String): String {
        return ContactsContract.CommonDataKinds.Phone.getTypeLabel(
            LanvodexApplication.getContext().resources,
            rawLabel.toInt(), "label") as String
    }
}
