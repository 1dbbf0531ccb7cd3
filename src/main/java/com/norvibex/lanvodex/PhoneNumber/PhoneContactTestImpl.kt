/*
 * Stub contact lookup that ignores the contact id and hands out a PhoneContactInterfaceTestImpl of
 * maxEntries generated rows. Column listing and map filling follow the same steps as the
 * production implementation, and every label is "testLabel".
 */
package com.norvibex.lanvodex.PhoneNumber

import android.annotation.SuppressLint
import android.provider.ContactsContract

import java.util.HashMap

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PhoneContactTestImpl @Inject constructor(): PhoneContactInterface {
    companion object {
        /**
         * Number of rows each stub cursor yields before moveNext returns false.
         */
        private const val maxEntries =  20000
    }

    @SuppressLint("Recycle")
    override fun getPhoneContactsCursorImplUsingDagger(id: String): PhoneContactCursorInterface {
        //no real cursor is fetched here, we just return a stub cursor limited to maxEntries
        return PhoneContactInterfaceTestImpl(maxEntries)
    }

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
        if (columnNumberId != -1) {
            phoneContactCursor.getString(columnNumberId)
                .let {
                    if(it.isNotEmpty()) {
                        val columnLabelId = phoneContactCursor.getColumnIndex(
                            ContactsContract.CommonDataKinds.Phone.TYPE
                        )
                        if (columnLabelId != -1) {
                            // Stub numbers lose their dashes here, and because each row index
                            // gives one fixed number, a full pass adds at most 20000 keys.
                            val tempKey = it.replace("-", "")
                            resultMap[tempKey] =
                                phoneContactCursor.getString(columnLabelId)
                        }
                    }
                }
        }

    }

    /**
     * Returns a fixed string whatever rawLabel holds, so no parsing takes place.
     */
    override fun getLabel(rawLabel: String): String {
        return "testLabel"
    }

}
