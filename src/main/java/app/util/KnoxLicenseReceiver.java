/*
 * Turns Knox license status broadcasts into handler messages, short toasts and debug log lines.
 * onReceive checks the intent and its action, then branches on the result type extra: 800 reports
 * activation, 802 deactivation, and any other type is dropped. Activation success sends empty
 * message 0, and every activation failure goes through sendToHandler as message 74 with localized
 * text. Deactivation results are toasted, except an unrecognized code, which also goes to the
 * handler. The handler is fixed at construction and may be null; then messages are skipped, but
 * toasts and logs still happen.
 */
package app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.alledex.uclassremoconlogin.R;

public class KnoxLicenseReceiver extends BroadcastReceiver {
    public static final String KNOX_TYPE = "KNOX";
    public static final String LOG_TAG = "KnoxLicenseReceiver";
    /**
     * Fallback when the error code extra is absent. -1 matches no known code, so it lands in the
     * unknown-code branch, whose text is built from "-1" and the status extra.
     */
    private int defaultErrorCode = -1;
    private Handler handler;

    /**
     * Kept for the receiver's lifetime; null is allowed and only suppresses handler messages.
     */
    public KnoxLicenseReceiver(Handler handler) {
        this.handler = handler;
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        // A null intent or action is reported only as a toast, never to the handler, and ends
        // processing.
        if (intent == null) {
            showToastResource(context, R.string.no_intent);
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            showToastResource(context, R.string.no_intent_action);
            return;
        }
        // Only the license status action is handled; any other action returns without any output.
        if (action.equals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")) {
            // Gives -1 when the extra is missing, which matches neither 800 nor 802, so nothing is
            // done.
            int intExtra = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE", -1);
            if (intExtra == 800) {
                int intExtra2 = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", this.defaultErrorCode);
                // Zero means success. It is logged and signalled as empty message 0, with no text
                // and no toast.
                if (intExtra2 == 0) {
                    Log.d(LOG_TAG, context.getString(R.string.kpe_activated_succesfully));
                    Handler handler = this.handler;
                    if (handler != null) {
                        handler.sendEmptyMessage(0);
                        return;
                    }
                    return;
                }
                // Each known failure code maps to one string resource. The text goes to the
                // handler first and then to the debug log, and the return ensures only one branch
                // runs.
                if (intExtra2 == 401) {
                    sendToHandler(context.getString(R.string.err_kpe_internal_server));
                    Log.d(LOG_TAG, context.getString(R.string.err_kpe_internal_server));
                    return;
                }
                if (intExtra2 == 601) {
                    sendToHandler(context.getString(R.string.err_kpe_user_disagrees_license_agreement));
                    Log.d(LOG_TAG, context.getString(R.string.err_kpe_user_disagrees_license_agreement));
                    return;
                }
                if (intExtra2 == 101) {
                    sendToHandler(context.getString(R.string.err_kpe_null_params));
                    Log.d(LOG_TAG, context.getString(R.string.err_kpe_null_params));
                    return;
                } else if (intExtra2 == 102) {
                    sendToHandler(context.getString(R.string.err_kpe_unknown));
                    Log.d(LOG_TAG, context.getString(R.string.err_kpe_unknown));
                    return;
                } else if (intExtra2 == 301) {
                    sendToHandler(context.getString(R.string.err_kpe_internal));
                    Log.d(LOG_TAG, context.getString(R.string.err_kpe_internal));
                    return;
                } else if (intExtra2 == 501) {
                    sendToHandler(context.getString(R.string.err_kpe_network_disconnected));
                    Log.d(LOG_TAG, context.getString(R.string.err_kpe_network_disconnected));
                    return;
                } else if (intExtra2 == 502) {
                    sendToHandler(context.getString(R.string.err_kpe_network_general));
                    Log.d(LOG_TAG, context.getString(R.string.err_kpe_network_general));
                    return;
                } else if (intExtra2 == 203) {
                    sendToHandler(context.getString(R.string.err_kpe_licence_terminated));
                    Log.d(LOG_TAG, context.getString(R.string.err_kpe_licence_terminated));
                    return;
                } else if (intExtra2 == 201) {
                    sendToHandler(context.getString(R.string.err_kpe_licence_invalid_license));
                    Log.d(LOG_TAG, context.getString(R.string.err_kpe_licence_invalid_license));
                    return;
                } else if (intExtra2 == 205) {
                    sendToHandler(context.getString(R.string.err_kpe_not_current_date));
                    Log.d(LOG_TAG, context.getString(R.string.err_kpe_not_current_date));
                    return;
                } else if (intExtra2 == 204) {
                    sendToHandler(context.getString(R.string.err_kpe_invalid_package_name));
                    Log.d(LOG_TAG, context.getString(R.string.err_kpe_invalid_package_name));
                    return;
                } else if (intExtra2 == 703) {
                    sendToHandler(context.getString(R.string.err_kpe_license_activation_not_found));
                    Log.d(LOG_TAG, context.getString(R.string.err_kpe_license_activation_not_found));
                    return;
                } else if (intExtra2 == 700) {
                    sendToHandler(context.getString(R.string.err_kpe_license_deactivated));
                    Log.d(LOG_TAG, context.getString(R.string.err_kpe_license_deactivated));
                    return;
                } else if (intExtra2 == 701) {
                    sendToHandler(context.getString(R.string.err_kpe_license_expired));
                    Log.d(LOG_TAG, context.getString(R.string.err_kpe_license_expired));
                    return;
                } else if (intExtra2 == 702) {
                    sendToHandler(context.getString(R.string.err_kpe_license_quantity_exhausted));
                    Log.d(LOG_TAG, context.getString(R.string.err_kpe_license_quantity_exhausted));
                    return;
                } else if (intExtra2 == 704) {
                    sendToHandler(context.getString(R.string.err_kpe_license_quantity_exhausted_on_auto_release));
                    Log.d(LOG_TAG, context.getString(R.string.err_kpe_license_quantity_exhausted_on_auto_release));
                    return;
                } else {
                    // Any other code, including the -1 default, is formatted with
                    // err_kpe_code_unknown from the code as decimal text (999 becomes "999") and
                    // the raw status extra. A missing status extra is passed as null, which String
                    // formatting renders as the text null.
                    String stringExtra = intent.getStringExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS");
                    String string = context.getResources().getString(R.string.err_kpe_code_unknown, Integer.toString(intExtra2), stringExtra);
                    sendToHandler(string);
                    Log.d(LOG_TAG, string);
                    return;
                }
            }
            // Reached only when the type is not 800, since every activation path above returns.
            if (intExtra == 802) {
                int intExtra3 = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", this.defaultErrorCode);
                // Unlike activation, success and known failures here are shown as short toasts and
                // logged; the handler is not told.
                if (intExtra3 == 0) {
                    showToastResource(context, R.string.kpe_deactivated_succesfully);
                    Log.d(LOG_TAG, context.getString(R.string.kpe_deactivated_succesfully));
                } else if (intExtra3 == 401) {
                    showToastResource(context, R.string.err_kpe_internal_server);
                    Log.d(LOG_TAG, context.getString(R.string.err_kpe_internal_server));
                } else if (intExtra3 == 601) {
                    showToastResource(context, R.string.err_kpe_user_disagrees_license_agreement);
                    Log.d(LOG_TAG, context.getString(R.string.err_kpe_user_disagrees_license_agreement));
                } else if (intExtra3 == 101) {
                    showToastResource(context, R.string.err_kpe_null_params);
                    Log.d(LOG_TAG, context.getString(R.string.err_kpe_null_params));
                } else if (intExtra3 == 102) {
                    showToastResource(context, R.string.err_kpe_unknown);
                    Log.d(LOG_TAG, context.getString(R.string.err_kpe_unknown));
                } else if (intExtra3 == 301) {
                    showToastResource(context, R.string.err_kpe_internal);
                    Log.d(LOG_TAG, context.getString(R.string.err_kpe_internal));
                } else if (intExtra3 == 501) {
                    showToastResource(context, R.string.err_kpe_network_disconnected);
                    Log.d(LOG_TAG, context.getString(R.string.err_kpe_network_disconnected));
                } else if (intExtra3 == 502) {
                    showToastResource(context, R.string.err_kpe_network_general);
                    Log.d(LOG_TAG, context.getString(R.string.err_kpe_network_general));
                } else if (intExtra3 == 203) {
                    showToastResource(context, R.string.err_kpe_licence_terminated);
                    Log.d(LOG_TAG, context.getString(R.string.err_kpe_licence_terminated));
                } else if (intExtra3 == 201) {
                    showToastResource(context, R.string.err_kpe_licence_invalid_license);
                    Log.d(LOG_TAG, context.getString(R.string.err_kpe_licence_invalid_license));
                } else if (intExtra3 == 205) {
                    showToastResource(context, R.string.err_kpe_not_current_date);
                    Log.d(LOG_TAG, context.getString(R.string.err_kpe_not_current_date));
                } else if (intExtra3 == 204) {
                    showToastResource(context, R.string.err_kpe_invalid_package_name);
                    Log.d(LOG_TAG, context.getString(R.string.err_kpe_invalid_package_name));
                } else {
                    // The unknown-code text is the one deactivation outcome sent to the handler as
                    // message 74, besides being logged.
                    String stringExtra2 = intent.getStringExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS");
                    String string2 = context.getResources().getString(R.string.err_kpe_code_unknown, Integer.toString(intExtra3), stringExtra2);
                    sendToHandler(string2);
                    Log.d(LOG_TAG, string2);
                }
            }
        }
    }

    /**
     * Packs the text under data with type KNOX so a handler can tell these from other what 74
     * messages. A fresh Message and Bundle are built per call, and nothing is sent when the
     * handler is null.
     */
    private void sendToHandler(String str) {
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("data", str);
        bundle.putString("type", KNOX_TYPE);
        message.what = 74;
        message.setData(bundle);
        Handler handler = this.handler;
        if (handler != null) {
            handler.sendMessage(message);
        }
    }

    private void showToastResource(Context context, int i) {
        // Duration 0 is Toast.LENGTH_SHORT; the text is resolved through the given context's
        // resources.
        Toast.makeText(context, context.getResources().getString(i), 0).show();
    }

    private void showToastText(Context context, String str) {
        Toast.makeText(context, str, 0).show();
    }
}
