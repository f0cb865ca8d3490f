/*
 * Shows a dialog that keeps sending one chosen key or key combination to the remote computer until
 * the user presses Stop. The constructor hides the cancel button and builds the message from the
 * key's display name. initContentView enables input on the shared StreamClient and starts
 * SendKeyTask. The task repeats the key report every 200 ms on a background thread until onConfirm
 * sets the volatile cancelled flag. It then queues a report with every key released and, back on
 * the UI thread, re-allows dismissal and dismisses the dialog.
 */
package com.mellaro.shared.dialog;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;

import com.mellaro.shared.R;
import com.mellaro.shared.UiUtils;
import com.mellaro.shared.keyboard.BIOSKeyType;
import com.mellaro.shared.stream.StreamClient;

public class BIOSKeyDialog extends MessageDialog {
    private BIOSKeyType keyType = BIOSKeyType.Del;

    /**
     * Written on the UI thread by onConfirm and read by the background loop; volatile makes the
     * write visible so the loop actually ends.
     */
    public volatile boolean cancelled;

    public BIOSKeyDialog(BIOSKeyType keyType) {
        cancelButtonHidden = true;

        this.cancelled = false;
        this.keyType = keyType;

        title = UiUtils.getString(R.string.enter_bios);
        confirmButtonText = UiUtils.getString(R.string.stop);

        String formatString = UiUtils.getString(R.string.sending_key_to_computer);
        String keyName = "";
        // A key type with no case here leaves the name empty in the message; a null keyType makes
        // this switch throw NullPointerException.
        switch (this.keyType) {
            case Del:
                keyName = "Del";
                break;
            case Esc:
                keyName = "Esc";
                break;
            case F1:
                keyName = "F1";
                break;
            case F2:
                keyName = "F2";
                break;
            case F8:
                keyName = "F8";
                break;
            case F10:
                keyName = "F10";
                break;
            case F12:
                keyName = "F12";
                break;
            case CtrlAltDel:
                keyName =  "Ctrl + Alt + Del";
                break;
            case CtrlAltEsc:
                keyName = "Ctrl + Alt + Esc";
                break;
            case Alt:
                keyName = "Alt";
                break;
            case CommandR:
                keyName = "Command + R";
                break;
            case CommandOptionR:
                keyName = "Command + Option + R";
                break;
        }
        message = String.format(formatString, keyName);
    }

    @Override
    protected View initContentView(LayoutInflater inflater) {
        View contentView = super.initContentView(inflater);

        // Input is enabled on the shared client before the first report is queued by the task
        // below.
        StreamClient.instance().setAllowInput(true);

        // The thread pool executor lets this task run alongside other AsyncTasks rather than
        // waiting behind them on the default serial executor.
        new SendKeyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return contentView;
    }

    @Override
    protected void onConfirm(Object model) {
        cancelled = true;
        // allowDismiss is cleared before passing up and is restored only in onPostExecute, after
        // the key release has been queued.
        allowDismiss = false;
        super.onConfirm(model);
    }

    private class SendKeyTask extends AsyncTask<Void, Integer, Void>
    {
        @Override
        protected Void doInBackground(Void... params) {
            // byte 1: modifier flags, byte 3: key code
            byte[] keybuffer = new byte[9];
            keybuffer[0] = 1;
            // Each case sets only the bytes it needs, and the rest stay zero from array creation;
            // Alt, for example, sets byte 1 and leaves byte 3 at zero.
            switch (BIOSKeyDialog.this.keyType) {
                case Del:
                    keybuffer[3] = 76;
                    break;
                case Esc:
                    keybuffer[3] = 41;
                    break;
                case F1:
                    keybuffer[3] = 58;
                    break;
                case F2:
                    keybuffer[3] = 59;
                    break;
                case F8:
                    keybuffer[3] = 65;
                    break;
                case F10:
                    keybuffer[3] = 67;
                    break;
                case F12:
                    keybuffer[3] = 69;
                    break;
                case CtrlAltDel:
                    keybuffer[1] = 5;
                    keybuffer[3] = 76;
                    break;
                case CtrlAltEsc:
                    keybuffer[1] = 5;
                    keybuffer[3] = 41;
                    break;
                case Alt:
                    keybuffer[1] = 4;
                    break;
                case CommandR:
                    keybuffer[1] = 8;
                    keybuffer[3] = 21;
                    break;
                case CommandOptionR:
                    keybuffer[1] = 12;
                    keybuffer[3] = 21;
                    break;
            }

            // An interrupt does not end the loop; only the cancelled flag does, checked once per
            // 200 ms cycle, so Stop can take up to that long to take effect.
            while (!cancelled) {
                StreamClient.instance().enqueueInput(keybuffer);

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {

                }
            }
            //clear keys in keyboard
            for (int i = 1; i < 9; i++) {
                // Byte 0 is kept while every other byte is zeroed, so the last report queued
                // carries no modifiers and no key.
                keybuffer[i] = 0x00;
            }
            StreamClient.instance().enqueueInput(keybuffer);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void rt) {
            super.onPostExecute(rt);

            // Runs on the UI thread after the release report is queued; any exception thrown by
            // dismiss is discarded.
            allowDismiss = true;
            try {
                BIOSKeyDialog.this.dismiss();
            }
            catch (Exception ex) {
            }
        }
    }
}
