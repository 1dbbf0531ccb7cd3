/*
 * Declares a class holding one private string property and no methods.
 */
package com.norvibex.lanvodex.telephony

class TestFile {
    private val x = "9"
}
