/*
 * Shared compile-time values for the app: SharedPreferences keys paired with *_DEFAULT fallbacks,
 * intent extra keys, media transport codes and fixed settings. Callers read a key and its default
 * together, as HistoryEventAdapter does with PREF_HTTP_TIMEOUT, and TimeListAdapter writes a
 * MEDIA_TRANSPORT code under EXTRA_MEDIA_TRANSPORT. Fields of an interface are implicitly public
 * static final, and primitive and String constants are inlined into the classes that use them, so
 * a changed value takes effect only after those classes are recompiled.
 */
package com.VelreRel.android;

public interface Constants {
//  Device P2P mesh
    String DEFAULT_PREF_P2P_SERVER_URL                     = "203.0.113.10";
    int    DEFAULT_PREF_P2P_SERVER_URL_PORT                = 9000;
    // Media transport configurations
    String PREF_MEDIA_FAULT_TOLERANT                       = "pref_media_fault_tolerant";
    boolean PREF_MEDIA_FAULT_TOLERANT_DEFAULT              = false;
    String PREF_MEDIA_REQUEST_TIMEOUT                      = "pref_media_request_timeout";
    int PREF_MEDIA_REQUEST_TIMEOUT_DEFAULT                 = 30; //seconds
    /**
     * This key and PREF_RTP_START_PORT have no default defined here, so each reader must supply
     * its own fallback.
     */
    String PREF_RTP_USE_PORT                               = "pref_rtp_use_port";
    String PREF_RTP_MIN_PORT                               = "pref_rtp_min_port";
    int PREF_RTP_MIN_PORT_DEFAULT                          = 60000;
    String PREF_RTP_NUM_PORT                               = "pref_rtp_num_port";
    int PREF_RTP_NUM_PORT_DEFAULT                          = 5000;
    String PREF_RTP_START_PORT                             = "pref_rtp_start_port";
    
    String PREF_SNAPSHOT_QUALITY                           = "pref_snapshot_quality";
    int PREF_SNAPSHOT_QUALITY_DEFAULT                      = 90;

    String PREF_RELAY_PROBE_PERIOD                         = "pref_relay_probe_period";
    int PREF_RELAY_PROBE_PERIOD_DEFAULT                    = 600;//600 seconds
    /**
     * Has no matching preference key, unlike the other *_DEFAULT values around it.
     */
    int PREF_RELAY_TTL_DEFAULT                             = 60;//60 seconds

    /**
     * HistoryEventAdapter multiplies this value by 1000 and uses it as the socket timeout in
     * milliseconds, so the default 15 becomes 15000.
     */
    String PREF_HTTP_TIMEOUT                               = "pref_http_timeout";
    int PREF_HTTP_TIMEOUT_DEFAULT                          = 15;
    
    String PREF_VIDEO_TIMEOUT                              = "pref_video_timeout";
    int PREF_VIDEO_TIMEOUT_DEFAULT                         = 15;
    
    String PREF_AUDIO_TIMEOUT                              = "pref_audio_timeout";
    int PREF_AUDIO_TIMEOUT_DEFAULT                         = 10;

    String PREF_VIDEO_PACKET_BUFFER_MIN                    = "pref_video_packet_buffer_min";
    int    PREF_VIDEO_PACKET_BUFFER_MIN_DEFAULT            = 4;
    String PREF_VIDEO_PACKET_BUFFER_DURATION               = "pref_video_packet_buffer_duration";
    int    PREF_VIDEO_PACKET_BUFFER_DURATION_DEFAULT       = 200;

    String PREF_AUDIO_PACKET_BUFFER_MIN                    = "pref_audio_packet_buffer_min";
    int    PREF_AUDIO_PACKET_BUFFER_MIN_DEFAULT            = 4;
    String PREF_AUDIO_PACKET_BUFFER_DURATION               = "pref_audio_packet_buffer_duration";
    int    PREF_AUDIO_PACKET_BUFFER_DURATION_DEFAULT       = 200;

    String PREF_AUDIO_BUFFER                               = "pref_audio_buffer";
    /**
     * 64*1024 evaluates to 65536.
     */
    int    PREF_AUDIO_BUFFER_DEFAULT                       = 64*1024;
    
    int    MAX_ALARMS                                      = 20;

