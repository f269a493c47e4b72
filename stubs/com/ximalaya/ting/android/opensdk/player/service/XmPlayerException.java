package com.ximalaya.ting.android.opensdk.player.service;

/**
 * Stands in for the open SDK's XmPlayerException (not in this tree): a MediaPlayer error (what and
 * extra) or a data source that can't be opened.
 */
public class XmPlayerException extends Exception {

    public XmPlayerException(int what, int extra, String message) {
        super(message + " (what " + what + ", extra " + extra + ")");
    }
}
