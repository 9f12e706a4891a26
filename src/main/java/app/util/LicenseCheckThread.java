/*
 * Runs one license check off the main thread. It builds a request URL from a stored encrypted
 * address plus the current time, fetches it, decrypts the reply and signals the handler. The
 * address ciphertext is picked by Knox API level through KnoxLicenseHelper and decrypted with
 * baseKey extended by its own characters 4 to 8; baseKey is then blanked. The reply is kept only
 * when its length is strictly between 100 and 500, and it is decrypted with a key derived from the
 * same time hash. Either way the thread sends empty message 2, after which getResult holds the
 * plaintext or an empty string.
 */
package app.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alledex.common.CommonInit;
import com.alledex.common.Digest;
import com.alledex.common.HexAesCipher;
import com.alledex.common.HttpRequester;

import java.util.Calendar;

public class LicenseCheckThread extends Thread {
    public static final String currentKey = "4446312CD4C50D2E7CA7CBCCB5B2AAB46DC8AC35B0BD05B4BE987FF5A9A9A9AB29BA69F0772B9D03CBCCB32128322F3B66D82C350774C14F5C6ECA4B24AB950B";
    public static final String legacyKey = "4446312CD4C50D2E7CA7CBCCB5B2AAB46DC8AC35B0BD05B4BE987FF5A9A9A9AB62BB822C413B0504456AAB9F5A0F3175";
    private static final String TAG = "c";
    private String baseKey;
    private Context context;
    private Handler handler;
    /**
     * Empty until run finishes, and stays empty when the response length is rejected.
     */
    private String result = "";

    public LicenseCheckThread(Handler handler, Context context, String baseKey) {
        this.handler = handler;
        this.context = context;
        this.baseKey = baseKey;
    }

    private void sendResultMessage(String str) {
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("data", str);
        message.what = 74;
        message.setData(bundle);
        Handler handler = this.handler;
        if (handler != null) {
            handler.sendMessage(message);
        }
    }

    private void sendStatusMessage(String str) {
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("data", str);
        message.what = 1;
        message.setData(bundle);
        Handler handler = this.handler;
        if (handler != null) {
            handler.sendMessage(message);
        }
    }

    public String getResult() {
        return this.result;
    }

    /**
     * run sends message 2 through handler without a null check, so call this only after that
     * message has arrived.
     */
    public void clearReferences() {
        this.handler = null;
        this.context = null;
    }

    @Override
    public void run() {
        String requestUrl;
        String timestamp = String.valueOf(Calendar.getInstance().getTimeInMillis());
        // Only the last four millisecond digits are hashed; a time ending in 5678 hashes 5678.
        // val1 carries the full millisecond string, and val2 carries the first three characters of
        // the lowercased digest.
        String lastDigits = timestamp.substring(timestamp.length() - 4);
        String timeHash = Digest.digest(lastDigits).toLowerCase();
        String key = this.baseKey;
        // Requires at least eight characters: a key ABCDEFGH becomes ABCDEFGHEFGH.
        this.baseKey = key + key.substring(4, 8);
        if (KnoxLicenseHelper.isKnox24OrNewer()) {
            String extendedKey = this.baseKey;
            StringBuilder query = new StringBuilder().append("val1=").append(timestamp).append("&").append("val2=");
            requestUrl = HexAesCipher.decryptOrEmpty(extendedKey, currentKey) + query.append(timeHash.substring(0, 3)).toString();
        } else {
            String extendedKey = this.baseKey;
            StringBuilder query = new StringBuilder().append("val1=").append(timestamp).append("&").append("val2=");
            requestUrl = HexAesCipher.decryptOrEmpty(extendedKey, legacyKey) + query.append(timeHash.substring(0, 3)).toString();
        }
        this.baseKey = "";
        CommonInit.init();
        HttpRequester requester = new HttpRequester();
        requester.send(requestUrl);
        this.result = requester.getResponse();
        // A length of 100, or 500 and above, is rejected; lengths 101 to 499 are processed.
        if (100 >= this.result.length() || 500 <= this.result.length()) {
            this.result = "";
            this.handler.sendEmptyMessage(2);
            return;
        }
        // The response is "<prefix>,<payload>"; the payload key is derived from the time hash and the prefix's last 4 chars.
        String hashPart = timeHash.substring(16, 32);
        String response = this.result;
        int indexOf = this.result.indexOf(",");
        // Uses digest characters 16 to 31, so the time hash must have at least 32 characters. For
        // a prefix abcdef, cdef is appended before hashing.
        String sessionHash = Digest.digest(hashPart + response.substring(0, indexOf).substring(response.substring(0, indexOf).length() - 4)).toLowerCase();
        String payload = this.result.substring(this.result.indexOf(",") + 1);
        // Only the first 16 characters of the session hash serve as the key.
        this.result = HexAesCipher.decryptOrEmpty(sessionHash.substring(0, 16), payload);
        this.handler.sendEmptyMessage(2);
    }
}
