package com.norvibex.lanvodex.contacts
