package common.app.core.data.repository;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The call ids of the file messages whose upload finished and whose message was sent.
 */
public class FileUploadTracker {
    public static final FileUploadTracker instance = new FileUploadTracker();
    public final Set<String> uploaded = Collections.synchronizedSet(new LinkedHashSet<>());

    public void register(String callId) {
        uploaded.add(callId);
    }
}
