/*
 * Supplies the message detail screen's events, rows and AI actions as Kotlin flows, built over the
 * message, conversation, profile and session singletons that the constructor lambdas reach. Event
 * streams come from broker change signals and local broadcasts. Read receipts and likes are
 * re-queried on a ticked query whenever the message's broker key changes, the profile content URI
 * changes, or a profile fetch started by the query reports back. Forwarded-to rows are computed
 * once on the IO dispatcher from the bound conversation detail cursor. Transcription,
 * summarization and translation first check the cached header and a status manager, and send a
 * session request only when no finished, pending or expired state applies. Each request delegate
 * is given the flow's producer scope and this repository.
 */
package com.norvibex.lanvodex.ConversationDetailList

import android.content.Intent
import android.content.IntentFilter

import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.ConversationList.Conversation
import com.norvibex.lanvodex.ConversationList.ConversationController
import com.norvibex.lanvodex.MessageControl.MessageController
import com.norvibex.lanvodex.MessageControl.MessageHeader
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.Network.SessionManagerRequest
import com.norvibex.lanvodex.System.BrokerEvent
import com.norvibex.lanvodex.System.ChangeSignalFlow
import com.norvibex.lanvodex.System.ObservedUri
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.System.LanvodexLocalBroadcastManager
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.contacts.BasicProfile
import com.norvibex.lanvodex.contacts.Profile
import com.norvibex.lanvodex.contacts.ProfilesController
import com.norvibex.lanvodex.contacts.ProfilesController.ProfileReadyRunnable
import com.norvibex.lanvodex.summarization.MessageSummarizationStatusMgrInterface
import com.norvibex.lanvodex.summarization.SummarizationResult
import com.norvibex.lanvodex.summarization.SummarizationUtils
import com.norvibex.lanvodex.transcription.MessageTranscriptionStatusMgrInterface
import com.norvibex.lanvodex.translate.MessageTranslationStatusMgr
import com.norvibex.lanvodex.translate.TranslationEvents
import com.norvibex.lanvodex.translate.TranslationResult

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

import org.apache.commons.lang3.StringUtils

/**
 * Each lambda parameter wraps one singleton call, so replacements can be passed in. io is the
 * dispatcher for the blocking queries, forwardedTo and the three AI request flows.
 */
