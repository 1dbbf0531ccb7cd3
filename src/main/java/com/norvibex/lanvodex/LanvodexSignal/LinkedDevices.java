/*
 * Shows the current device, a fragment listing the other linked devices, and a device code fetched
 * in the background. onCreate sets up the bars, fills the current-device row, adds the list
 * fragment once and asks DeviceCodeGeneratorService for a code. Results come back through
 * onReceiveResult, which switches the header between its pending, error and success states. The
 * list fragment is reached only through the weak reference set by setLinkedDevicesGenerator, and
 * the reload messages handled in handleMessage refresh both the list and the code. Each view is
 * null-checked before it is updated, so a missing view is skipped instead of throwing.
 */
package com.norvibex.lanvodex.LanvodexSignal;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.LanvodexActivity;

import java.lang.ref.WeakReference;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkedDevices extends LanvodexActivity implements ListLinkedDevicesGenerator, DeviceCodeResultReceiver.Receiver {

    private ProgressBar progressBar;
    private TextView tvDeviceCode;
    private TextView tvErrorTxt;

    /**
     * Set by setLinkedDevicesGenerator and held weakly so the activity does not keep the list
     * handler alive, which is why reloadFrag checks both the reference and its target.
     */
    public WeakReference<LinkedDevicesHandler> passListOfLinkedDevicesRef = null;

    /**
     * Created by the first requestDeviceCodeGeneration and reused by every later request, so each
     * result reaches this same receiver.
     */
    private DeviceCodeResultReceiver mReceiver = null;

    private RVLog rvLog = new RVLog("LinkedDevices");
    /**
     * When true, the theme supplies the action bar and onCreate calls setupActionBar; when false,
     * the layout's Toolbar is installed together with the status, gesture and side scrim views.
     */
    @Override
    protected boolean shouldIncludeActionBarInTheme() {
        return BuildConfigUtil.Companion.isLesserThanVanillaIceCream();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting_linked_devices);
        if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream())
            setupActionBar(R.string.linked_devices_header);
        else{
            applyStatusBarTopScrim(findViewById(R.id.cdl_status_bar_scrim));
            applyBottomScrimWithCustomBackground(findViewById(R.id.cdl_gesture_bar_scrim),R.attr.appBackgroundColor);
            applySideScrimsWithCustomBackground(findViewById(R.id.ma_left_scrim), findViewById(R.id.ma_right_scrim),R.attr.appBackgroundColor);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(R.string.linked_devices_header);
            }
        }

        tvDeviceCode = (TextView) findViewById(R.id.sub_heading);
        progressBar = (ProgressBar) findViewById(R.id.spinner_device_code);
        tvErrorTxt = (TextView) findViewById(R.id.device_code_error_msg);

        populateMyDevice();

        // Only on a first creation: after recreation the fragment manager restores the existing
        // fragment, and a second replace would swap it for a fresh one.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            @SuppressLint("StatefulFragment") OtherDevicesHandlerFragment fragment = new OtherDevicesHandlerFragment();

            ft.replace(R.id.other_devices_fragment, fragment);
            ft.commit();
        }
        // Runs on every onCreate, including recreation, so the device code is fetched again each
        // time the screen is built.
        requestDeviceCodeGeneration();

        trackMixpanelEvents(getIntent());
    }

    /**
     * Logs a view event carrying the launching intent's "from" extra. putOpt skips a null value,
     * so without the extra the event carries an empty property object; properties stays null only
     * if the JSON call throws.
     */
    private void trackMixpanelEvents(Intent intent) {
        String from = intent.getStringExtra("from");
        JSONObject properties = null;
        try {

            properties = new JSONObject().putOpt("from", from);

        } catch (JSONException e) {
            // Do nothing
        }
        LanvodexApplication.getInstance().trackMixPanelEvent("view_linked_devices", properties);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // A finishing activity ignores late results, so the views of a closing screen are not
        // touched.
        if(isFinishing())
        {
            return;
        }
        // 4: failure, 5: pending, 6: success
        if (resultCode == DeviceCodeGeneratorService.STATUS_ERROR) {
            // The bundle holds a string resource id, not text, under error_msg.
            deviceCodeErrorUI(resultData.getInt("error_msg"));
            // After an error the list is reloaded as well, with a second finishing check because
            // the runnable may run later.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    } else {
                        reloadFrag();
                    }
                }
            });

        } else if (resultCode == DeviceCodeGeneratorService.STATUS_RUNNING) {

            deviceCodePendingUI();

        } else if (resultCode == DeviceCodeGeneratorService.STATUS_FINISHED) {

            deviceCodeGeneratedSuccessfully(resultData.getString("device_code"));

        }
    }


    /**
     * Pending state: header without a code, spinner shown, error text hidden.
     */
    private void deviceCodePendingUI() {

        String message = getString(R.string.linked_devices_sub_header);
        if (null != tvDeviceCode)
            tvDeviceCode.setText(message);
        if (null != progressBar)
            progressBar.setVisibility(View.VISIBLE);
        if (null != tvErrorTxt)
            tvErrorTxt.setVisibility(View.GONE);
    }

    /**
     * Error state: header without a code, spinner hidden, error text taken from resid and shown.
     */
    private void deviceCodeErrorUI(int resid) {
        String message = getString(R.string.linked_devices_sub_header);
        if (null != tvDeviceCode)
            tvDeviceCode.setText(message);
        if (null != progressBar)
            progressBar.setVisibility(View.GONE);
        if (null != tvErrorTxt) {
            tvErrorTxt.setText(resid);
            tvErrorTxt.setVisibility(View.VISIBLE);
        }
    }

    private void deviceCodeGeneratedSuccessfully(String deviceCode) {

        // defaultString turns a null code into an empty string, so the text never contains "null";
        // for the code ABC123 it is the header, a space, then ABC123.
        String message = getString(R.string.linked_devices_sub_header) + " " + StringUtils.defaultString(deviceCode);
        if (null != tvDeviceCode)
            tvDeviceCode.setText(message);
        if (null != progressBar)
            progressBar.setVisibility(View.GONE);
        if (null != tvErrorTxt)
            tvErrorTxt.setVisibility(View.GONE);
    }


    /**
     * Fills the current-device row from Build: MODEL and VERSION.RELEASE give text such as "pixel
     * 7 Android 14", which capitalize turns into "Pixel 7 Android 14". The warning icon is always
     * hidden in this row.
     */
    private void populateMyDevice() {
        String deviceDetail = null;
        TextView myDeviceDetail = findViewById(R.id.current_device_details_layout_device_detail);
        deviceDetail = android.os.Build.MODEL + " Android " + android.os.Build.VERSION.RELEASE;
        if (deviceDetail.length() > 2)
            deviceDetail = StringUtils.capitalize(deviceDetail);
        if (null != myDeviceDetail)
            myDeviceDetail.setText(deviceDetail);

        TextView lastSeen = findViewById(R.id.current_device_details_layout_lanvodex_detail);
        if (null != lastSeen) {
            lastSeen.setText("Lanvodex 5.3.12.23230");
        }

        ImageView warningImg = findViewById(R.id.current_device_details_layout_warning);
        if (null != warningImg)
            warningImg.setVisibility(View.GONE);
    }

    /**Interface ListLinkedDevicesGenerator methods*/
    @Override
    public void setLinkedDevicesGenerator(LinkedDevicesHandler listOfLinkedDevices) {
        passListOfLinkedDevicesRef = new WeakReference<>(listOfLinkedDevices);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Makes the same calls for the same two message types as onResume, passing false where
        // onResume passes true.
        MessageBroker.registerObserverForNativeMessage(this,"reload_linked_devices_added",false);
        MessageBroker.registerObserverForNativeMessage(this,"reload_linked_devices_removed",false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MessageBroker.registerObserverForNativeMessage(this,"reload_linked_devices_added",true,false);
        MessageBroker.registerObserverForNativeMessage(this,"reload_linked_devices_removed",true,false);
    }

    @Override
    public void handleMessage(String type, Object message) {
        super.handleMessage(type, message);
        // Either message means the set of linked devices changed, so the list is rebuilt on the UI
        // thread and a new device code is requested.
        if (type.equals("reload_linked_devices_added") || type.equals("reload_linked_devices_removed")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    } else {
                        reloadFrag();
                    }
                }
            });
            requestDeviceCodeGeneration();
        }
    }

    /**
     * Does nothing until a handler has registered, or after the registered handler has been
     * collected.
     */
    private void reloadFrag() {
        if(passListOfLinkedDevicesRef == null) return;
        LinkedDevicesHandler fragment = passListOfLinkedDevicesRef.get();
        if (fragment == null) return;
        fragment.reloadList();
    }

    @Override
    public void requestDeviceCodeGeneration() {
        // The Handler binds to the calling thread's looper, which is the main thread when called
        // from onCreate; the receiver keeps only a weak reference to this activity.
        if (mReceiver == null) {
            mReceiver = new DeviceCodeResultReceiver(new Handler());
            WeakReference<DeviceCodeResultReceiver.Receiver> activity = new WeakReference<DeviceCodeResultReceiver.Receiver>(this);
            mReceiver.setReceiver(activity);
        }
        DeviceCodeGeneratorService.sendGenerateDeviceCodeIntent(this,mReceiver);
    }
}
