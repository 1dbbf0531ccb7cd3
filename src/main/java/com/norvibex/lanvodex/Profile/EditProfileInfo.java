/*
 * Lets the user edit their profile's first and last name, email, phone with dialing code, username
 * and location, prefilling the fields from the resolved profile and the stored profile document
 * and recording an MD5 fingerprint of the field texts as the baseline for change detection. The
 * GPS button, after a confirmation dialog and a permission check, builds a Google API client that
 * requests fused location updates delivered through a broadcast PendingIntent, while observers on
 * LocationControllerViewModel store the first fix as a geo tag and write the resolved place name
 * into the location field. On OK, a changed form is validated and handed to EditProfileViewModel,
 * whose state drives a progress dialog and whose events drive toasts, the activity result and
 * finishing. A connectivity message shows a banner and disables every menu item, so nothing can be
 * saved while it is visible.
 */
package com.norvibex.lanvodex.Profile;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.snackbar.Snackbar;
import com.norvibex.lanvodex.LocationController.LocationControllerViewModel;
import com.norvibex.lanvodex.LocationController.LocationUpdateBroadcastReceiver;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Notification.LocalNotificationManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.UIHelpers.ConnectivityStatusViewModel;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.PermUtils;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexActivity;
import com.norvibex.lanvodex.contacts.MyProfileResolver;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;
import com.norvibex.lanvodex.databinding.EditInfoProfileBinding;
import com.norvibex.lanvodex.login.DialingCodeList;
import com.norvibex.lanvodex.login.NUXFormEditText;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  View is used to enter the user name first, last, email, phone and location
 */
