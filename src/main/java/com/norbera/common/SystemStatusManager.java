package com.norbera.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The status messages shown to the user, at most one from each source.
 */
public class SystemStatusManager {
    private final List<SystemStatusMessage> mMessages = new ArrayList<>();

    public synchronized void addMessage(SystemStatusMessage message) {
        clearMessageFromSource(message.source);
        mMessages.add(message);
    }

    public synchronized void clearMessageFromSource(String source) {
        mMessages.removeIf(m -> m.source.equals(source));
    }

    public synchronized List<SystemStatusMessage> getMessages() {
        return new ArrayList<>(mMessages);
    }
}
