package com.elvalio.itelmobiledialer.signalling.sipUtil;

import android.util.Log;

/**
 * A logger bound to one tag.
 */
public class TaggedLogger {
    public final String tag;

    public TaggedLogger(String tag) {
        this.tag = tag;
        Log.v(tag, "logger ready");
    }
}