public class EditProfileInfo extends LanvodexActivity implements GoogleApiClient.ConnectionCallbacks,
                                                             GoogleApiClient.OnConnectionFailedListener {
    public static final String INTENT_EXTRA_MYPROFILE = "myProfile";

    /**
     * Result codes passed to setResult: CHANGE only after the view model reports a successful
     * save, UNCHANGE on cancel or when OK finds nothing changed.
     */
    public static final int EDIT_PROFILE_CHANGE   = 1;
    public static final int EDIT_PROFILE_UNCHANGE = 2;

    /**
     * Millisecond intervals applied in createLocationRequest: updates every 10 s, never faster
     * than 5 s, batched for at most 30 s.
     */
    private static final long UPDATE_INTERVAL     = 10000;  // 10 secs
    private static final long FASTEST_UPDATE_INTERVAL   = 5000;   // 5 secs
    private static final int LOCATION_TIMEOUT     = 30 * 1000; // 30 secs
    private static final long MAX_WAIT_TIME       = 30000;  // 30 secs
    /**
     * With a minimum of 1, a trimmed first or last name must be non-empty, so a whitespace-only
     * name fails validation.
     */
    private static final int NAME_MIN_LENGTH      = 1;

    /**
     * Request code for the DialingCodeList picker; onActivityResult reads the chosen code from
     * SELECTED_DIALING_CODE_EXTRA only for this code.
     */
    private static final int REQUEST_SELECT_DIALING_CODE = 788;
    private static final String SELECTED_DIALING_CODE_EXTRA = "selected_dialing_code";
    /**
     * onRequestPermissionsResult acts only on this request code.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 0;

    private static final String EMAIL_REGEX =
            "[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*@"
            + "(?:[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?";

    // Default dialing code when none is known
    private static final String US_DIALING_CODE   = "+1";

    private static final RVLog logger = new RVLog("EditProfileInfo");

    /**
     * Built lazily on the first GPS request and then reused for the rest of the activity's life.
     */
    private GoogleApiClient                mGoogleApiClient;
    private LocationRequest                mLocationRequest;
    private LocationControllerViewModel    locationControllerViewModel;
    private Observer<Location>             geoLocationObserver;
    /**
     * Latitude, longitude and altitude of the latest fix; null means no coordinates were captured
     * this session, and hasChanged treats any non-null value as a change.
     */
    private JSONObject                     geoTag;

    private NUXFormEditText                firstName;
    private NUXFormEditText                lastName;
    private NUXFormEditText                email;
    private NUXFormEditText                phone;
    private EditText                       profileUserName;
    private EditText                       location;
    private TextView                       connectivityText; // Show no connectivity text
    private View                           connectivityView; // Show no connectivity view
    private Profile                        myPublicProfile;
    /**
     * Username as loaded; a blank or rejected username field is reset to this value.
     */
    private String                         origProfileUserName;
    private ConnectivityStatusViewModel    mConnectivityStatusViewModel;
    private ImageButton                    gpsLocationButton;
    private ProgressBar                    gpsLocationProgress;
    private Geocoder                       mGeocoder;
    private EditInfoProfileBinding         editProfileBinding;
    private Button                         dialingCode;
    /**
     * Baseline MD5 of the prefilled fields; it stays null if prefill returned early or threw, and
     * then hasChanged always returns false.
     */
    private byte[]                         digest;
    /**
     * Non-null exactly while the saving dialog is shown; the state binder relies on this to avoid
     * stacking dialogs.
     */
    private ProgressDialog                 savingDialog                 = null;
    private EditProfileViewModel           editProfileViewModel;
    // Test-only hook: when non-null, the ViewModel is built with this repository.
    // Production leaves it null.
    @VisibleForTesting
    static EditProfileRepository           editProfileRepositoryForTest = null;

    @Override
    protected boolean shouldIncludeActionBarInTheme() {
        // Below Vanilla Ice Cream the themed action bar is used; from Vanilla Ice Cream on,
        // the activity sets up its own toolbar.
        return BuildConfigUtil.Companion.isLesserThanVanillaIceCream();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding must exist before initEditTexts and the other lookups, which take their
        // views from it.
        editProfileBinding = DataBindingUtil.setContentView(this, R.layout.edit_info_profile);

        mGeocoder = new Geocoder(this, Locale.getDefault());
        initEditTexts();
        gpsLocationButton = editProfileBinding.peiGpsLocationButton;
        gpsLocationProgress = editProfileBinding.peiLocationProgress;
        dialingCode = editProfileBinding.peiDialingCode;

        // Below Vanilla Ice Cream the base class sets up the themed action bar; otherwise the
        // activity draws its own scrims and installs the layout's toolbar with an up button and
        // title.
        if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
            setupActionBar(getString(R.string.edit_profile));
        } else {
            applyStatusBarTopScrim(findViewById(R.id.cdl_status_bar_scrim));
            applyBottomScrimWithCustomBackground(findViewById(R.id.cdl_gesture_bar_scrim), R.attr.appBackgroundColor);
            applySideScrimsWithCustomBackground(findViewById(R.id.ma_left_scrim), findViewById(R.id.ma_right_scrim), R.attr.appBackgroundColor);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(getString(R.string.edit_profile));
            }
        }

        // launch dialing code selection
        dialingCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EditProfileInfo.this, DialingCodeList.class);
                startActivityForResult(intent, REQUEST_SELECT_DIALING_CODE);
            }
        });

        // The banner starts hidden; checkForConnectivity shows it if a connectivity message is
        // already known.
        connectivityView = findViewById(R.id.cl_connectivity_ref);
        connectivityText = connectivityView.findViewById(R.id.connectivity_text);
        connectivityView.setVisibility(View.GONE);

        // Must precede initProfileInfoFields, whose setLocation calls into
        // locationControllerViewModel.
        setLocationViewModel();

        // Only the view is hidden; the username text still feeds the digest and the saved fields.
        if(!LanvodexApplication.getInstance().getFeatureManager().isCustomUserNamesAvailable()) {
            profileUserName.setVisibility(View.GONE);
        }

        // Created before initProfileInfoFields attaches the username focus listener that calls
        // checkUsername on it.
        editProfileViewModel = createEditProfileViewModel();
        bindEditProfileViewModel();

        // Yes starts monitoring straight away when location access is already available, otherwise
        // asks for it and onRequestPermissionsResult starts monitoring on grant; No stops any
        // monitoring in progress.
        gpsLocationButton.setOnClickListener(v -> new AlertDialog.Builder(EditProfileInfo.this)
                .setTitle(R.string.profile_location)
                .setMessage(EditProfileInfo.this.getText(R.string.profile_location_desc))
                .setPositiveButton(R.string.yes,
                        (dialog, which) -> {
                            if(PermUtils.isLocationAvailable(EditProfileInfo.this)){
                                enableLocationMonitoring();
                            } else {
                                PermUtils.requestForLocation(EditProfileInfo.this);
                            }
                        })
                .setNegativeButton(R.string.no,
                        (dialog, which) -> {
                            disableLocationMonitoring();
                        })
                .show());

        initProfileInfoFields();
        // Assigned just before checkForConnectivity, which observes its connectivity string.
        mConnectivityStatusViewModel = ViewModelProviders.of(this).get(ConnectivityStatusViewModel.class);
        checkForConnectivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Connecting is left to enableAutoManage; once connected, onConnected requests updates, and
     * the observer added here consumes the first fix.
     */
    private void enableLocationMonitoring() {
        buildGoogleApiClient();
        if(null != locationControllerViewModel) {
            enableLocationProgress();
        }
        addGeoLocationObserver();
    }

    /**
     * Acts only while the client is connected, stopping the PendingIntent updates before
     * disconnecting and then dropping the location observer.
     */
    private void disableLocationMonitoring() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, getPendingIntent());
            mGoogleApiClient.disconnect();
            removeGeoLocationObserver();
        }
    }

    /**
     * Registered once in onCreate for the activity's lifetime; each resolved place name replaces
     * the location text and swaps the spinner back to the GPS button.
     */
    private void setLocationViewModel() {
        locationControllerViewModel = ViewModelProviders.of(this).get(LocationControllerViewModel.class);
        locationControllerViewModel.getMyGeoLocation().observe(EditProfileInfo.this,
                new Observer<String>() {
                    @Override
                    public void onChanged(@Nullable final String name) {
                        handleLocationUpdate(name);
                    }
                });
    }

    private void addGeoLocationObserver() {
        if(locationControllerViewModel != null) {
            // Handles a single fix: stores it as the geo tag, asks the view model to resolve it to
            // a place name, then stops monitoring.
            geoLocationObserver = new Observer<Location>() {
                @Override
                public void onChanged(@Nullable Location location) {
                    saveCoordinates(location);
                    locationControllerViewModel.updateGeoLocation(location);
                    disableLocationMonitoring();
                }
            };
            locationControllerViewModel.getMyLocation().observe(this, geoLocationObserver);
        }
    }

    private void removeGeoLocationObserver() {
        if(locationControllerViewModel != null && geoLocationObserver != null) {
            locationControllerViewModel.getMyLocation().removeObserver(geoLocationObserver);
        }
    }

    /**
     * Replaces geoTag with a fresh object; JSONObject.put throws for NaN or infinite values, in
     * which case the error is reported and the partly filled tag is kept.
     */
    private void saveCoordinates(Location location) {
        geoTag = new JSONObject();
        try {
            geoTag.put("latitude", location.getLatitude());
            geoTag.put("longitude", location.getLongitude());
            geoTag.put("altitude", location.getAltitude());
        } catch (JSONException e) {
            ErrorReporter.report(e);
        }
    }

    private void handleLocationUpdate(String locationStr) {
        location.setText(locationStr);
        disableLocationProgress();
    }

    /**
     * The early return keeps one client per activity, so the request is also built only once.
     */
    private void buildGoogleApiClient() {
        if (mGoogleApiClient != null) {
            return;
        }

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .enableAutoManage(this, this)
                .addApi(LocationServices.API)
                .build();
        createLocationRequest();
    }

    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setMaxWaitTime(MAX_WAIT_TIME);
    }

    /**
     * The same action and request code 0 are used each time, so removeLocationUpdates matches the
     * PendingIntent that initLocationUpdates registered. From Android S on a mutability flag is
     * required, and FLAG_MUTABLE lets location services add the result to the broadcast.
     */
    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(this, LocationUpdateBroadcastReceiver.class);
        intent.setAction("com.google.android.gms.location.sample.backgroundlocationupdates.action.PROCESS_UPDATES");

        return PendingIntent.getBroadcast(this, 0, intent,
                (BuildConfigUtil.Companion.isSOrGreater() ? PendingIntent.FLAG_MUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * A SecurityException here, such as when location permission has been withdrawn, is reported
     * and no updates are requested.
     */
    private void initLocationUpdates() {
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, getPendingIntent());
        } catch (SecurityException e) {
            ErrorReporter.report(e);
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        initLocationUpdates();
    }

    /**
     * Suspension and failure both show a generic snackbar, tear down monitoring and restore the
     * GPS button.
     */
    @Override
    public void onConnectionSuspended(int i) {
        showSnackbar(getString(R.string.unexpected_error_desc));
        disableLocationMonitoring();
        disableLocationProgress();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        showSnackbar(getString(R.string.unexpected_error_desc));
        disableLocationMonitoring();
        disableLocationProgress();
    }

    private void showSnackbar(String msgStr) {
        // When the root layout is not found the message is silently dropped.
        View view = findViewById(R.id.layout_edit_profile_page_id);
        if (view != null) {
            Snackbar snackbar = Snackbar.make(view, msgStr, Snackbar.LENGTH_LONG);
            snackbar.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch(requestCode){
            case REQUEST_LOCATION_PERMISSION:
                // grantResults can be empty when the request is interrupted; only the first result
                // is checked.
                if(ArrayUtils.isNotEmpty(grantResults) && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                    LocalNotificationManager.handleLocationPermissionGranted(this);
                    enableLocationMonitoring();
                } else {
                    Toast.makeText(this, R.string.allow_location_access_desc, Toast.LENGTH_LONG).show();
                    // disable feature and  remove the notification for enabling
                    LocalNotificationManager.handleLocationPermissionDenied();
                }
                break;
        }
    }

    private void disableLocationProgress() {
        if (gpsLocationProgress != null)
            gpsLocationProgress.setVisibility(View.GONE);
        // Only the progress bar is null-checked; the button is assumed bound.
        gpsLocationButton.setVisibility(View.VISIBLE);
    }

    private void enableLocationProgress(){
        gpsLocationProgress.setVisibility(View.VISIBLE);
        gpsLocationButton.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Monitoring stops whenever the activity leaves the foreground, so the user has to press
        // the GPS button again after returning.
        disableLocationMonitoring();
    }

    /**
     * call back when the dialing code is selected and pick that up and display
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //get intent result for dialing code and change the lable
        if ((requestCode == REQUEST_SELECT_DIALING_CODE) && (resultCode == RESULT_OK)) {
            // A changed dialing code alters the digest, so picking a different code alone counts
            // as a change on OK.
            String code = data.getStringExtra(SELECTED_DIALING_CODE_EXTRA);
            Button button = this.findViewById(R.id.pei_dialingCode);
            button.setText(code);
        }
    }

    /* Creates the menu items */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.picture_preview_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is hidden for every field first, since whichever one holds focus is
        // unknown.
        int id = item.getItemId();

        // Hide the keyboard
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.firstName.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(this.lastName.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(this.location.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(this.email.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(this.phone.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(this.profileUserName.getWindowToken(), 0);

        if( id == R.id.cancel )
        {
            // Cancel reports UNCHANGE even when fields were edited.
            setResult(EDIT_PROFILE_UNCHANGE);
            finish();
            return true;
        }

        // On a change the activity stays open until the view model's Saved event finishes it; with
        // no change it closes as UNCHANGE. Both branches fall through to the superclass.
        if (id == R.id.ok) {
            if (hasChanged()) {
                saveViaViewModel();
            } else {
                setResult(EDIT_PROFILE_UNCHANGE);
                finish();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // While the connectivity banner is visible every item is disabled, so neither OK nor
        // cancel can be tapped; showConnectivityView calls invalidateOptionsMenu to re-run this.
        if(connectivityView.isShown()){
            disableMenuItems(menu);
        } else {
            enableMenuItems(menu);
        }
        return true;
    }

    private void disableMenuItems(Menu menu) {
        final int menuSize = menu.size();
        for (int i = 0; i < menuSize; i++) {
            MenuItem item = menu.getItem(i);
            if (null != item) {
                item.setEnabled(false);
            }
        }
    }

    private void enableMenuItems(Menu menu) {
        final int menuSize = menu.size();
        for (int i = 0; i < menuSize; i++) {
            MenuItem item = menu.getItem(i);
            if (null != item) {
                item.setEnabled(true);
            }
        }
    }

    /**
     * Prefers the stored city name; otherwise parses the geo JSON and asks the view model to
     * resolve the latitude and longitude strings, where optString yields an empty string for a
     * missing key. With neither, the location field stays empty. A geo string that is not JSON
     * throws to the caller.
     */
    private void setLocation() throws JSONException {
        if(null == myPublicProfile) {
            return;
        }

        if(StringUtils.isNotEmpty(myPublicProfile.getCity())) {
            locationControllerViewModel.updateGeoLocation(myPublicProfile.getCity());
            return;
        }

        if(StringUtils.isNotEmpty(myPublicProfile.getGeo())) {
            JSONObject geoObj = new JSONObject(myPublicProfile.getGeo());

            String lat = geoObj.optString("latitude");
            String lon = geoObj.optString("longitude");
            locationControllerViewModel.updateGeoLocation(lat, lon);
        }
    }

    private void initEditTexts() {
        firstName      = editProfileBinding.editProfFirstName;
        lastName       = editProfileBinding.editProfLastName;
        phone          = editProfileBinding.editProfPhone;
        profileUserName= editProfileBinding.editProfUsername;
        email          = editProfileBinding.editProfEmail;
        location       = editProfileBinding.editProfLocation;
    }

    /**
     * Loads the profile into the fields, fills in the phone and dialing code defaults, then
     * records the baseline digest. If the profile or the profile document is null it returns
     * before computing the digest, so OK later closes without saving.
     */
    private void initProfileInfoFields() {
        String callingCode;

        geoTag = null; // reset as we might not have received an update since the activity
                    // was created
        gpsLocationProgress.setVisibility(View.INVISIBLE);
        try {
            myPublicProfile = MyProfileResolver.resolve();
            JSONObject profileObj = ProfilesController.getInstance().getMyProfileDoc();
            if(null == myPublicProfile || null == profileObj)
                return;

            firstName.setText(myPublicProfile.getName());
            lastName.setText(myPublicProfile.getLastName());
            phone.setText(myPublicProfile.getPhone());
            profileUserName.setText(myPublicProfile.getProfileUsername());
            email.setText(myPublicProfile.getEmail());
            // A geo string that is not valid JSON is reported and leaves the location unresolved.
            try {
                setLocation();
            } catch (JSONException e) {
                ErrorReporter.report(e);
            }
            origProfileUserName = myPublicProfile.getProfileUsername();

            // A blank phone is filled from the device number before the digest is taken, so this
            // default alone does not count as a change.
            if(StringUtils.isBlank(phone.getText().toString())) {
                phone.setText(Utils.getMyPhoneNumberMinusDialingCode(this));
            }

            // get the dialing code from the profile
            callingCode = profileObj.optJSONObject("profile").optString("dialing_code");
            if(StringUtils.isBlank(callingCode)) {
                callingCode = Utils.getMyDialingCode();

                // default to US if no dialing code is known
                if(callingCode.isEmpty()) {
                    callingCode = US_DIALING_CODE;
                }
            }
            dialingCode.setText(Utils.prependIfMissing(callingCode, "+"));

            // Taken last, so the baseline includes every prefilled value and the defaults applied
            // above.
            digest = calculateProfileInfoDigest();
        } catch(Exception e) {
            ErrorReporter.report(e);
        }

        // Add the focus listener only after the UI fields are populated.
        profileUserName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if( !hasFocus )
                {
                    TextView tv = (TextView)v;
                    String text = tv.getText().toString().trim();
                    if (!TextUtils.isEmpty(text) && !text.equals(origProfileUserName)) {
                        editProfileViewModel.checkUsername(text, origProfileUserName);
                        return;
                    }
                    tv.setText(origProfileUserName); // default to original.
                }
            }
        });
    }

    /**
     * Feeds the seven field texts into MD5 in a fixed order; the order must stay the same for the
     * baseline and later calls to compare. Returns null if MD5 is unavailable.
     */
    @Nullable
    private byte[] calculateProfileInfoDigest() {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(firstName.getText().toString().getBytes());
            md.update(lastName.getText().toString().getBytes());
            md.update(email.getText().toString().getBytes());
            md.update(profileUserName.getText().toString().getBytes());
            md.update(location.getText().toString().getBytes());
            md.update(phone.getText().toString().getBytes());
            md.update(dialingCode.getText().toString().getBytes());
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * A blank username is restored first, so clearing it does not count as a change. Returns false
     * if either digest is null; otherwise true when fresh coordinates exist or the digests differ.
     * For example, a GPS refresh that resolves to the same city still returns true because geoTag
     * is set.
     */
    private boolean hasChanged() {
        if (TextUtils.isEmpty(profileUserName.getText())) {
            profileUserName.setText(origProfileUserName); // default to original.
        }

        byte[] updatedDigest = calculateProfileInfoDigest();
        return  (digest != null) && (updatedDigest != null) && (geoTag != null || !MessageDigest.isEqual(digest, updatedDigest));
    }

    // Creates the ViewModel. When the test hook is set, a fresh ViewModel is built via a
    // Factory that uses the test repository; otherwise the default provider is used.
    private EditProfileViewModel createEditProfileViewModel() {
        if (editProfileRepositoryForTest == null) {
            // ViewModelProvider returns an instance already held for this activity, so a ViewModel
            // retained across a configuration change is reused.
            return new ViewModelProvider(this).get(EditProfileViewModel.class);
        }
        // The factory ignores the requested class and always builds an EditProfileViewModel from
        // the test repository.
        return new ViewModelProvider(this, new ViewModelProvider.Factory() {
            @NonNull
            @Override
            @SuppressWarnings("unchecked")
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                return (T) new EditProfileViewModel(editProfileRepositoryForTest);
            }
        }).get(EditProfileViewModel.class);
    }

    // Binds saving progress and one-shot events.
    private void bindEditProfileViewModel() {
        // The dialog opens once when saving starts and is dismissed and nulled when saving ends;
        // the null checks keep repeated states from opening or dismissing twice.
        VmStateBinder.bind(this, editProfileViewModel.getState(), state -> {
            if (state.isSaving() && savingDialog == null) {
                showSaveDialog(R.string.please_wait);
            } else if (!state.isSaving() && savingDialog != null) {
                savingDialog.dismiss();
                savingDialog = null;
            }
        });

        VmStateBinder.bind(this, editProfileViewModel.getEvents(), event -> {
            // Events arriving after finish has been called are ignored.
            if (isFinishing()) {
                return;
            }
            if (event instanceof EditProfileEvent.Saved) {
                Toast.makeText(this, getString(R.string.profile_saved), Toast.LENGTH_SHORT).show();
                setResult(EDIT_PROFILE_CHANGE);
                finish();
            } else if (event instanceof EditProfileEvent.EmailRejected) {
                // Backend rejected the email. Show the server's message on its own.
                String serverMessage = ((EditProfileEvent.EmailRejected) event).getServerMessage();
                // A rejection without a server message shows nothing.
                if (serverMessage != null) {
                    Toast.makeText(this, serverMessage, Toast.LENGTH_SHORT).show();
                }
            } else if (event instanceof EditProfileEvent.SaveFailed) {
                Toast.makeText(this, R.string.profile_save_fail, Toast.LENGTH_SHORT).show();
            } else if (event instanceof EditProfileEvent.UsernameRejected) {
                EditProfileEvent.UsernameRejected rejected = (EditProfileEvent.UsernameRejected) event;
                // A rejected username reverts to the original reported in the event; the toast
                // says "taken" only when the event marks it taken.
                profileUserName.setText(rejected.getOrigUsername());
                Toast.makeText(this,
                        rejected.getTaken() ? R.string.profile_username_taken : R.string.profile_save_fail,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Validates input and submits the save, using the change-username path when needed.
    private void saveViaViewModel() {
        // Any failing field shows its own error and stops the save here.
        EditProfileFields fields = collectAndValidateFields();
        if (fields == null) {
            return; // a field failed validation
        }

        // Fall back to the last known location if the user didn't refresh it this session.
        if (geoTag == null) {
            LiveData<Location> myLocation = locationControllerViewModel.getMyLocation();
            // Uses the last known location only when the LiveData currently holds a value;
            // otherwise the save goes ahead with a null geo tag.
            if (myLocation != null && myLocation.getValue() != null) {
                saveCoordinates(myLocation.getValue());
            }
        }

        // myPublicProfile is non-null here: if prefill had found no profile, the digest would be
        // null and hasChanged would have stopped the save.
        String newUsername = profileUserName.getText().toString().trim();
        if (!TextUtils.isEmpty(newUsername) && !newUsername.equals(origProfileUserName)) {
            // Username changed -> change-username path.
            editProfileViewModel.saveWithNewUsername(myPublicProfile.getUserId(), origProfileUserName, fields, geoTag);
            return;
        }

        // Username unchanged (or left blank, which reverts to the existing one) -> plain save.
        profileUserName.setText(origProfileUserName);   // default blank to the original username
        editProfileViewModel.save(fields, geoTag);
    }

    // Validates the edit fields and returns them, or null if any field failed validation.
    private EditProfileFields collectAndValidateFields() {
        // Each field is checked before returning, so all errors show at once; countErr tallies the
        // failures.
        String fnameStr = firstName.getText().toString().trim();
        String lnameStr = lastName.getText().toString().trim();
        String phoneStr = phone.getText().toString().trim();
        String dialingCodeStr = dialingCode.getText().toString();
        String profileUser = profileUserName.getText().toString().trim();
        String emailStr = email.getText().toString().trim();
        String locationStr = location.getText().toString().trim();

        int countErr = 0;
        if (fnameStr.length() < NAME_MIN_LENGTH) {
            firstName.setError(getString(R.string.signup_error_first));
            countErr += 1;
        } else {
            firstName.setCorrect();
        }

        if (lnameStr.length() < NAME_MIN_LENGTH) {
            lastName.setError(getString(R.string.signup_error_last));
            countErr += 1;
        } else {
            lastName.setCorrect();
        }

        // Phone is optional and skipped when empty. A non-empty number must pass
        // isGlobalPhoneNumber, and with the +1 code it must also be exactly 10 characters long, so
        // "5551234567" passes and "555123456" fails.
        if (!TextUtils.isEmpty(phoneStr)) {
            if (!PhoneNumberUtils.isGlobalPhoneNumber(phoneStr)) {
                phone.setError(getString(R.string.signup_error_phone));
                countErr += 1;
            } else if (dialingCodeStr.equals(US_DIALING_CODE) && phoneStr.length() != 10) {
                // US numbers must have 10 digits
                phone.setError(getString(R.string.signup_error_phone));
                countErr += 1;
            } else {
                phone.setCorrect();
            }
        }

        // Email is required, since an empty string cannot match the pattern.
        if (!emailStr.matches(EMAIL_REGEX)) {
            email.setError(getString(R.string.signup_email_error_message));
            countErr += 1;
        } else {
            email.setCorrect();
        }

        // A blank username falls back to the original; location and dialing code are passed
        // through without validation.
        if (TextUtils.isEmpty(profileUser)) {
            profileUser = origProfileUserName;
        }

        // The keyboard is hidden whether or not validation passed.
        Utils.hideKeyboard(firstName);

        if (countErr != 0) {
            return null;
        }
        return new EditProfileFields(fnameStr, lnameStr, emailStr, locationStr, phoneStr, profileUser, dialingCodeStr);
    }

    /**
     * Shows the current message from SessionManager straight away, then follows later changes from
     * the connectivity view model for the activity's lifetime.
     */
    private void checkForConnectivity() {
        showConnectivityView(SessionManager.getInstance().getConnectivityText());

        // Update the menu bar based on connectivity changes
        Observer<String> connectivityObserver = new Observer<String>() {
            @Override
            public void onChanged(@Nullable final String message) {
                showConnectivityView(message);
            }
        };

        mConnectivityStatusViewModel.getConnectivityString().observe(EditProfileInfo.this, connectivityObserver);
    }

    private void showConnectivityView(String message) {
        invalidateOptionsMenu();
        // A null or empty message hides the banner, which re-enables the menu items.
        if(StringUtils.isNotEmpty(message)) {
            connectivityText.setText(message);
            connectivityView.setVisibility(View.VISIBLE);
        } else {
            connectivityView.setVisibility(View.GONE);
        }
    }

    /**
     * An indeterminate dialog that cannot be cancelled, so the user cannot interact until the
     * saving state ends and the binder dismisses it.
     */
    private void showSaveDialog(int msgId) {
        savingDialog = new ProgressDialog(this);
        savingDialog.setMessage(getResources().getString(msgId));
        savingDialog.setIndeterminate(true);
        savingDialog.setCancelable(false);
        savingDialog.show();
    }
}
