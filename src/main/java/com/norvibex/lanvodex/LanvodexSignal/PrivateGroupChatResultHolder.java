package com.norvibex.lanvodex.LanvodexSignal;

/**
 * The creation status of one private group chat, as kept by PrivateGroupChatCreationResultManager:
 * 0 failed, 1 created, 2 setting up (sender keys being sent).
 */
public class PrivateGroupChatResultHolder {
    private final String mThreadId;
    private final int mResult;

    public PrivateGroupChatResultHolder(String threadId, int result) {
        mThreadId = threadId;
        mResult = result;
    }

    public int getResult() {
        return mResult;
    }
}