    String PREF_APP_SID                                    = "pref_app_sid";
    String PREF_APP_VERSION                                = "pref_app_version";
    String PREF_APP_LOCATION                               = "pref_app_location";
    String PREF_APP_RELAY_TOKEN                            = "pref_app_relay_token";
    String PREF_APP_RELAY_SERVER                           = "pref_app_relay_server";
    String PREF_APP_RELAY_URL                              = "pref_app_relay_url";
    String PREF_APP_MESSAGING_TOKEN                        = "pref_app_messaging_token";
    String PREF_APP_MESSAGING_SERVER                       = "pref_app_messaging_server";
    String PREF_APP_MESSAGING_URL                          = "pref_app_messaging_url";
    String PREF_APP_ACCOUNT                                = "pref_app_account";
    String PREF_APP_OAUTH_ACCOUNT                          = "pref_app_oauth";
    String PREF_APP_PASSWORD                               = "pref_app_password";
    /**
     * HistoryEventAdapter reads this with an empty-string fallback and sends it with each motion
     * event request.
     */
    String PREF_APP_TOKEN                                  = "pref_app_token";
    String PREF_APP_SIGNATURE                              = "pref_app_signature";
    String PREF_APP_REGISTER_ID                            = "pref_app_register_id";
    String PREF_APP_POST_ID                                = "pref_app_post_id";
    String PREF_APP_DEVICE_UID                             = "pref_app_device_uid";
    String PREF_APP_INSTANCE_ID                            = "pref_app_instance_id";
    String PREF_APP_OFFLINE_TS                             = "pref_app_offline_ts";
    // Preferences
    String PREF_P2P_SERVER_URL                             = "pref_p2p_server_url";
    String PREF_P2P_SERVER_URL_PORT                        = "pref_p2p_server_url_port";
    String PREF_SERVER_URLS                                = "pref_server_urls";
    String  PREF_UID                                        = "pref_uid";
    String  PREF_WECHAT_CODE                                = "pref_wechat_code";
    // Intent extras
    String EXTRA_MEDIA_PROFILE                              = "VelreRel.intent.EXTRA_MEDIA_PROFILE";
    /**
     * These codes are the values written under EXTRA_MEDIA_TRANSPORT; TimeListAdapter writes 1, 2
     * and 3 by name, and also a literal 4 that has no name here.
     */
    int MEDIA_TRANSPORT_ADAPTIVE                            = 0;
    int MEDIA_TRANSPORT_STREAMING                           = 1;
    int MEDIA_TRANSPORT_RELAY                               = 2;
    int MEDIA_TRANSPORT_HTTP_PUSH                           = 3;
    
    /**
     * The VelreRel.intent. prefix keeps these keys apart from the bare keys FileLength, FileType
     * and FileName that TimeListAdapter puts into the same intent.
     */
    String EXTRA_MEDIA_TRANSPORT                            = "VelreRel.intent.EXTRA_MEDIA_TRANSPORT";

    String EXTRA_MEDIA_PATH_DEBUG                           = "VelreRel.intent.EXTRA_MEDIA_PATH_DEBUG";
    /**
     * TimeListAdapter stores a whole serialized Device under this key.
     */
    String EXTRA_DEVICE                                     = "VelreRel.intent.EXTRA_DEVICE";
    String EXTRA_DEVICE_ACCESS                              = "VelreRel.intent.EXTRA_DEVICE_ACCESS";
    String CURRENT_SERVICE_POSITION                         = "CURRENT_SERVICE_POSITION";

//  Settings parameters
    String DEFAULT_MEDIA_PROFILE                            = "cloud";
    String APP_NAME                                         = "Cloud2Me";
    String DEVICE_URL                                       = "http://10.42.0.1:8888";
    /**
     * Units differ between neighbours: this value is in minutes, the two periods below are in
     * seconds, and the threshold is a percentage.
     */
    int DEFAULT_MEDIA_SESSION_TIMEOUT                       = 5; //minutes
    int DEFAULT_MEDIA_STATS_PERIOD                          = 3; //seconds
    int DEFAULT_STREAM_UPGRADE_STATS_PERIOD                 = 2; //seconds
    int DEFAULT_STREAM_UPGRADE_THRESHOLD                    = 50; //%

    /**
     * An intent action string rather than an extra key.
     */
    String ACTION_BROWSE_DEVICES                            = "VelreRel.intent.BROWSE_DEVICES";
    
}
