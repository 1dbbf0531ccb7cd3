/*
 * Shows the screen that follows a completed upgrade. onCreate inflates the layout, sets the action
 * bar title and updates a user property through the application singleton. The done button then
 * returns to the main activity and closes this screen.
 */
package com.norvibex.lanvodex.billing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.LanvodexActivity;

public class PostPurchase extends LanvodexActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_purchase);
        setupActionBar(R.string.upgrade_account);
        Button upgradeDoneButton = (Button) findViewById(R.id.upgradeDone);
        // This runs on every onCreate, so it repeats whenever the activity is recreated, for
        // example after rotation.
        LanvodexApplication.getInstance().setFirebaseUserProperty();
        upgradeDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PostPurchase.this, LanvodexApplication.MAIN_ACTIVITY_CLASS);
                intent.setAction("Acitivity.PRO_UPGRADE_DONE");
                // CLEAR_TOP finishes any activities above an existing main activity in the task,
                // so the main activity receives the intent instead of a second copy being stacked
                // on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }
}
