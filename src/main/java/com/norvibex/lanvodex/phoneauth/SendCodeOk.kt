package com.norvibex.lanvodex.phoneauth

/** Marker for a successful send-code request. */
object SendCodeOk
