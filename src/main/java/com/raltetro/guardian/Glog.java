package com.raltetro.guardian;

import android.util.Log;

/** Journal de l'app : android.util.Log sous une seule étiquette. */
final class Glog {
    static final String TAG = "guardian";

    private Glog() {
    }

    static void i(String msg) { Log.i(TAG, msg); }

    static void w(String msg) { Log.w(TAG, msg); }
}
