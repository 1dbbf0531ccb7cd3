/*
 * In-memory stub cursor that yields limit rows with generated numbers and a fixed label, without
 * querying the contacts provider.
 */
package com.norvibex.lanvodex.PhoneNumber

import android.provider.ContactsContract

import kotlin.random.Random

class PhoneContactInterfaceTestImpl(val limit: Int):PhoneContactCursorInterface {

    @Volatile
    private var index: Int = 0
    /**
     * With limit 2 the calls return true, true, then false; exhaustion resets index to 0, so the
     * next pass starts over.
     */
    override fun moveNext(): Boolean {
        return if(this.index < this.limit) {
            this.index += 1
            true
        } else {
            this.index = 0
            false
        }
    }

    override fun close() {
        this.index = 0
    }

    override fun getColumnIndex(columnName: String): Int {
        // Only NUMBER and TYPE resolve, to indexes 1 and 2, which match the cases in getString.
        return if(columnName == ContactsContract.CommonDataKinds.Phone.NUMBER) {
            1
        } else if(columnName == ContactsContract.CommonDataKinds.Phone.TYPE) {
            2
        } else {
            -1
        }
    }

    override fun getString(id: Int): String {
        return when (id) {
            // Both random parts use a Random seeded with the current index, so they are equal and
            // the same row index always gives the same number.
            1 -> {
                "408-${Random(this.index).nextInt()}-${Random(this.index).nextInt()}"
            }
            2 -> {
                "sample_label"
            }
            else -> {
                "1-2"
            }
        }
    }

    override fun getColumnNames(): Array<String> {
        return arrayOf("test_column_1", "test_column_2")
    }

    override fun getCount(): Int {
        // Returns the rows advanced so far, not limit, and reads 0 after exhaustion or close.
        return this.index
    }


}
