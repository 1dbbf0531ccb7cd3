/*
 * Adds the message body text view to the shared cell contract.
 */
package com.norvibex.lanvodex.Profile.ViewHolders;

import android.widget.TextView;

public interface TextViewHolderInterface extends BaseViewHolderInterface {
    TextView getBody();
}
