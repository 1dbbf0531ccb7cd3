/*
 * Maps the job tags used by the android-job library to new job instances, one per call. Only the
 * persistent-request and contacts-handler tags are known. Any other tag returns null, which the
 * library treats as a job this creator cannot build.
 */
package com.norvibex.lanvodex.System;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;
import com.norvibex.lanvodex.MessageControl.PersistentRequestJob;
import com.norvibex.lanvodex.contacts.ContactsHandlerJob;

class OverallJobCreator implements JobCreator {

    @Nullable
    @Override
    public Job create(@NonNull String tag) {
        switch (tag) {
            case "persistent_request_job_tag":
                return new PersistentRequestJob();
            case "contacts_handler_request_job_tag":
                return new ContactsHandlerJob();
        }
        return null;
    }
}
