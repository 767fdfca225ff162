package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Picks people for a chat; updatedImageUsers are those whose picture it must load again.
 */
public class IMSPeopleSelectionActivity extends Activity {
    public static final Set<String> updatedImageUsers = Collections.synchronizedSet(new HashSet<>());
}
