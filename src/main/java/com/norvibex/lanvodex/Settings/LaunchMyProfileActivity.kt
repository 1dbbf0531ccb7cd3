/*
 * Opens the profile screen as a new activity started from the testing screen.
 */
package com.norvibex.lanvodex.Settings

import android.content.Intent
import com.norvibex.lanvodex.Profile.MyProfileActivity

fun launchMyProfileActivity(testing: FunctionTesting) {
    val i = Intent(testing, MyProfileActivity::class.java)
    testing.startActivity(i)
}
