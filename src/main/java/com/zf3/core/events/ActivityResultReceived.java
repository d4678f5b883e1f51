/*
 * Carries the three onActivityResult arguments unchanged in public final fields, so subscribers
 * filter on requestCode themselves.
 */
package com.zf3.core.events;

import android.content.Intent;

/**
 * An activity result, delivered over the default EventBus.
 */
public class ActivityResultReceived {
    public final int requestCode;
    public final int resultCode;
    public final Intent data;

    public ActivityResultReceived(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }
}
