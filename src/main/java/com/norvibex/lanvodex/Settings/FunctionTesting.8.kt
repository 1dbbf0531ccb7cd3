package com.norvibex.lanvodex.Settings

import android.annotation.SuppressLint
import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.loader.app.LoaderManager
import com.norvibex.lanvodex.AudioControl.AudioUtils
import com.norvibex.lanvodex.AudioControl.Bluetooth.BluetoothController
import com.norvibex.lanvodex.ConversationDetailList.MessageTranscriptionLoader
import com.norvibex.lanvodex.Intents.AudioPlayerServiceKt
import com.norvibex.lanvodex.Intents.AudioPlayerServiceKtMicroLoc
import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl
import com.norvibex.lanvodex.Network.RVNetClientDelegate
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.Network.SessionManagerRequest
import com.norvibex.lanvodex.System.MessageBroker
import com.norvibex.lanvodex.System.NativeMessageObserver
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.ServiceUtils
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.billing.BillingClientLifecycle
import com.norvibex.lanvodex.billing.BillingUtil
import com.norvibex.lanvodex.contacts.Profile
import com.norvibex.lanvodex.contacts.ProfilesController
import com.norvibex.lanvodex.login.OnBoardActivity
import com.squareup.okhttp.ConnectionPool
import org.json.JSONObject


/**
 * Screen of manual test actions. Each public method taking a View is a click handler, and this
 * class observes the "syncing status" native message.
 */
class FunctionTesting: AppCompatActivity(), NativeMessageObserver, LoaderManager.LoaderCallbacks<MessageTranscriptionLoader.TranscriptionResult?>{
    /**
     * Must be assigned before testAcknowledgePurchaseWithRetry runs, because reading a lateinit
     * property before assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var testPurchaseListener: BillingUtil.DummyPurchaseListenerInterface

    /**
     * Each variation picks the starting ID list and how many follow-up fetches are made with that
     * list grown.
     */
    private enum class FetchProfileVariation { FETCH_ALL_404, FETCH_404_THEN_ADD_ONE_VALID, FETCH_ALL_VALID, FETCH_404_200_400 }

    private fun testBasicProfileFetchBaseFunction(){
        // IDs are queued first, and the single fetchMissingProfiles call below then handles the
        // whole queue.
        Utils.addToMissingSubjectList("sampl.test_.lanvodex.1691439562445.89728646")
        Utils.addToMissingSubjectList("sampl.test_.lanvodex.1691436731802.56414250")
        Utils.addToMissingSubjectList("sampl.test_.lanvodex.1691053854419.42646411")
        Utils.addToMissingSubjectList("sampl.test_.lanvodex.1691434337290.67296676")
        Utils.addToMissingSubjectList("abc.test_.lanvodex.1691438421122.42340871")
        Utils.addToMissingSubjectList("sampl.test_.lanvodex.1691433486223.18375596")

        Utils.fetchMissingProfiles()
    }

