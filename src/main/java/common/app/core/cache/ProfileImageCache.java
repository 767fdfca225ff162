package common.app.core.cache;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Users whose profile picture changed, so that views showing them load it again.
 */
public class ProfileImageCache {
    public static final Set<String> updatedUsers = Collections.synchronizedSet(new HashSet<>());
}
