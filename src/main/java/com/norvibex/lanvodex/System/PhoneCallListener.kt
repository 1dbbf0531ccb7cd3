/*
 * Watches the device's call state through a TelephonyCallback and passes each change to named
 * listeners over a shared flow. A private lifecycle decides when the callback is registered.
 * addSupervisorScope must run first: it stores the scope, moves the lifecycle to CREATED and adds
 * the observer. The first subscriber moves the lifecycle to STARTED, and onStart then registers
 * the callback on the single-thread executor. Each call state sets the shared flag and emits a
 * PhoneCallState, which every suspended subscriber hands to its own listener. Removing the last
 * name returns the lifecycle to CREATED, so onStop unregisters the callback.
 */
package com.norvibex.lanvodex.System

import android.content.Context
import android.os.Build
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import androidx.annotation.RequiresApi
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.norvibex.lanvodex.Utils.RVLog
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class PhoneCallListener @Inject constructor() : LifecycleOwner, PhoneCallListenerInterface {
    companion object {
        /**
         * Shared by every instance: the call-state callback writes it and isPhoneCallActive reads
         * it.
         */
        internal val isCallInProgress = AtomicBoolean(false)
    }
    /**
     * Assigned only when the first listener subscribes, and read by the observer's onStart and
     * onStop.
     */
    lateinit var listenOnContext: Context

    private var lifecycleRegistry = LifecycleRegistry(this)
    private lateinit var scope: CoroutineScope
    /**
     * This map and the two below are keyed by listener name, so a second subscription under the
     * same name replaces the first one's entries.
     */
    private val phoneCallStateListenersMap: ConcurrentHashMap<String, (PhoneCallState) -> Boolean> = ConcurrentHashMap()
    private val phoneCallStateErrorHandlerMap: ConcurrentHashMap<String, (Throwable) -> Unit> = ConcurrentHashMap()
    private val phoneCallStateCollectorJobMap: ConcurrentHashMap<String, Job> = ConcurrentHashMap()
    /**
     * The telephony service delivers onCallStateChanged on this thread.
     */
    internal val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private var logger = RVLog("PhoneCallListener")

    /**
     * With no replay, a new subscriber sees only later states. The buffer of 1000 with DROP_OLDEST
     * means emit never suspends; once the buffer fills behind slow collectors, the oldest states
     * are lost.
     */
    private val mutableStateFlow = MutableSharedFlow<PhoneCallState>(
        replay = 0,
        extraBufferCapacity = 1000,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * A state is dropped, not queued, unless the lifecycle is exactly STARTED and at least one
     * collector is active. For example, once the last name is removed and the lifecycle is back at
     * CREATED, call changes are ignored.
     */
    suspend fun signalPhoneCallStateChange(phoneCallState: PhoneCallState) {
        if (lifecycle.currentState != Lifecycle.State.STARTED) return

        if (subscriberCount > 0) {
            mutableStateFlow.emit(phoneCallState)
        }
    }

    private fun addPhoneCallStateListener(stateListenerName : String, stateListener: (PhoneCallState) -> Boolean, error: (Throwable) -> Unit) {
        phoneCallStateListenersMap[stateListenerName] = stateListener
        phoneCallStateErrorHandlerMap[stateListenerName] = error
    }

    override suspend fun subscribeToIncomingAudioPlayback(
        listenOnContext: Context,
        stateListenerName: String,
        stateListener: (PhoneCallState) -> (Boolean),
        error: (Throwable) -> Unit
    ) {
        // Only the first subscriber stores its context and starts the lifecycle; later subscribers
        // reuse the stored context. Setting STARTED on Main fires the observer's onStart, which
        // registers the callback.
        if(phoneCallStateListenersMap.isEmpty()) {
           this.listenOnContext= listenOnContext
            withContext(Dispatchers.Main) {
                lifecycleRegistry.currentState = Lifecycle.State.STARTED
            }
        }
        addPhoneCallStateListener(stateListenerName, stateListener, error)
        // Kept under the name like the listener, so unregistering the name, or subscribing under
        // it again, cancels this collection.
        currentCoroutineContext()[Job]?.let { phoneCallStateCollectorJobMap.put(stateListenerName, it)?.cancel() }

        // collect never completes on its own, so this call suspends until the caller's coroutine
        // is cancelled or the name is unregistered. Each collector invokes only the listener
        // registered under its own name, and listener results are ignored. An exception from that
        // listener ends this collection and is passed to every error handler.
        mutableStateFlow.onEach { value ->
            phoneCallStateListenersMap[stateListenerName]?.invoke(value)
        }.catch { e ->
            phoneCallStateErrorHandlerMap.forEach { it.value(e) }
        }.collect()
    }

    /**
     * Cancelling the stored job ends that name's suspended subscribe call. Needs
     * addSupervisorScope to have set scope.
     */
    private fun unsubscribeIncomingAudioPlaybackListener(stateListenerName: String) {
        phoneCallStateListenersMap.remove(stateListenerName)
        phoneCallStateErrorHandlerMap.remove(stateListenerName)
        phoneCallStateCollectorJobMap.remove(stateListenerName)?.cancel()
        // When the last listener is gone, the lifecycle drops to CREATED on Main, and onStop then
        // unregisters the callback.
        if (phoneCallStateListenersMap.isEmpty()) {
            scope.launch(Dispatchers.Main) {
                if (lifecycleRegistry.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    lifecycleRegistry.currentState = Lifecycle.State.CREATED
                }
            }
        }
    }

    fun destroy() {
        mutableStateFlow.resetReplayCache()
    }

    /**
     * Number of collectors currently subscribed to the shared flow.
     */
    private val subscriberCount: Int
        get() = mutableStateFlow.subscriptionCount.value

    override fun isPhoneCallActive(): Boolean {
        return isCallInProgress.get()
    }

    override val lifecycle: Lifecycle
        get() = lifecycleRegistry


    /**
     * Created when the object is constructed and reused by every register and unregister call.
     */
    @RequiresApi(Build.VERSION_CODES.S)
    internal val telephonyCallback: TelephonyCallStateListener = TelephonyCallStateListener()

    @RequiresApi(Build.VERSION_CODES.S)
    inner class TelephonyCallStateListener : TelephonyCallback(),TelephonyCallback.CallStateListener {
        override fun onCallStateChanged(state: Int) {
            // IDLE clears the flag and emits IN_ACTIVE_CALL. RINGING and OFFHOOK set it and emit
            // ACTIVE_CALL. Any other state value is ignored. Each branch launches on scope, so the
            // flag update and emit run off the executor thread.
            when (state) {
                TelephonyManager.CALL_STATE_IDLE -> {
                    // Phone is idle
                    scope.launch {
                        isCallInProgress.set(false)
                        signalPhoneCallStateChange(PhoneCallState.IN_ACTIVE_CALL)
                    }
                }

                TelephonyManager.CALL_STATE_RINGING -> {
                    // Phone has an incoming ring call or incoming call
                    scope.launch {
                        isCallInProgress.set(true)
                        signalPhoneCallStateChange(PhoneCallState.ACTIVE_CALL)
                    }
                }

                TelephonyManager.CALL_STATE_OFFHOOK -> {
                    // Phone is in call
                    scope.launch {
                        isCallInProgress.set(true)
                        signalPhoneCallStateChange(PhoneCallState.ACTIVE_CALL)
                    }
                }
            }
        }

    }
    /**
     * Observer-based registration isn't supported here: this and the overload below always throw.
     */
    override fun registerListenerForIncomingCall(nativeMessageObserver: NativeMessageObserver, key: String) {
      throw IllegalAccessException()
    }

    override fun unRegisterListenerForIncomingCall(nativeMessageObserver: NativeMessageObserver) {
        throw IllegalAccessException()
    }

    /**
     * Key-based removal is the supported way to stop a subscription.
     */
    override fun unRegisterListenerForIncomingCall(key: String) {
        unsubscribeIncomingAudioPlaybackListener(key)
    }

    override fun addSupervisorScope(scope: CoroutineScope) {
      this.scope=scope
        // This blocks until the main thread applies the state, so the observer below is added to a
        // lifecycle already at CREATED. Called on the main thread (getPhoneListenerImpl runs there),
        // the state is applied in place rather than waiting on the blocked main thread.
        runBlocking(Dispatchers.Main.immediate) { lifecycleRegistry.currentState = Lifecycle.State.CREATED}
        // The observer is added later in a Main coroutine, after CREATED has already been applied.
        // If a subscriber has already set STARTED by then, the lifecycle library calls onStart as
        // the observer is added.
        scope.launch(Dispatchers.Main) {
            lifecycle.addObserver(object : DefaultLifecycleObserver {

                override fun onCreate(owner: LifecycleOwner) {
                    super.onCreate(owner)

                }

                override fun onDestroy(owner: LifecycleOwner) {
                    super.onDestroy(owner)

                }

                override fun onPause(owner: LifecycleOwner) {
                    super.onPause(owner)

                }

                override fun onResume(owner: LifecycleOwner) {
                    super.onResume(owner)

                }

                @RequiresApi(Build.VERSION_CODES.S)
                override fun onStart(owner: LifecycleOwner) {
                    super.onStart(owner)
                    // The context comes from the first subscriber, which is set before STARTED, so
                    // it is initialised here.
                    val telephonyManager =
                        listenOnContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    telephonyManager.registerTelephonyCallback(executor,telephonyCallback)
                }

                @RequiresApi(Build.VERSION_CODES.S)
                override fun onStop(owner: LifecycleOwner) {
                    super.onStop(owner)
                    val telephonyManager =
                        listenOnContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    telephonyManager.unregisterTelephonyCallback(telephonyCallback)
                }


            })
        }
    }
}
