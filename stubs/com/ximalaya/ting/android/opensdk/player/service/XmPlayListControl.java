package com.ximalaya.ting.android.opensdk.player.service;

/**
 * Stands in for the open SDK's XmPlayListControl (not in this tree): only its PlayMode.
 */
public class XmPlayListControl {

    /** How XmPlayerManager moves on: after a sound ends and on playNext/playPre. */
    public enum PlayMode {
        /** Through the list once, stopping after the last. */
        PLAY_MODEL_LIST,
        /** The current sound once, then stop. */
        PLAY_MODEL_SINGLE,
        /** The current sound again and again. */
        PLAY_MODEL_SINGLE_LOOP,
        /** Any other sound of the list. */
        PLAY_MODEL_RANDOM,
        /** Through the list, back to the first after the last. */
        PLAY_MODEL_LIST_LOOP;

        /** 0 list, 1 single loop, 2 random, 3 list loop (PlayerHelper's numbering); others list. */
        public static PlayMode getIndex(int index) {
            switch (index) {
                case 1:
                    return PLAY_MODEL_SINGLE_LOOP;
                case 2:
                    return PLAY_MODEL_RANDOM;
                case 3:
                    return PLAY_MODEL_LIST_LOOP;
                default:
                    return PLAY_MODEL_LIST;
            }
        }
    }
}
