package com.norvibex.lanvodex.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.norvibex.lanvodex.Utils.RVLog;

import java.util.ArrayList;

/**
 * Collects contacts provider operations and applies them in one batch. execute() empties the
 * batch, so size() counts the operations queued since the last execute.
 */
public class BatchOperation
{
    private static final RVLog logger = new RVLog("BatchOperation");

    private final ContentResolver mResolver;
    private final ArrayList<ContentProviderOperation> mOperations;

    public BatchOperation(Context context, ContentResolver resolver)
    {
        mResolver = resolver;
        mOperations = new ArrayList<ContentProviderOperation>();
    }

    public int size()
    {
        return mOperations.size();
    }

    public void add(ContentProviderOperation cpo)
    {
        mOperations.add(cpo);
    }

    public void execute()
    {
        if (mOperations.isEmpty()) {
            return;
        }
        try {
            mResolver.applyBatch(ContactsContract.AUTHORITY, mOperations);
        } catch (OperationApplicationException | RemoteException e) {
            logger.error("Failed to apply the contacts batch: " + e);
        }
        mOperations.clear();
    }
}
