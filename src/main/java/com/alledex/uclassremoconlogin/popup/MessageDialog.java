/*
 * Shows a custom title-and-content dialog from the message_window layout and reports an OK press
 * to the caller's Handler. OK sends a Message whose what is the messageWhat given at construction
 * and whose Bundle holds resultData under "data", then dismisses the dialog. Cancel only
 * dismisses, and it is hidden when showCancel is 0. Views are looked up in onCreate after
 * setContentView, since findViewById needs the inflated layout. showDialog and showToast are
 * separate helpers that show an AlertDialog or a Toast built from the same context.
 */
package com.alledex.uclassremoconlogin.popup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alledex.uclassremoconlogin.R;

public class MessageDialog extends Dialog{
    private static final String TAG = "MessageDialog";
    private Context context;

    private Handler handler = null;

    /**
     * Starts as "", and that is what OK sends unless the value is changed.
     */
    private String resultData = "";
    private int messageWhat = 0;
    private int showCancel = 0;

    private String title;
    private String content;

    private ImageButton okButton;
    private ImageButton cancelButton;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnOK:
                    sendResult(resultData);
                    dismiss();
                    break;
                case R.id.btnCancel:
                    dismiss();
                    break;
            }
        }
    };

    public MessageDialog(Context context, Handler handler, String title, String content, int messageWhat, int showCancel) {
        super(context);

        this.context = context;
        this.handler = handler;

        this.title = title;
        this.content = content;
        this.messageWhat = messageWhat;
        this.showCancel = showCancel;
    }

    /**
     * Built fresh on each call and titled with the app name. The empty button listener still
     * closes the dialog, because AlertDialog buttons dismiss it by default. setCancelable(false)
     * means the back key does not close it.
     */
    private AlertDialog createAlertDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.app_name))
                .setIcon(R.drawable.ic_launcher)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.ok_btn), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        return builder.create();
    }

    private void initViews() {
        final TextView dialogTitle = findViewById(R.id.msgTitle);
        dialogTitle.setText(title);

        final TextView dialogContents = findViewById(R.id.msgContent);
        dialogContents.setText(content);

        okButton = findViewById(R.id.btnOK);
        okButton.setOnClickListener(clickListener);

        cancelButton = findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(clickListener);

        // Any nonzero showCancel keeps the Cancel button visible.
        if(showCancel == 0) {
            cancelButton.setVisibility(View.GONE);
        }
    }

    private void sendResult(String result) {
        Message msg  = new Message();
        Bundle _bundle = new Bundle();

        _bundle.putString("data", result);
        msg.what = messageWhat;
        msg.setData(_bundle);

        // sendMessage queues the message for the handler's own thread, so the result is handled
        // there rather than inside this click callback.
        handler.sendMessage(msg);
    }

    void showDialog(String message) {
        final AlertDialog dialog = createAlertDialog(message);
        // Together with setCancelable(false), this leaves the OK button as the only way to close
        // the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    void showToast(String string) {
        final Toast toast = Toast.makeText(context, string, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_window);

        initViews();
    }
}
