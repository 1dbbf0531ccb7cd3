/*
 * Shows seven report or block reasons in a single-choice AlertDialog, then files the chosen reason
 * against a profile's user for one message. DelayedProfileCreationObserver receives the profile in
 * run, loads a ReportUserClickListener with the activity, message id and profile, and passes it to
 * createReportUserDialog. That method wraps a new adapter in an AlertDialog.Builder. The adapter's
 * rows follow the enum ordinals, so the index the dialog passes to onClick resolves through
 * getOptionValue to the same text the user tapped. onClick checks that index and its stored fields
 * before calling ContactsController.modifyContact, then shows a toast and dismisses.
 */
package com.norvibex.lanvodex.Utils

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckedTextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.compose.runtime.internal.StabilityInferred
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.System.ErrorReporter
import com.norvibex.lanvodex.contacts.ContactsController
import com.norvibex.lanvodex.contacts.Profile
import com.norvibex.lanvodex.contacts.ProfilesController
import java.lang.ref.WeakReference

@StabilityInferred(parameters = 0)
class ReportUserOptionsDialogAdapter(context: Context) : BaseAdapter() {

    companion object {
        /**
         * Ordinals 0 to 6 are the dialog row positions, and the options array in init and
         * getOptionValue both follow this order, so reordering or inserting an entry changes which
         * reason a tap reports.
         */
        enum class REPORTUSEROPTIONS {
            SPAM,
            NUDITY,
            HARASSMENT,
            OTHER,
            BLOCK_ABUSIVE_USER,
            BLOCK_OBJECTIONABLE_CONTENT,
            REPORT_OBJECTIONABLE_CONTENT
        }

        /**
         * Amounts to 0 <= which <= 6, checked against each ordinal in turn; for example which = 7
         * or which = -1 gives false.
         */
        fun isValidOption(which: Int): Boolean {
            return ((which == REPORTUSEROPTIONS.SPAM.ordinal) ||
                    (which == REPORTUSEROPTIONS.NUDITY.ordinal) ||
                    (which == REPORTUSEROPTIONS.HARASSMENT.ordinal) ||
                    (which == REPORTUSEROPTIONS.OTHER.ordinal) ||
                    (which == REPORTUSEROPTIONS.BLOCK_ABUSIVE_USER.ordinal) ||
                    (which == REPORTUSEROPTIONS.BLOCK_OBJECTIONABLE_CONTENT.ordinal) ||
                    (which == REPORTUSEROPTIONS.REPORT_OBJECTIONABLE_CONTENT.ordinal))
        }

        /**
         * Maps a row index to the same string resource the adapter shows at that row, so which = 2
         * yields R.string.harassment; onClick only calls it after isValidOption has passed.
         */
        fun getOptionValue(which: Int, context: Context): String {
            if (which == REPORTUSEROPTIONS.SPAM.ordinal) {
                return context.resources.getString(R.string.spam)
            } else if (which == REPORTUSEROPTIONS.NUDITY.ordinal) {
                return context.resources.getString(R.string.nudity)
            } else if (which == REPORTUSEROPTIONS.HARASSMENT.ordinal) {
                return context.resources.getString(R.string.harassment)
            } else if (which == REPORTUSEROPTIONS.OTHER.ordinal) {
                return context.resources.getString(R.string.other)
            } else if (which == REPORTUSEROPTIONS.BLOCK_ABUSIVE_USER.ordinal) {
                return context.resources.getString(R.string.block_abusive_user)
            } else if (which == REPORTUSEROPTIONS.BLOCK_OBJECTIONABLE_CONTENT.ordinal) {
                return context.resources.getString(R.string.block_objectionable_user)
            } else if (which == REPORTUSEROPTIONS.REPORT_OBJECTIONABLE_CONTENT.ordinal) {
                return context.resources.getString(R.string.report_objectionable_user)
            }
            return ""
        }

        /**
         * Each call builds a fresh adapter, and a checked item of -1 leaves every row unselected,
         * so the listener fires on the first tap; the isFinishing check keeps the dialog off an
         * activity that is closing.
         */
        fun createReportUserDialog(activity: Activity, blockContactClickListener: DialogInterface.OnClickListener) {
            val adapter = ReportUserOptionsDialogAdapter(activity)
            val builder = AlertDialog.Builder(activity)

            builder.setTitle(R.string.report_user)
            builder.setSingleChoiceItems(adapter, -1, blockContactClickListener)
            if (!activity.isFinishing) {
                builder.show()
            }
        }

        /**
         * Fields start null and setParams only overwrites them with non-null arguments, so passing
         * null for one keeps whatever value was set before.
         */
        private class ReportUserClickListener : DialogInterface.OnClickListener {

            private var mMessageId: String? = null
            private var mProfile: Profile? = null
            private var mActivity: Activity? = null;

            fun setParams(activity: Activity?, messageId: String?, profile: Profile?) {
                if (messageId != null) {
                    mMessageId = messageId
                }

                if (profile != null) {
                    mProfile = profile
                }

                if (activity != null) {
                    mActivity = activity;
                }
            }

            /**
             * Every early exit dismisses the dialog without reporting; only a valid index together
             * with a profile, an activity and a non-empty message id reaches modifyContact, which
             * is what the later !! uses depend on.
             */
            override fun onClick(dialog: DialogInterface, which: Int) {
                if (!isValidOption(which)) {
                    dialog.dismiss()
                    return
                }

                if (null == mProfile || null == mActivity) {
                    dialog.dismiss()
                    return
                }

                if (null == mMessageId || mMessageId!!.isEmpty()) {
                    dialog.dismiss()
                    return
                }

                val contactsController = ContactsController.getInstance()
                // The reason goes out as the localized string from getOptionValue, so the text
                // sent depends on the activity's resources and locale.
                contactsController.modifyContact(mProfile?.userId,
                        2,
                        getOptionValue(which, mActivity!!), mMessageId!!)

                Toast.makeText(mActivity!!, R.string.user_reported_successfully, Toast.LENGTH_SHORT).show()

                dialog.dismiss()
            }
        }

        /**
         * Holds the activity through a WeakReference, so a profile lookup that is still pending
         * does not keep a closed activity from being collected.
         */
        class DelayedProfileCreationObserver(context: Activity, selectedMessageId: String) : ProfilesController.ProfileReadyRunnable {

            private var mSelectedMessageId: String = ""
            private val contextWeakReference: WeakReference<Activity>

            init {
                contextWeakReference = WeakReference(context)
                mSelectedMessageId = selectedMessageId
            }

            /**
             * Shows the dialog only when the activity is still referenced, is not finishing, and
             * the message id is non-empty; every other case falls through to ErrorReporter.report
             * and no dialog appears.
             */
            override fun run(profile: Profile) {
                if (null != contextWeakReference.get()) {
                    val activity = contextWeakReference.get()
                    if (activity != null && !activity.isFinishing) {
                        if (mSelectedMessageId.isNotEmpty()) {

                            val clickListener = ReportUserOptionsDialogAdapter.Companion.ReportUserClickListener()
                            clickListener.setParams(contextWeakReference.get(), mSelectedMessageId, profile)
                            createReportUserDialog(contextWeakReference.get()!!, clickListener)
                            return
                        }
                    }
                }
                ErrorReporter.report(Exception("Unable to process request"))
            }
        }
    }

