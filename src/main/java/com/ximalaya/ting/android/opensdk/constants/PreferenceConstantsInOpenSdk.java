/*
 * String constants naming SharedPreferences files and the keys stored inside them, shared by the
 * SDK player, the free-flow framework and the main app. The interface has no methods or state;
 * callers pass these strings to Android's preference APIs. A stored value is found only by its
 * exact name, so changing a constant's text leaves data written under the old text out of reach.
 */
package com.ximalaya.ting.android.opensdk.constants;

/**
 * Fields of an interface are implicitly public static final, and String literals here are
 * compile-time constants, so code that reads them gets the text copied in when compiled and must
 * be rebuilt after a value changes.
 */
public interface PreferenceConstantsInOpenSdk {
	// SharedPreference file name

	//喜马拉雅Pref
	/**播放记录*/
	String OPENSDK_FILENAME_PLAY_HISTORY_RECORD = "play_history_record";
	/**时间轴*/
	String TIMELINE = "timeline";
	/**
	 * Same convention as the file names around it: the literal itself is what persists, so it must
	 * stay stable across releases for saved player settings to be read back.
	 */
	String OPENSDK_FILENAME_XMPLAYER_CONFIG = "xmplayer_config";

	/**总的播放时长*/
	String OPENSDK_FILENAME_TOTAL_PLAY_SEC = "total_play_sec";
	/**用户当天使用的数据，如首页声音流的个数*/
	String OPENSDK_FILENAME_USER_ONEDATE_DATA = "user_one_date_data";
	/**活动资源数据*/
	String OPENSDK_FILENAME_TING_DATA = "ting_data";

	/**
	 * Differs from the play_history_record value above, so the two never name the same storage
	 * even though both hold play history.
	 */
	String OPENSDK_FILENAME_PLAY_TRACK_HISTORY_RECORD = "play_track_history_record";
	/**
	 * The file name and the key below share the text "downloadedSize"; file names and keys live in
	 * separate namespaces, so the match causes no clash, and each constant can change on its own.
	 */
	String OPENSDK_FILENAME_DOWNLOAD_SIZE = "downloadedSize";
	/**
	 * Key read from inside the file named by the constant above; changing only one of the two
	 * still resolves, but finds none of the older data.
	 */
	String OPENSDK_KEY_DOWNLOAD_SIZE = "downloadedSize";

	/**十秒内崩溃次数*/
	String OPENSDK_CRASH_TIMES_IN_TEN_SECOND = "crash_times_in_ten";

	/**
	 * This key and the next have different texts, so both can sit in the same preferences file
	 * without one overwriting the other.
	 */
	String OPENSDK_KEY_HISTORY_PLAY_LIST = "history_play_list";
	String OPENSDK_KEY_HISTORY_PLAY_INDEX = "history_play_index";



	//Sina access token
	String SINA_ACCESS_TOKEN = "sina_access_token";

	/**结束播放总时间 */
	String OPENSDK_KEY_PLAN_PLAY_STOP_TIME = "plan_play_stop_time";
	/**结束播放时间选择项对应的index*/
	String OPENSDK_KEY_PLAN_PLAY_STOP_SELECTED_INDEX = "delay_minutes_index";
	/**定停是否开启*/
	String OPENSDK_KEY_PLAN_PLAY_STOP_SWITCH = "isOnForPlan";
	/**听竖听时间多久应该弹出评分?*/
	String OPENSDK_KEY_LISTENED_TIME_BEFORE_APPRAISED = "listenedTimeBeforeAppraised";
	/**此次听竖听时间是否到达阈值*/
	String OPENSDK_KEY_IS_TIME_TO_APPRAISED = "is_time_to_appraised";
	/**是否已经弹出过竖听评分*/
	String OPENSDK_KEY_HAS_POP_APPRAISED = "has_pop_appraised";
	/** 是否是高码率*/
	String OPENSDK_KEY_USE_RADIO_HIGH_BITRATE = "KEY_USE_RADIO_HIGH_BITRATE";
	/** 是否是高码率*/
	String OPENSDK_KEY_USE_TRACK_HIGH_BITRATE = "KEY_USE_TRACK_HIGH_BITRATE";
	/** SDK是否支持断点续播*/
	String OPENSDK_KEY_BREAKPOINT_RESUME = "KEY_BREAKPOINT_RESUME";
	/** 是否选择直接使用系统播放器*/
	String OPENSDK_KEY_USE_SYSTEM_PLAYER = "KEY_USE_SYSTEM_PLAYER";
	/** SDK是否注册接收音频焦点的改变*/
	String OPENSDK_KEY_SDK_HANDLE_AUDIO_FOCUS = "KEY_SDK_HANDLE_AUDIO_FOCUS";
	/** SDK在插拔耳机的时候是否处理音频焦点的改变*/
	String OPENSDK_KEY_SDK_HANDLE_HEADSET_PLUG_AUDIO_FOCUS = "KEY_SDK_HANDLE_HEADSET_PLUG_AUDIO_FOCUS";
	/** SDK在有电话打入的时候是否处理音频焦点的改变*/
	String OPENSDK_KEY_SDK_HANDLE_PHONECOME_AUDIO_FOCUS = "KEY_SDK_HANDLE_PHONECOME_AUDIO_FOCUS";
	/** SDK是否支持在接收音频焦点，变成Duck音量后仍然继续播放*/
	String OPENSDK_KEY_SDK_RECEVICE_AUDIO_FOCUS_TYPE_DUCK_VOLUME = "KEY_SDK_RECEVICE_AUDIO_FOCUS_TYPE_DUCK_VOLUME";

