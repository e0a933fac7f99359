/*
 * Holds the SDK's endpoint URLs and the key strings under which settings are saved. The update and
 * init URLs are fixed; the init URL ends in an open package_name= parameter, so a value has to be
 * appended before it is used. The mini-game URL takes SmInAppSDK.username as it stands when the
 * field is initialized and asks for 20 games from offset 0.
 */
package com.sm.sdk.inapp.common;

import com.sm.sdk.inapp.SmInAppSDK;

/**
 * Declared final so it cannot be subclassed; every member is a static string read without an
 * instance.
 */
public final class SMConstant {
    /**
     * Check update
     */
    public final static String CHECK_UPDATE             = "http://api.portal-one.example/app/inapp_sdk/app_check_update.php";
    /**
     * Check init
     */
    public final static String GET_SHOW_SDK             = "http://api.portal-one.example/app/inapp_sdk/app_init_sdk.php?package_name=";
    /**
     * Mini game
     */
    public final static String GET_MINI_GAME            = "http://api.portal-one.example/portal/app/game/get_hot_games.php?dealer=" + SmInAppSDK.username + "&limit=20&offset=0";
    /**
     * sender id to get reg_id
     */
    public final static String SENDER_ID                = "YOUR_SENDER_ID";
    /**
     * Shared preferences
     */
    public final static String FILE                     = "SAVEFILE";
    /**
     * Keys for the share settings: a flag, the text and the link. They name stored entries, so
     * renaming one leaves data saved under the old key unreachable.
     */
    public final static String SHARE                    = "SHARE";
    public final static String IS_SHARE                 = "IS_SHARE";
    public final static String TEXT_SHARE               = "TEXT_SHARE";
    public final static String LINK_SHARE               = "LINK_SHARE";
    /**
     * Keys for the fan page flag and its URL.
     */
    public final static String IS_FANPAGE               = "IS_FANPAGE";
    public final static String URL_FANPAGE              = "URL_FANPAGE";
    public final static String SHOW_MORE                = "SHOW_MORE";
    public final static String IS_MOREGAMES             = "IS_MOREGAMES";
    /**
     * Keys for the lucky feature's flag and URL; LINK and USERNAME are stand-alone keys.
     */
    public final static String IS_LUCKY                 = "IS_LUCKY";
    public final static String LINK                     = "LINK";
    public final static String URL_LUCKY                = "URL_LUCKY";
    public final static String USERNAME                 = "USERNAME";
    /**
     * Keys for one local push message: its title, body and the hour and minute it is due.
     */
    public static final String LOCAL_TITLE_PUSH         = "LOCAL_TITLE_PUSH";
    public static final String LOCAL_CONTENT_PUSH       = "LOCAL_CONTENT_PUSH";
    public static final String LOCAL_MINUTE_PUSH        = "LOCAL_MINUTE_PUSH";
    public static final String LOCAL_HOUR_PUSH          = "LOCAL_HOUR_PUSH";
    
}