    @StabilityInferred(parameters = 0)
    class ViewHolder(itemView: View) {
        /**
         * Looked up once per inflated row and kept in the view's tag, so recycled rows skip
         * findViewById.
         */
        var choiceTextView: CheckedTextView = itemView.findViewById<CheckedTextView>(R.id.lanvodex_dialog_choice)!!
    }

    /**
     * One slot per enum entry, filled in init at indexes matching the ordinals.
     */
    private var options = Array(7) { """""" }
    private var layoutInflater: LayoutInflater

    init {
        options[0] = context.resources.getString(R.string.spam)
        options[1] = context.resources.getString(R.string.nudity)
        options[2] = context.resources.getString(R.string.harassment)
        options[3] = context.resources.getString(R.string.other)
        options[4] = context.resources.getString(R.string.block_abusive_user)
        options[5] = context.resources.getString(R.string.block_objectionable_user)
        options[6] = context.resources.getString(R.string.report_objectionable_user)

        this.layoutInflater = LayoutInflater.from(context)
    }

    override fun getCount(): Int {
        return this.options.size
    }

    override fun getItem(position: Int): Any {
        return this.options[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder?

        if (convertView == null) {
            // Inflates with attachToRoot false because the list attaches the row itself.
            view = layoutInflater.inflate(R.layout.lanvodex_dialog_singlechoice, parent, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            // Reads the holder back from the tag, which relies on every recycled row having been
            // inflated by this method.
            holder = convertView.tag as ViewHolder
        }

        bindView(holder, position)
        return view;
    }

    private fun bindView(holder: ViewHolder?, position: Int) {
        holder?.choiceTextView?.text = options[position]
        // Always cleared, so a recycled row cannot carry over the checked state of another
        // position.
        holder?.choiceTextView?.isChecked = false
    }
}