	/**状态条高度把握*/
	String OPENSDK_KEY_STATUS_BAR_HEIGHT = "status_bar_height";

	/**是否使用智能锁屏插件*/
	String OPENSDK_KEY_SDK_USE_SYSTEM_LOCK_SCREEN = "OPENSDK_KEY_SDK_USE_SYSTEM_LOCK_SCREEN";
	/**是否使用安全防护*/
	String OPENSDK_KEY_SDK_USE_PREVENT_HIJACK = "OPENSDK_KEY_SDK_USE_PREVENT_HIJACK";

	//XFramework
	//移动设备是用户手机所在的码，0：中国移动，1：中国联通
	String XFramework_KEY_CHOOSE_MOBILE_TYPE = "choose_mobile_type";

	//用户手机号码
	String XFramework_KEY_PHONE_NUMBER = "phone_number";
	//用户手机的IMSI
	String XFramework_KEY_PHONE_IMSI = "phone_imsi";
	//代理服务器信息
	String XFramework_KEY_PROXY_SERVER = "proxy_server";
	// KEY orderStatus
	String XFramework_KEY_ORDER_STATUS = "order_status";
	// KEY updateOrderStatus
	String XFramework_KEY_UPDATE_ORDER_STATUS = "update_order_status";
	// key token
	String XFramework_KEY_FREE_FLOW_TOKEN = "token";
	// KEY partyId
	String XFramework_KEY_FREE_FLOW_PARTY_ID = "partyId";

	//广告的数据缓存下来了，但是图片没有缓存下来，这样要判断广告数据是否是最新的，是就隐藏广告的文字。广告图也可以使用它自带的缓存缓。。
	String TINGMAIN_KEY_USE_CHECK_AD_CONTENT = "check_ad_content";
	// 哪些声音正准备上传（假上传）
	String TINGMAIN_KEY_WILL_POST_DYNAMIC_LIST = "will_post_dynamic_list";

	/**应用第一次启动*/
	String TINGMAIN_KEY_APP_START_COUNT = "app_start_count";

	//应用包首页的广告
	String AD_HOME_BOTTOM = "home_bottom_ad";

	/**
	 * Keys are case-sensitive exact strings; this lower-case value must be matched character for
	 * character by any reader.
	 */
	String AD_TINGMAIN_KEY_HOME_POP = "home_pop";

	/**
	 * The value mixes camel case with an underscore ("loadingAd_list"), so it must be reproduced
	 * exactly rather than normalised to one style.
	 */
	String AD_TINGMAIN_KEY_LOADING_LIST = "loadingAd_list";

	// 精品页推荐
	String AD_TINGMAIN_KEY_JINGPIN_POP = "jingpin_pop";

	// 推荐流数据
	String TINGMAIN_FILENAME_RECOMMEND_FLOW_DATA = "recommend_flow_data";

	/*
     * 通过验证的用户信息，包括第三方[暂时不保存]和本地，
     * 目的：以防Activity.getData()失效时的补救，防止数据丢失
     * 需要说明的是 ：
     * 1 第三方（已知＝腾讯）失效时取一次第三方的数据，然后缓存，后继用户登录，先取缓存的数据，取不到的话，
     * 再去取第三方的数据
     * 2 目前我们的服务不会失效，就是说登陆完毕后，我们取的数据不会出现空的情况
     */
	String TINGMAIN_KEY_SHARED_PRE_LOGIN_RESULT = "loginforesult";
	//通过验证的用户信息 username
	String TINGMAIN_KEY_SHARED_PRE_ACCOUNT = "account";
	//通过验证的用户信息 pw
	String TINGMAIN_KEY_SHARED_PRE_PASSWORD = "password";
	//通过验证的用户信息 登陆类型
	String TIMGMAIN_KEY_SHARED_PRE_LOGIN_WAY = "preloginway";
	//手机的 是否 开启 手机推送
	String TINGMAIN_KEY_IS_SET_PUSH_TIME = "isPush";
	//手机的 是否 开启 手机推送_时间
	String TINGMAIN_KEY_IS_PUSH_ALL = "is_push_all";
	/**最新评论*/
	String TINGMAIN_KEY_PUSH_COMMENT = "pushComment";
	/**最新独家语音*/
	String TINGMAIN_KEY_PUSH_EXCLUSIVE = "exclusivePush";
	/**最新推荐*/
	String TINGMAIN_KEY_PUSH_QURA = "pushQura";
	/**最新直播*/
	String TINGMAIN_KEY_PUSH_LIVE = "pushLive";
	/**订阅专辑最新更新*/
	String TINGMAIN_KEY_PUSH_SUBSCRIBE = "pushSubscribe";
	/**编辑推送*/
	String TINGMAIN_KEY_PUSH_EDITOR = "editorPush";
}
