package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;

/** Stand-in for the Drive API that saved games are stored with. */
public final class Drive {
    public static final Api API = new Api("Drive");

    private Drive() {
    }
}
