/*
 * Holds shared SDK constants: action strings, key strings, environment and debug flags, a class
 * name, and integer codes tagging where audio playback started.
 */
package com.ximalaya.ting.android.opensdk.constants;

public class ConstantsOpenSdk {

	/**
	 * Unlike the other action strings, this one is not final, so any code can replace it at run
	 * time.
	 */
	public static String OPEN_APP_ACTION = "iting://open";
	public static final String UI_INIT_ACTION = "com.ximalaya.ting.android.ACTION_INIT_UI";
	public static final String STATE_COMPLETE_ACTION = "com.ximalaya.ting.android.ACTION_COMPLETE";
	public static final String PAUSE_PLAYER_ACTION = "com.ximalaya.ting.android.ACTION_PLAY_PAUSE";
	public static final String START_PLAYER_ACTION = "com.ximalaya.ting.android.ACTION_PLAY_START";
	/**
	 * The key values differ from the constant names, so search stored data by value.
	 */
	public static final String PLAN_PLAY_STOP_SWITCH = "isOnForPlan";
	public static final String PLAN_PLAY_STOP_SELECTED_INDEX = "delay_minutes_index";
	public static final String PLAN_PLAY_STOP_TIME = "plan_play_stop_time";

	/**
	 * Mutable statics shared process-wide, so a change made anywhere is seen by every reader.
	 */
	public static boolean isTestEnvironment = false;

	public static boolean isLogToFile = false;
	public static boolean isDebug = true;
	public static boolean isSmallApk = false;

	/**
	 * Static final booleans are compile-time constants copied into callers, so changing one needs
	 * those callers rebuilt.
	 */
	public static final boolean isNormal = true;
	public static final boolean isDnsCache = true;

	/**
	 * A string rather than a class reference, so this class needs no compile-time link to it.
	 */
	public static final String MAIN_COMMONREQUESTM = "com.ximalaya.ting.android.host.manager.request.CommonRequestM";

	public static final boolean isBundleFrameWork = false;

	/**
	 *  音频播放的来源
	 */
	public static final int PLAY_FROM_FEED_RECOMMEND = 1;
	/**
	 * Codes are not contiguous; 4, 5, 7, 20, 25 and 27 to 30 are unassigned, and each listed value
	 * is distinct.
	 */
	public static final int PLAY_FROM_BARRAGE = 2;
	public static final int PLAY_FROM_PAY2LISTEN = 3;
	public static final int PLAY_FROM_FEED = 6;
	public static final int PLAY_FROM_NOVELTY = 8;
	public static final int PLAY_FROM_SEARCH = 9;
	public static final int PLAY_FROM_FIND_CLASSIFICATION = 10;
	public static final int PLAY_FROM_FIND_FOCUS_MAP = 11;
	public static final int PLAY_FROM_FIND_ANCHOR = 12;
	public static final int PLAY_FROM_RANK = 13;
	public static final int PLAY_FROM_LISTEN_LIST = 14;
	public static final int PLAY_FROM_FIND_RECOMMEND = 15;
	public static final int PLAY_FROM_DOWNLOAD_ALBUM = 16;
	public static final int PLAY_FROM_DOWNLOAD_SOUND = 17;
	public static final int PLAY_FROM_PLAY_HISTORY = 18;
	public static final int PLAY_FROM_ACTIVITY = 19;
	public static final int PLAY_FROM_NONE = 0;
	public static final int PLAY_FROM_PUSH = 21;
	public static final int PLAY_FROM_ALBUM_RECOMMEND = 22;
	public static final int PLAY_FROM_TAB_SOUND = 23;
	public static final int PLAY_FROM_TAB_ALBUM = 24;
	public static final int PLAY_FROM_FIND_GUESS_YOU_LIKE = 26;
	public static final int PLAY_FROM_ONE_KEY_PLAY = 31;
	public static final int PLAY_FROM_LISTEN_HEAD_LINE = 32;
	public static final int PLAY_FROM_OTHER = 99;
}