    /**
     * Compared by equality against the enum constants. FETCH_ALL_VALID matches no branch, so the
     * list stays empty and a single fetch with an empty list is made.
     */
    private fun testForceFetchUserProfile(fetchProfileVariation: Enum<FetchProfileVariation>){
        val profileIdList = mutableListOf<String>()

        if(fetchProfileVariation == FetchProfileVariation.FETCH_ALL_404){
            profileIdList.add("sampl.test_.lanvodex.1691439562445.89728646")
            profileIdList.add("sampl.test_.lanvodex.1691436731802.56414250")
            profileIdList.add("sampl.test_.lanvodex.1691053854419.42646411")
            profileIdList.add("sampl.test_.lanvodex.1691434337290.67296676")
            profileIdList.add("abc.test_.lanvodex.1691438421122.42340871")
            profileIdList.add("sampl.test_.lanvodex.1691433486223.18375596")
        } else if(fetchProfileVariation == FetchProfileVariation.FETCH_404_THEN_ADD_ONE_VALID){
            profileIdList.add("sampl.test_.lanvodex.1691439562445.89728646")
            profileIdList.add("sampl.test_.lanvodex.1691436731802.56414251")
            profileIdList.add("sampl.test_.lanvodex.1691053854419.42646412")
            profileIdList.add("sampl.test_.lanvodex.1691434337290.67296677")
            profileIdList.add("abc.test_.lanvodex.1691438421122.42340872")
            profileIdList.add("sampl.test_.lanvodex.1691433486223.18375598")
        } else if(fetchProfileVariation == FetchProfileVariation.FETCH_404_200_400){
            profileIdList.add("sampl.test_.lanvodex.1691439562445.89728647")
            profileIdList.add("sampl.test_.lanvodex.1691436731802.56414252")
            profileIdList.add("sampl.test_.lanvodex.1691053854419.42646412")
            profileIdList.add("sampl.test_.lanvodex.1691434337290.67296678")
            profileIdList.add("abc.test_.lanvodex.1691438421122.42340873")
            profileIdList.add("sampl.test_.lanvodex.1691433486223.18375599")
        }

        val callback = object: ProfilesController.FriendsProfilesLoadCallback{
            override fun onFriendsProfilesLoaded(friends: MutableCollection<out Profile>) {
                runOnUiThread{
                    Toast.makeText(this@FunctionTesting, "Profiles loaded successfully: ${friends.size}", Toast.LENGTH_LONG).show()
                }
            }

            override fun onProfilesLoadFailed() {
                runOnUiThread {
                    Toast.makeText(
                        this@FunctionTesting,
                        "Failed to load profiles",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

        }

        // The same mutable list object is passed to every call here and grown after each call. The
        // one callback receives the outcome of every call.
        ProfilesController.getInstance().forceFetchUserProfile(profileIdList, callback)

        // Request sizes are 6 then 7 for FETCH_404_THEN_ADD_ONE_VALID, and 6, 7, then 23 for
        // FETCH_404_200_400, since 16 more IDs are added before the last call.
        if(fetchProfileVariation == FetchProfileVariation.FETCH_404_THEN_ADD_ONE_VALID) {
            profileIdList.add("my.info.lanvodex.1452790769392.03192268")
            ProfilesController.getInstance().forceFetchUserProfile(profileIdList, callback)
        } else if(fetchProfileVariation == FetchProfileVariation.FETCH_404_200_400){
            profileIdList.add("my.info.lanvodex.1452790769392.03192268")
            ProfilesController.getInstance().forceFetchUserProfile(profileIdList, callback)

            profileIdList.add("alice.smith.lanvodex.1357076181994.44864997")
            profileIdList.add("alice.jones.lanvodex.1401414766945.62687792")
            profileIdList.add("alice.brown.lanvodex.1375661373386.40424650")
            profileIdList.add("alice.moore.lanvodex.1381243641866.15924086")
            profileIdList.add("alice.clark.lanvodex.1378402085363.33820149")
            profileIdList.add("bruno.green.fb-100000001.1419095159994.52352944")
            profileIdList.add("bruno.baker.lanvodex.1426628047105.23223563")
            profileIdList.add("bruno.hills.lanvodex.1365994084686.69267668")
            profileIdList.add("bruno.stone.fb-100000002.1359782686989.69545497")
            profileIdList.add("carla.young.lanvodex.1398166918416.69028325")
            profileIdList.add("sampl.test_.lanvodex.1691439562445.89728646")
            profileIdList.add("sampl.test_.lanvodex.1691436731802.56414250")
            profileIdList.add("sampl.test_.lanvodex.1691053854419.42646411")
            profileIdList.add("sampl.test_.lanvodex.1691434337290.67296676")
            profileIdList.add("abc.test_.lanvodex.1691438421122.42340871")
            profileIdList.add("sampl.test_.lanvodex.1691433486223.18375596")

            ProfilesController.getInstance().forceFetchUserProfile(profileIdList, callback)
        }
    }

    /**
     * Same shape as testForceFetchUserProfile, but results arrive through RVNetClientDelegate. No
     * filling branch matches FETCH_404_200_400 or FETCH_ALL_VALID, so both start empty. For
     * FETCH_404_200_400 the three calls send 0, 1 and 17 IDs.
     */
    private fun testProfilesForUserIds(fetchProfileVariation: Enum<FetchProfileVariation>){
        val profileIdList = mutableListOf<String>()

        if(fetchProfileVariation == FetchProfileVariation.FETCH_ALL_404){
            profileIdList.add("sampl.test_.lanvodex.1691439562445.89728646")
            profileIdList.add("sampl.test_.lanvodex.1691436731802.56414250")
            profileIdList.add("sampl.test_.lanvodex.1691053854419.42646411")
            profileIdList.add("sampl.test_.lanvodex.1691434337290.67296676")
            profileIdList.add("abc.test_.lanvodex.1691438421122.42340871")
            profileIdList.add("sampl.test_.lanvodex.1691433486223.18375596")
        } else if(fetchProfileVariation == FetchProfileVariation.FETCH_404_THEN_ADD_ONE_VALID){
            profileIdList.add("sampl.test_.lanvodex.1691439562445.89728646")
            profileIdList.add("sampl.test_.lanvodex.1691436731802.56414250")
            profileIdList.add("sampl.test_.lanvodex.1691053854419.42646411")
            profileIdList.add("sampl.test_.lanvodex.1691434337290.67296676")
            profileIdList.add("abc.test_.lanvodex.1691438421122.42340871")
            profileIdList.add("sampl.test_.lanvodex.1691433486223.18375596")
        } else if(fetchProfileVariation == FetchProfileVariation.FETCH_404_THEN_ADD_ONE_VALID){
            profileIdList.add("sampl.test_.lanvodex.1691439562445.89728646")
            profileIdList.add("sampl.test_.lanvodex.1691436731802.56414251")
            profileIdList.add("sampl.test_.lanvodex.1691053854419.42646412")
            profileIdList.add("sampl.test_.lanvodex.1691434337290.67296677")
            profileIdList.add("abc.test_.lanvodex.1691438421122.42340872")
            profileIdList.add("sampl.test_.lanvodex.1691433486223.18375598")
        }

        // Every delegate reply that is handled posts its Toast through runOnUiThread, so these
        // methods may be invoked from any thread.
        val callback = object: RVNetClientDelegate {
            override fun didFailWithError(request: SessionManagerRequest, error: String, code: Int) {
                runOnUiThread {
                    Toast.makeText(
                        this@FunctionTesting,
                        "Error: $error, Code: $code",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            override fun didSuccessfullyConnect(request: SessionManagerRequest?) {
                TODO("Not yet implemented")
            }

            override fun didSucceedWithStatusCode(
                request: SessionManagerRequest,
                code: Int,
                response: String
            ): SessionManager.RequestResult? {
                runOnUiThread {
                    Toast.makeText(
                        this@FunctionTesting,
                        "Success with code: $code",
                        Toast.LENGTH_LONG
                    ).show()
                }
                return null
            }

            override fun didReceiveJSONObject(request: SessionManagerRequest, json: JSONObject) {
                runOnUiThread {
                    Toast.makeText(
                        this@FunctionTesting,
                        "Received JSON: $json",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            override fun didReceiveChunk(
                request: SessionManagerRequest?,
                code: Int,
                chunk: ByteArray?
            ) {
                TODO("Not yet implemented")
            }

        }

        // As above, one list object is reused and grown between calls.
        ProfilesController.getInstance().getProfilesForUserIds(profileIdList, callback)

        if(fetchProfileVariation == FetchProfileVariation.FETCH_404_THEN_ADD_ONE_VALID) {
            profileIdList.add("my.info.lanvodex.1452790769392.03192268")
            ProfilesController.getInstance().getProfilesForUserIds(profileIdList, callback)
        } else if(fetchProfileVariation == FetchProfileVariation.FETCH_404_200_400){
            profileIdList.add("my.info.lanvodex.1452790769392.03192268")
            ProfilesController.getInstance().getProfilesForUserIds(profileIdList, callback)

            profileIdList.add("alice.smith.lanvodex.1357076181994.44864997")
            profileIdList.add("alice.jones.lanvodex.1401414766945.62687792")
            profileIdList.add("alice.brown.lanvodex.1375661373386.40424650")
            profileIdList.add("alice.moore.lanvodex.1381243641866.15924086")
            profileIdList.add("alice.clark.lanvodex.1378402085363.33820149")
            profileIdList.add("bruno.green.fb-100000001.1419095159994.52352944")
            profileIdList.add("bruno.baker.lanvodex.1426628047105.23223563")
            profileIdList.add("bruno.hills.lanvodex.1365994084686.69267668")
            profileIdList.add("bruno.stone.fb-100000002.1359782686989.69545497")
            profileIdList.add("carla.young.lanvodex.1398166918416.69028325")
            profileIdList.add("sampl.test_.lanvodex.1691439562445.89728646")
            profileIdList.add("sampl.test_.lanvodex.1691436731802.56414250")
            profileIdList.add("sampl.test_.lanvodex.1691053854419.42646411")
            profileIdList.add("sampl.test_.lanvodex.1691434337290.67296676")
            profileIdList.add("abc.test_.lanvodex.1691438421122.42340871")
            profileIdList.add("sampl.test_.lanvodex.1691433486223.18375596")

            ProfilesController.getInstance().getProfilesForUserIds(profileIdList, callback)
        }
    }

    /**
     * Suppresses the lint check for calling members marked as visible for tests.
     */
    @SuppressLint("VisibleForTests")
    fun testReconnectionToBillingLibrary(view: View){
        // The billing client is destroyed first, so the reconnect below starts from a disconnected
        // state.
        BillingClientLifecycle.getInstance(LanvodexApplication.getInstance()).destroy()

        Toast.makeText(this, "Testing reconnection to billing library", Toast.LENGTH_SHORT).show()
        BillingUtil.reconnectToBillingLibrary()
        // Ten checks one second apart, about 10 s in total. Thread.sleep blocks the thread that
        // delivered the click for that whole time.
        for (i in 1..10){
            Toast.makeText(this, "Is Reconnect job active? ${BillingUtil.isReconnectJobActive()}", Toast.LENGTH_SHORT).show()
            Thread.sleep(1000)
        }
        // One last reading after the loop shows whether the reconnect job has finished.
        Toast.makeText(this, "Is Reconnect job active? ${BillingUtil.isReconnectJobActive()}", Toast.LENGTH_SHORT).show()
    }

    @SuppressLint("VisibleForTests")
    fun testRequeryBillingLibrary(view: View){
        Toast.makeText(this, "Testing requerying billing library", Toast.LENGTH_SHORT).show()
        BillingUtil.reQueryBillingLibrary()
        // Five checks three seconds apart, about 15 s in total, again blocking the calling thread.
        for (i in 1..5){
            Toast.makeText(this, "Is Requery job active? ${BillingUtil.isRequeryJobActive()}", Toast.LENGTH_SHORT).show()
            Thread.sleep(3000)
        }
        Toast.makeText(this, "Is Requery job active? ${BillingUtil.isRequeryJobActive()}", Toast.LENGTH_SHORT).show()
    }

    @SuppressLint("VisibleForTests")
    fun testAcknowledgePurchaseWithRetry(view: View) {
        Toast.makeText(this, "Testing process to acknowledge purchases", Toast.LENGTH_LONG).show()
        // Same setup as the reconnect test. The listener is registered after the destroy and
        // before the reconnect is requested.
        BillingClientLifecycle.getInstance(LanvodexApplication.getInstance()).destroy()
        LanvodexApplication.getInstance().registerForPurchaseListener(testPurchaseListener)

        Toast.makeText(this, "Testing reconnection to billing library", Toast.LENGTH_SHORT).show()
        BillingUtil.reconnectToBillingLibrary()
    }

    fun testAudioPlayerServiceCreation(view: View){
        Toast.makeText(this, "Testing Audio Player Service Creation", Toast.LENGTH_LONG).show()

        // The start request goes through AudioPlayerServiceKt, but the running check below looks
        // for AudioPlayerServiceKtMicroLoc.
        AudioPlayerServiceKt.startService(this, AudioUtils.buildStartAudioPlayerServiceIntent(this))

        // Checked straight after the start request, with no wait for the service to come up.
        Toast.makeText(this, "Audio Player service with mic & loc permission launched = ${ServiceUtils.isServiceRunning(this, AudioPlayerServiceKtMicroLoc::class.java)}", Toast.LENGTH_LONG).show()
    }

    fun testA2DPBluetoothConnection(view: View){
        Toast.makeText(this, "Testing A2DP Bluetooth Connection", Toast.LENGTH_LONG).show()

        // Reports the enum name of the connection state.
        Toast.makeText(this, "A2DP Bluetooth Connection = ${BluetoothController.getInstance().getA2DPProfileConnectionState().name}", Toast.LENGTH_LONG).show()
    }

    fun testHeadsetBluetoothConnection(view: View){
        Toast.makeText(this, "Testing A2DP Bluetooth Connection", Toast.LENGTH_LONG).show()

        // Same as the A2DP test, but reads the headset profile state.
        Toast.makeText(this, "A2DP Bluetooth Connection = ${BluetoothController.getInstance().getHeadsetProfileConnectionState().name}", Toast.LENGTH_LONG).show()
    }

    fun testBluetoothControllerIsAudioConnected(view: View){
        Toast.makeText(this, "Testing BluetoothController :: isAudioConnected", Toast.LENGTH_LONG).show()

        Toast.makeText(this, "Is bluetooth audio connected? ${BluetoothController.getInstance().isAudioConnected()}", Toast.LENGTH_LONG).show()
    }

    fun testOkhttpConnectionPool(view: View){
        // The process-wide default OkHttp pool. Its counts are read before and after each network
        // action to show whether connections are opened or reused.
        val connectionPool = ConnectionPool.getDefault()
        Toast.makeText(this, "Has active connections? ${connectionPool.hasActiveConnections()}", Toast.LENGTH_LONG).show()

        // Order of the four counts in each Toast: total, HTTP, SPDY, multiplexed.
        var connectionPoolCount = connectionPool.connectionCount
        var httpConnectionPoolCount = connectionPool.httpConnectionCount
        var spdyConnectionPoolCount = connectionPool.spdyConnectionCount
        var multiplexedConnectionPoolCount = connectionPool.multiplexedConnectionCount
        Toast.makeText(this, "Count before network call- $connectionPoolCount, $httpConnectionPoolCount, $spdyConnectionPoolCount, $multiplexedConnectionPoolCount", Toast.LENGTH_LONG).show()

        val mediaContentId = "test_message_id"
        val eventAction = "App_background"
        val activityTimestamp = "${System.currentTimeMillis()}"
        // Counts are read right after the call returns, so they reflect whatever has happened by
        // then.
        SessionManager.getInstance().sendUpdateUserActivity(mediaContentId, eventAction, activityTimestamp)

        connectionPoolCount = connectionPool.connectionCount
        httpConnectionPoolCount = connectionPool.httpConnectionCount
        spdyConnectionPoolCount = connectionPool.spdyConnectionCount
        multiplexedConnectionPoolCount = connectionPool.multiplexedConnectionCount
        Toast.makeText(this, "Count After network call- $connectionPoolCount, $httpConnectionPoolCount, $spdyConnectionPoolCount, $multiplexedConnectionPoolCount", Toast.LENGTH_LONG).show()

        val textMessage = "test message ${System.currentTimeMillis()}"
        val userId = "1731531194767_1451791304_cae8c001"
        val friendIdMap = ArrayList<String>()
        val caller = "chatScreen"
        val origin = "MessageDetail_Keyboard"
        // An empty ArrayList is passed as friendIdMap.
        BasicMessagingDefaultImpl.getInstance().sendMentionsTextMessage(textMessage, userId, friendIdMap, caller, origin)

        connectionPoolCount = connectionPool.connectionCount
        httpConnectionPoolCount = connectionPool.httpConnectionCount
        spdyConnectionPoolCount = connectionPool.spdyConnectionCount
        multiplexedConnectionPoolCount = connectionPool.multiplexedConnectionCount
        Toast.makeText(this, "Count After sending message - $connectionPoolCount, $httpConnectionPoolCount, $spdyConnectionPoolCount, $multiplexedConnectionPoolCount", Toast.LENGTH_LONG).show()

        // evictAll runs as a background job. The counts and the second send then run back on the
        // UI thread, so the Toasts are created there.
        LanvodexApplication.getInstance().submitGeneralBackgroundJob {
            // Clears the pool, so the send that follows cannot reuse a connection that was pooled
            // before.
            connectionPool.evictAll()

            LanvodexApplication.getInstance().runOnUiThread {
                // These assign the method's local vars, which the lambdas capture.
                connectionPoolCount = connectionPool.connectionCount
                httpConnectionPoolCount = connectionPool.httpConnectionCount
                spdyConnectionPoolCount = connectionPool.spdyConnectionCount
                multiplexedConnectionPoolCount = connectionPool.multiplexedConnectionCount
                // Inside these lambdas `this` still refers to the activity, because Kotlin lambdas
                // do not rebind it.
                Toast.makeText(this, "Count After eviction - $connectionPoolCount, $httpConnectionPoolCount, $spdyConnectionPoolCount, $multiplexedConnectionPoolCount", Toast.LENGTH_LONG).show()

                val textMessage = "test message ${System.currentTimeMillis()}"
                val userId = "1731531194767_1451791304_cae8c001"
                val friendIdMap = ArrayList<String>()
                val caller = "chatScreen"
                val origin = "MessageDetail_Keyboard"
                BasicMessagingDefaultImpl.getInstance().sendMentionsTextMessage(textMessage, userId, friendIdMap, caller, origin)

                connectionPoolCount = connectionPool.connectionCount
                httpConnectionPoolCount = connectionPool.httpConnectionCount
                spdyConnectionPoolCount = connectionPool.spdyConnectionCount
                multiplexedConnectionPoolCount = connectionPool.multiplexedConnectionCount
                Toast.makeText(this, "Count After sending second message - $connectionPoolCount, $httpConnectionPoolCount, $spdyConnectionPoolCount, $multiplexedConnectionPoolCount", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop(){
        super.onStop()

        // The message name must match the string compared in handleMessage. Registration happens
        // in onStop, so the observer is added only once the screen has stopped.
        MessageBroker.registerObserverForNativeMessage(this, "syncing status", false, false)
    }

    override fun handleMessage(msg: String?, `object`: Any?) {
        // No Toast is shown once the activity is finishing.
        if(!isFinishing) {
            if (msg == "syncing status") {
                // The payload is cast to Boolean, so a null or non-Boolean object for this message
                // throws here.
                Toast.makeText(this, "Syncing status: ${`object` as Boolean}", Toast.LENGTH_LONG).show()
            }
        }
    }

    fun launchOnboardActivity(view: View) {

        // Opens OnBoardActivity on top of this screen without finishing it.
        startActivity(Intent(this, OnBoardActivity::class.java))
    }

}
