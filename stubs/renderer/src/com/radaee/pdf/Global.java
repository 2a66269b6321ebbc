/*
 * Stand-in for com.radaee.pdf.Global, the set-up class of the PDF rendering SDK (a licensed renderer, not
 * rebuilt here). Init takes no licence: it only marks the stand-in renderer (Page) ready.
 */
package com.radaee.pdf;

import android.app.Activity;

public class Global {

    /** Written by the app before Init; the stand-in reads none of them. */
    public static String mCompany;
    public static String mEmail;
    public static String mKey;

    private static boolean ready;

    public static void Init(Activity activity) {
        ready = true;
    }

    /** True once Init has run. */
    public static boolean isReady() {
        return ready;
    }
}