internal class BrokerMessageDetailRepository(
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val keys: MessageDetailBrokerKeys = MessageDetailBrokerKeys(),
    // Dependencies default to the app-wide singletons; callers may inject their own.
    private val findHeader: (String) -> MessageHeader?
        = { MessageController.getInstance().messageHeaderForMessageId(it) },
    internal val findHeaderMem: (String, Boolean) -> MessageHeader?
        = { id, deep -> MessageController.getInstance().messageHeaderForMessageId(id, deep) },
    private val findHeaderPersistent: (String) -> MessageHeader?
        = { MessageController.getInstance().messageHeaderForMessageIdFromPersistentStorage(it) },
    private val findConversation: (String) -> Conversation?
        = { ConversationController.getInstance().getConversationWithThreadId(it) },
    private val boundCursor: () -> ConversationDetailCursor?
        = { MessageController.getInstance().conversationDetailCursor },
    private val findProfile: (String) -> Profile?
        = { ProfilesController.getInstance().getProfileForUserId(it, false) },
    private val fetchProfiles: (Array<String>, ProfileReadyRunnable) -> Unit
        = { uids, cb -> ProfilesController.getInstance().fetchPublicProfile(uids, cb) },
    private val orderedParticipants: (Conversation) -> List<BasicProfile?>?
        = { ProfilesController.getInstance().getOrderedParticipants(it) },
    private val isMyUsername: (String) -> Boolean
        = { SessionManager.getInstance().isMyUsername(it) },
    private val sessionRequest: (SessionManagerRequest) -> Unit
        = { SessionManager.getInstance().sessionRequest(it) },
) : MessageDetailRepository {

    // Returns the cached profiles for the given user ids, in the iteration order of keys, and
    // starts one batched fetch for every id that is not cached. The list holds only the profiles
    // that were found, so it can be shorter than keys. Missing ids go into a set, so a duplicate
    // key is fetched once. The fetch callback carries the loader's current request id and the
    // number of ids asked for. Example: keys a, b, c with only b cached returns [b] and fetches a
    // and c.
    private fun profileList(keys: Collection<String>, li: LoaderInterface): List<Profile?> {
        val profiles: MutableList<Profile?> = ArrayList(keys.size)
        val missingUserIds: MutableSet<String> = HashSet()

        for (userId in keys) {
            val profile = findProfile(userId)
            if (profile == null) {
                missingUserIds.add(userId)
            } else {
                profiles.add(profile)
            }
        }
        if (!missingUserIds.isEmpty()) {
            fetchProfiles(
                missingUserIds.toTypedArray(),
                FetchMultipleProfilesRunnable(li.currentRequestID, missingUserIds.size, li)
            )
        }

        return profiles
    }

    // Revox changes subscribe with the flag set to true, and every other key with false. Each
    // signal becomes its event type, carrying the payload; payloads of an unexpected type are
    // dropped.
    override fun detailEvents(messageId: String): Flow<MessageDetailEvent> {
        // filterNotNull after the merge means collectors see only typed events, whichever of the
        // seven sources produced them.
        return merge(
            RevoxEventFlow(ChangeSignalFlow.brokerMessages(keys.revox, messageId, true)),
            UnstarredEventFlow(messageEvents(keys.unstarred, messageId)),
            LikeEventFlow(messageEvents(keys.like, messageId)),
            TranscriptionUpdateFlow(messageEvents(keys.transcriptionUpdate, messageId)),
            SummarizationUpdateFlow(messageEvents(keys.summarizationUpdate, messageId)),
            TranslationUpdateFlow(messageEvents(keys.translationUpdate, messageId)),
            ReadOrDeliveredFlow(messageEvents(keys.readOrDelivered, messageId))
        ).filterNotNull()
    }

    // The flag is false for every key routed through here; revox is the only key in detailEvents
    // that subscribes with true.
    private fun messageEvents(key: String, messageId: String): Flow<Any?> {
        return ChangeSignalFlow.brokerMessages(key, messageId, false)
    }

    // Every local broadcast of the audio UI action becomes an AudioUiEvent that carries the raw
    // intent, with null as its first argument.
    override fun audioUiEvents(): Flow<AudioUiEvent> {
        return ChangeSignalFlow.localBroadcastEvents(
            keys.audioUiAction,
            fun(intent: Intent): AudioUiEvent {
                return AudioUiEvent(null, intent)
            }
        )
    }

    override fun startTranscriptionRequests(): Flow<Unit> {
        return commandBroadcasts(keys.startTranscriptionAction)
    }

    override fun startSummarizationRequests(): Flow<Unit> {
        return commandBroadcasts(keys.startSummarizationAction)
    }

    override fun startTranslationRequests(): Flow<Unit> {
        return commandBroadcasts(keys.startTranslationAction)
    }

    // Turns each local broadcast of the action into a Unit tick and discards the intent. The three
    // start-request flows differ only in the action string.
    private fun commandBroadcasts(action: String): Flow<Unit> {
        return ChangeSignalFlow.localBroadcastEvents(action, { Unit })
    }

    override fun newMessageOrderedEvents(): Flow<Intent> {
        // The receiver is registered only while the flow is collected, and awaitClose unregisters
        // it when the collector cancels. The filter gets priority 10 and the app package as a
        // category. The unlimited buffer means trySend from the receiver never fails for lack of
        // space while the collector is slow.
        return callbackFlow<Intent> {
            val receiver = NewMessageReceiver(this)
            val filter = IntentFilter(keys.newMessageOrderedAction)
            filter.setPriority(10)
            filter.addCategory(LanvodexApplication.getContext().getPackageName())

            val broadcastManager = LanvodexLocalBroadcastManager.getInstance(LanvodexApplication.getContext())
            broadcastManager.registerReceiver(receiver, filter)
            awaitClose { broadcastManager.unregisterReceiver(receiver) }
        }.buffer(Channel.UNLIMITED)
    }

    // Listens to the storage-permission key with no message id and the flag set to true, and drops
    // null payloads.
    override fun storagePermSelections(): Flow<Any> {
        return ChangeSignalFlow.brokerMessages(keys.pre29StoragePerm, null, true).filterNotNull()
    }

    // Builds one row per conversation participant other than the current user, sorted by
    // ReadReceiptNameComparator. A missing header or conversation yields an empty list.
    // Participants without a cached profile are left out of this run; profileList starts their
    // fetch, and the loader adapter is wired to the profile signal that ticks the query again.
    override fun readReceipts(messageId: String): Flow<List<ReadReceiptRow>> {
        val query: (LoaderInterface) -> List<ReadReceiptRow> = fun(li): List<ReadReceiptRow> {
            val header = findHeader(messageId) ?: return emptyList()
            val conversation = findConversation(header.threadId) ?: return emptyList()
            val receipts = header.meta.readers
            val participantProfiles = profileList(conversation.participants, li)
            return participantProfiles
                .filterNotNull()
                .filterNot { isMyUsername(it.userId) }
                .map { profile ->
                    val read = receipts.containsKey(profile.userId)
                    // readTime falls back to 0.0 when the user is not a reader or the map holds
                    // null for them. Example: readers {u1: 1700.5} gives u1 isRead true with
                    // timestamp 1700.5, and gives u2 false with 0.0.
                    val readTime = if (read) receipts[profile.userId] ?: 0.0 else 0.0
                    ReadReceiptRow(
                        profile = profile,
                        isRead = read,
                        timestamp = readTime
                    )
                }
                .sortedWith(ReadReceiptNameComparator())
        }

        return profileBackedQuery(keys.readOrDelivered, messageId, query)
    }

    override fun likes(messageId: String): Flow<List<LikeRow>> {
        val query: (LoaderInterface) -> List<LikeRow> = fun(li): List<LikeRow> {
            // Reads the header from persistent storage rather than memory. mapNotNull drops likers
            // whose value in the likes map is null. Rows follow the profile order that profileList
            // returns for the likes map's keys, and uncached likers appear only after their fetch
            // ticks a rerun.
            val header = findHeaderPersistent(messageId) ?: return emptyList()
            val likes = header.meta.likes
            val participantProfiles = profileList(likes.keys, li)
            return participantProfiles
                .filterNotNull()
                .mapNotNull { profile -> likes[profile.userId]?.let { LikeRow(profile, it) } }
        }

        return profileBackedQuery(keys.like, messageId, query)
    }

    // Runs query on io once per tick. A tick is a broker change for eventKey on this message, a
    // change to the profile content URI, or an emission on profileSignals. fetchIds is shared with
    // the loader adapter and incremented before every run, so each run gets a fresh number.
    private fun <T> profileBackedQuery(
        eventKey: String,
        messageId: String,
        query: (LoaderInterface) -> List<T>
    ): Flow<List<T>> {
        // One extra buffer slot lets a single signal wait without suspending the emitter while the
        // query is running.
        val profileSignals = MutableSharedFlow<Unit>(
            extraBufferCapacity = 1
        )
        val fetchIds = AtomicInteger(0)
        val loaderInterface = ProfileLoaderAdapter(fetchIds, profileSignals)
        return ChangeSignalFlow.resilientTickedQuery(
            merge(
                ChangeSignalFlow.changeTicks(
                    listOf(BrokerEvent(eventKey, false, messageId)),
                    listOf(
                        ObservedUri(
                            MessageContentProvider.CONTENT_PROFILE_URI
                        )
                    )
                ), profileSignals
            ), logger, io = io
        ) { fetchIds.incrementAndGet(); query(loaderInterface) }
    }

    // Runs on io. The result is an empty list, not null, when no cursor is bound or no recipients
    // are found. Starred-chat and timeline thread ids, and threads with no known conversation,
    // produce no row.
    override suspend fun forwardedTo(messageId: String): List<ForwardedToRow>? =
        withContext(io) {
            val cursor: ConversationDetailCursor? = boundCursor()
            // recipients stays null when no cursor is bound. With a cursor, the header's revox id
            // is tried first.
            val recipients: Array<String>? = cursor?.let {
                val header: MessageHeader? = findHeader(messageId)
                val revoxId: String? = header?.revoxMessageID

                revoxId?.let { cursor.getRevoxRecipients(it) }
                // Fall back to the message's own id when the revox id yields no recipients.
                    ?: cursor.getRevoxRecipients(messageId)
            }

            // Initial capacity is the recipient count, or 1 when there are none; it only sizes the
            // list.
            val rows: MutableList<ForwardedToRow> = ArrayList(
                if (recipients != null) recipients.size else 1
            )
            if (recipients != null) {
                for (threadId in recipients) {
                    if (Utils.isStarredChat(threadId) || Utils.isTimeline(threadId)) continue
                    val conv = findConversation(threadId) ?: continue
                    // A broadcast with at most two members, counting teams, is shown like a
                    // one-to-one chat. Only the singleLineWith profile is shown, and none while it
                    // is not cached; participants that are not cached are left out.
                    if (conv.isSingleLine || (conv.isBroadcast && (conv.participantsCount + conv.teamsCount) <= 2)) {
                        // Example: a broadcast with 1 participant and 1 team sums to 2 and takes
                        // this branch; 2 participants and 1 team sums to 3 and takes the group
                        // branch.
                        rows.add(ForwardedToRow(
                            conv = conv,
                            isSingleChat = true,
                            participants = listOfNotNull(findProfile(conv.singleLineWith))
                        ))
                    } else {
                        // Group rows take the ordered participant profiles with nulls removed, or
                        // no profiles when that lookup returns null.
                        rows.add(ForwardedToRow(
                            conv = conv,
                            isSingleChat = false,
                            participants = orderedParticipants(conv)?.filterNotNull() ?: emptyList()
                        ))
                    }
                }
            }
            rows
        }

    // Branches are checked in order. A completed header with a non-empty body is delivered as
    // terminal and marked completed. An initiated status that has not timed out reports in
    // progress. An initiated status that has timed out reports a non-terminal failure with the
    // sub-status expired. Anything else, including a missing header, sends a new request. The flow
    // stays open after this first send until the collector cancels.
    override fun transcribe(
        messageId: String,
        threadId: String,
        statusMgr: MessageTranscriptionStatusMgrInterface
    ): Flow<AiOperationResult> {
        return callbackFlow<AiOperationResult> {
            val header = findHeaderMem(messageId, false)
            val transStatus = statusMgr.getStatus(messageId)

            // A completed flag with an empty body does not end the checks; the call falls through
            // to the status branches or a new request.
            val completed = (header != null) && header.isTranscriptionCompleted
            if (completed && deliverTranscriptionBody(channel, header, true)) {
                statusMgr.addOrUpdateStatus(threadId, messageId, "completed")
            } else if (header != null && transStatus != null && !statusMgr.hasRequestTimedOut(messageId) && transStatus == "initiated") {
                channel.trySend(AiOperationResult(
                    statusCode = TRANSCRIPTION_IN_PROGRESS,
                    body = appString(R.string.transcription_initiated),
                    statusCodeSubString = "in_progress",
                    terminal = false
                ))
            } else if (header != null && transStatus != null && statusMgr.hasRequestTimedOut(messageId) && transStatus == "initiated") {
                channel.trySend(AiOperationResult(
                    statusCode = TRANSCRIPTION_FAILED,
                    body = appString(R.string.transcription_failed),
                    statusCodeSubString = "expired",
                    terminal = false
                ))
                // Setting failed means the next call no longer matches the initiated branches, and
                // it sends a fresh request unless a body has arrived meanwhile.
                statusMgr.addOrUpdateStatus(threadId, messageId, "failed")
            } else {
                // The delegate gets the producer scope, the repository, both ids and the status
                // manager. The request allows three retries.
                val request = SessionManagerRequest()
                request.endpoint = "message/transcribe/3"
                request.addQueryArg("message_id", messageId)
                request.delegate = TranscribeDelegate(this, this@BrokerMessageDetailRepository, messageId, statusMgr, threadId)
                request.retryLimit = 3
                request.dontRetry = false
                TranscriptionUtils.trackTranscriptionRequestSentEvent()
                sessionRequest(request)
                // The status is marked initiated after the request is handed off. While the header
                // is known, a second call before the response then reports in progress instead of
                // sending again, until the status manager says the request timed out.
                statusMgr.addOrUpdateStatus(threadId, messageId, "initiated")
            }
            // The empty block keeps the channel open after the first send, and nothing needs
            // releasing on cancel.
            awaitClose { }
        }.flowOn(io)
    }

    // Sends the header body untrimmed as a succeeded result, with terminal set to show, and
    // returns true. It returns false without sending when the body is null or empty. trySend does
    // not suspend, and its result is not checked.
    internal fun deliverTranscriptionBody(
        sink: SendChannel<AiOperationResult>,
        header: MessageHeader,
        show: Boolean
    ): Boolean {
        val body = header.body
        if (StringUtils.isNotEmpty(body)) {
            sink.trySend(AiOperationResult(
                statusCode = TRANSCRIPTION_SUCCEEDED,
                body = body,
                statusCodeSubString = "unknown",
                terminal = show
            ))
            return true
        }
        return false
    }

    // Uses the same order of checks as transcribe, but with the summarization flag, the summarized
    // text, the summarization status manager and a different endpoint.
    override fun summarize(
        messageId: String,
        threadId: String,
        statusMgr: MessageSummarizationStatusMgrInterface
    ): Flow<SummarizationResult> {
        return callbackFlow<SummarizationResult> {
            val header = findHeaderMem(messageId, false)
            val transStatus = statusMgr.getStatus(messageId)

            val completed = (header != null) && header.isSummarizationCompleted
            if (completed && deliverSummaryBody(channel, header, true)) {
                statusMgr.addOrUpdateStatus(threadId, messageId, "completed")
            } else if (header != null && transStatus != null && !statusMgr.hasRequestTimedOut(messageId) && transStatus == "initiated") {
                channel.trySend(SummarizationResult(
                    statusCode = SummarizationResult.SUMMARIZATION_IN_PROGRESS,
                    body = appString(R.string.summarization_initiated),
                    statusCodeSubString = "in_progress",
                    destroyLoader = false
                ))
            } else if (header != null && transStatus != null && statusMgr.hasRequestTimedOut(messageId) && transStatus == "initiated") {
                channel.trySend(SummarizationResult(
                    statusCode = SummarizationResult.SUMMARIZATION_FAILED,
                    body = appString(R.string.summarization_failed),
                    statusCodeSubString = "expired",
                    destroyLoader = false
                ))
                statusMgr.addOrUpdateStatus(threadId, messageId, "failed")
            } else {
                val request = SessionManagerRequest()
                request.endpoint = "message/summarize/1"
                request.addQueryArg("message_id", messageId)
                // summary_style is added only when preferences exist: paragraphs when
                // ai_summary_is_option_2 is true, otherwise bullet_points. Without preferences the
                // argument is left out.
                val pref = LanvodexApplication.getInstance().preferences

                if (pref != null) {
                    request.addQueryArg("summary_style", if (pref.readBoolean(
                            "ai_summary_is_option_2",
                            false
                        )
                        ) "paragraphs" else "bullet_points"
                    )
                }
                request.delegate = SummarizeDelegate(this, this@BrokerMessageDetailRepository, messageId, statusMgr, threadId)
                request.retryLimit = 3
                request.dontRetry = false
                SummarizationUtils.trackSummarizationRequestSentEvent()
                sessionRequest(request)
                statusMgr.addOrUpdateStatus(threadId, messageId, "initiated")
            }
            awaitClose { }
        }.flowOn(io)
    }

    internal fun deliverSummaryBody(
        sink: SendChannel<SummarizationResult>,
        header: MessageHeader,
        show: Boolean
    ): Boolean {
        // Trimming comes before the emptiness check, so whitespace-only text counts as empty. The
        // non-null assertion holds because isNotEmpty rejects null.
        val summaryString = header.summarizedText?.trim()
        if (StringUtils.isNotEmpty(summaryString)) {
            sink.trySend(SummarizationResult(
                statusCode = SummarizationResult.SUMMARIZATION_SUCCEEDED,
                body = summaryString!!,
                destroyLoader = show
            ))
            return true
        }
        return false
    }

    // Uses the deep in-memory header lookup. The flow is typed with nullable results and filtered
    // at the end. Unlike transcribe and summarize, the in-progress and expired checks read the
    // status directly and do not test userChangedLang, so a pending request still reports in
    // progress after the language changes.
    override fun translate(
        messageId: String,
        threadId: String,
        statusMgr: MessageTranslationStatusMgr
    ): Flow<TranslationResult> {
        return callbackFlow<TranslationResult?> {
            val header = findHeaderMem(messageId, true)

            // A stored translation in a language other than the current selection is treated as
            // stale. Example: stored fr-FR with en-US now selected skips both delivery branches.
            // An empty stored language never counts as changed.
            val userChangedLang =
                (header != null && !StringUtils.isEmpty(header.translationLanguage) && header.translationLanguage != currentTranslationLanguageCode())

            val completed = (header != null) && header.isTranslationCompleted
            // This branch sends the stored text untrimmed. It needs both the text and the language
            // to be non-empty.
            if ((header != null && completed) && (!StringUtils.isEmpty(header.translateText) == true && !StringUtils.isEmpty(
                    header.translationLanguage
                ) == true) && !userChangedLang
            ) {
                statusMgr.addOrUpdateStatus(threadId, messageId, "completed")
                channel.trySend(TranslationResult(
                    statusCode = TranslationResult.SUCCESS,
                    body = header.translateText,
                    destroyLoader = true
                ))
            } else if (!userChangedLang && header != null && completed && deliverTranslationBody(channel, header, true)) {
                // This branch is reached only when the stored language is empty, or the text is
                // null or empty. Delivery then succeeds only for text that is non-blank after
                // trimming, which leaves the case of an empty stored language.
                statusMgr.addOrUpdateStatus(threadId, messageId, "completed")
            } else if (header != null && !statusMgr.hasRequestTimedOut(messageId) && statusMgr.getStatus(
                    messageId
                ) == "initiated"
            ) {
                channel.trySend(TranslationResult(
                    statusCode = TranslationResult.IN_PROGRESS,
                    body = appString(R.string.translation_initiated),
                    statusCodeSubString = "in_progress",
                    destroyLoader = false
                ))
            } else if (header != null && statusMgr.hasRequestTimedOut(messageId) && statusMgr.getStatus(
                    messageId
                ) == "initiated"
            ) {
                // Timed out, but the header may already hold a completed translation; deliver it
                // instead of reporting a failure.
                if (!userChangedLang && header.isTranslationCompleted && deliverTranslationBody(channel, header, true)) {
                    statusMgr.addOrUpdateStatus(threadId, messageId, "completed")
                } else {
                    channel.trySend(TranslationResult(
                        statusCode = TranslationResult.FAILED,
                        body = appString(R.string.translation_failed),
                        statusCodeSubString = "expired",
                        destroyLoader = false
                    ))
                    statusMgr.addOrUpdateStatus(threadId, messageId, "failed")
                }
            } else {
                // The target language is the code for the current selection. user_id is read from
                // the session singleton directly rather than through the injected lambdas.
                val request = SessionManagerRequest()
                request.endpoint = "message/translate/1"
                request.addQueryArg("message_id", messageId)
                request.addQueryArg("user_id", SessionManager.getInstance().userId)
                request.addQueryArg("translate_to", currentTranslationLanguageCode())
                request.delegate = TranslationCallback(statusMgr, threadId, messageId, this, this@BrokerMessageDetailRepository)
                request.retryLimit = 3
                request.dontRetry = false
                TranslationEvents.trackTranslationRequestSentEvent()
                sessionRequest(request)
                statusMgr.addOrUpdateStatus(threadId, messageId, "initiated")
                // A null item is emitted as soon as the request is queued; it is filtered out
                // before the collector.
                channel.trySend(null)
            }
            awaitClose { }
        }.flowOn(io).filterNotNull()
    }

    // Trims the text and sends it only if it is non-blank, with destroyLoader set to show. It
    // returns whether anything was sent.
    internal fun deliverTranslationBody(
        sink: SendChannel<TranslationResult>,
        header: MessageHeader,
        show: Boolean
    ): Boolean {
        val tText = header.translateText?.trim()
        if (StringUtils.isNotEmpty(tText)) {
            sink.trySend(TranslationResult(
                statusCode = TranslationResult.SUCCESS,
                body = tText!!,
                destroyLoader = show
            ))
            return true
        }
        return false
    }

    // Maps the selected language title to its code by position, so the two resource arrays must
    // stay matched in order. Example: a title at index 2 of titles returns codes[2]. A title that
    // is not found (index -1), or an index past the end of codes, returns en-US.
    private fun currentTranslationLanguageCode(): String {
        val title = Utils.getTranslationLanguage(LanvodexApplication.getContext())
        val res = LanvodexApplication.getContext().getResources()
        val titles = res.getStringArray(R.array.translation_options_title)
        val codes = res.getStringArray(R.array.translation_options_codes)
        val index = titles.indexOf(title)
        return if (index in 0..<codes.size) codes[index] else "en-US"
    }

    // Internal, so other classes in the module can resolve the same in-progress and failure
    // messages through the application context.
    internal fun appString(resId: Int): String =
        LanvodexApplication.getContext().getString(resId)

    companion object {
        // SummarizationResult and TranslationResult use the same values: 42 for success, 43 for
        // failure and 45 for in progress.
        const val TRANSCRIPTION_SUCCEEDED = 42
        const val TRANSCRIPTION_FAILED = 43
        const val TRANSCRIPTION_IN_PROGRESS = 45
        // The logger that every profile-backed query hands to resilientTickedQuery.
        private val logger = RVLog("MessageDetailRepository")
    }
}
