/*
 * Methods a device screen provides: its Context, starting an activity for a result, opening
 * preview, refreshing and signalling data changes, showing and hiding dialogs by int ID, and
 * returning the CloudTalkService. The constants are the int codes passed to these methods.
 */
package com.VelreRel.device;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.VelreRel.android.service.CloudTalkService;

public interface DeviceUIController {

    /**
     * ACTION_ codes run 1 to 5 and stay apart from the DIALOG_ IDs, which start at 101.
     */
    int ACTION_VIEW_LIVE_MEDIA_HASHCODE = 1;

    int ACTION_SCAN_DEVICE_QRCODE_HASHCODE = 2;

    int ACTION_SCAN_LAN_DEVICE_HASHCODE = 3;

    int ACTION_DELETE_DEVICE_HASHCODE = 4;

    int ACTION_GET_WIFI_LIST_HASHCODE = 5;

    int DIALOG_REQUESTING = 101;

    int DIALOG_UPDATING = 103;

    int DIALOG_SUBSCRIBING = 104;

    int DIALOG_UNSUBSCRIBING = 105;

    int DIALOG_APPLYING_SETTING = 106;

    int DIALOG_RESOLVING_DEVICE = 107;

    int DIALOG_DELETING_EVENTS = 108;

    int DIALOG_DEVICE_ACTIONS = 109;

    int DIALOG_DEVICE_NAME = 110;

    int DIALOG_SCAN_ACTIONS = 111;

    int DIALOG_DELETE_CHECK = 112;

    int DIALOG_NETWORK_CONNECTING = 113;

    int DIALOG_MODE_ACTION = 114;

    int DIALOG_SHOW_CAMERA_PAGE = 115;

    int DIALOG_SHOW_PREVIEW_LIVE = 116;

    int DIALOG_SHOW_ACCOUNT_CHECK = 117;

    int DIALOG_SHOW_RESETUP_CHECK = 118;

    int DIALOG_SHOW_RESETUP_CHECK_SCAN_QR = 124;

    int DIALOG_DEVICE_REBOOT = 125;

    /**
     * Declared out of numeric order (123 between 124 and 125), so any new ID must be checked
     * against every value here, not just the last one.
     */
    int DIALOG_SEND_ERROR = 123;

    int DIALOG_SHOW_PASSWORD_ERROR = 128;

    int DIALOG_APCLIENT_NOT_CONNECT = 126;

    int DIALOG_DEVICE_NEED_RESET = 134;

    int DIALOG_SET_RES = 136;

    int DIALOG_SCANNING = 135;

    int DIALOG_SEARCH_PROMPT = 501;

    int DIALOG_DEVICE_RESOLVED = 502;

    int DIALOG_DEVICE_RESOLUTION_FAILED = 503;

    int DIALOG_MANUAL_INPUT = 504;

    int DIALOG_REMOVAL_PROMPT = 505;

    int DIALOG_SHOW_EASY_SETUP_TIP = 506;

    /**
     * The only negative ID, outside the 101 and 501 ranges used by the other dialogs.
     */
    int DIALOG_GENERAL = -1;

    Context getSelfContext();

    void gotoActivityForResult(Intent intent, int requestCode);

    void goPreview();

    void notifyDataChanged();

    boolean refresh();

    Dialog showCustomDialog(int id, String title, String msg);

    /**
     * Takes the same id that was passed to showCustomDialog.
     */
    void hideCustomDialog(int id);

    CloudTalkService getCloudTalkService();

}
