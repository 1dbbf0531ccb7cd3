package com.norvibex.lanvodex.tutorial;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    /** The walkthrough shows its welcome page; its button ends the (only) section and closes the tutorial. */
    @Test
    public void welcomePageButtonFinishesTutorial() throws Exception {
        LanvodexApplication app = (LanvodexApplication) RuntimeEnvironment.getApplication();
        app.handleOnCreate();
        for (int i = 0; i < 400 && app.getPreferences() == null; i++) Thread.sleep(25);
        Tutorial tutorial = Robolectric.buildActivity(Tutorial.class, new Intent(app, Tutorial.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = tutorial.findViewById(R.id.tutorial_title_text);
        assertEquals(app.getString(R.string.tutorial_welcome_title), title.getText().toString());
        tutorial.findViewById(R.id.tutorial_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tutorial.isFinishing());
    }
}
