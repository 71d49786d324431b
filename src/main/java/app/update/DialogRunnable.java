/*
 * Runs one of four small UI actions, chosen by the kind code, against an untyped target that each
 * branch casts to the type it needs. Kind 0 closes an UpdateManager's download dialog. Kind 1
 * reapplies an AudioInputRouter's device routing. Kind 2 shows the bundled speech license texts
 * from an Activity's assets. Any other kind dismisses a Dialog.
 */
package app.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.Toast;

import app.links.AudioInputRouter;
import app.links.DismissClickListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class DialogRunnable implements Runnable {
    public final int kind;

public final Object target; 

public DialogRunnable(Object target, int kind)
{
    this.kind = kind;
this.target = target;
}

        
    public final void run() {
        switch (kind)
        {
            // The manager's progressDialog is null until a download has been started, so this
            // check is needed.
            case 0:
        {
            Dialog progressDialog = ((UpdateManager) target).progressDialog;
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
            break;
            case 1:
        {
            AudioInputRouter audioInputRouter = (AudioInputRouter) target; 
            synchronized (audioInputRouter) {
                // Holding the router's monitor keeps the closed check and both apply calls
                // together against other code that locks on the router. A closed router is left
                // untouched.
                if (!audioInputRouter.closed) {
                    audioInputRouter.applyCommunicationDevice();
                    audioInputRouter.applyPreferredDevice();
                }
            }
        }
            break;
            case 2:
        {
            // Shows the bundled speech license texts from the assets.
            Activity context = (Activity) target; 
            try {
                StringBuilder licenses = new StringBuilder();
                String[] files = new String[]{
                    "BUNDLED-SPEECH-TERMS.txt",
                    "THIRD-PARTY-NOTICES.txt",
                    "SUPERTONIC-LICENSE.txt",
                    "SHERPA-LICENSE.txt",
                    "ONNXRUNTIME-LICENSE.txt",
                    "PRONUNCIATION-LICENSE.txt",
                    "CMUDICT-LICENSE.txt"
                };
                // Each file gets a header of its name between blank lines, followed by its full
                // text decoded as UTF-8.
                for (String name : files) {
                    licenses.append("\n\n").append(name).append("\n\n");
                    // If any one asset fails to open or read, the IOException leaves the whole
                    // loop, so no dialog appears and only the toast below is shown.
                    try (InputStream input = context.getAssets()
                            .open("speech/" + name); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                                byte[] chunk = new byte[8192];
                                int read;
                                // Copies in 8 KiB chunks until read returns -1. The text is
                                // decoded only after all of it has been read, so a multi-byte
                                // UTF-8 character split across two chunks still decodes correctly.
                                while ((read = input.read(chunk)) != -1)
                                {
                                    bytes.write(chunk, 0, read);
                                }
                                licenses.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                            }
                }
                android.widget.TextView view = new android.widget.TextView(context);
                view.setText(licenses.toString());
                view.setTextSize(14f);
                view.setPadding(24, 16, 24, 16);
                view.setTextIsSelectable(true);
                android.widget.ScrollView scrollView = new android.widget.ScrollView(context);
                scrollView.addView(view);
                // The text view sits inside a ScrollView so that long license text can scroll, and
                // it is selectable so that it can be copied.
                new AlertDialog.Builder(context).setTitle("Speech licenses · تراخيص النطق").setView(scrollView).setPositiveButton("Close · إغلاق", new DismissClickListener()).show();
            } catch (IOException unusedError) {
                Toast.makeText(context, "Speech licenses unavailable · تعذر عرض التراخيص", Toast.LENGTH_LONG).show();
            }
        }
            break;
            // Every kind other than 0, 1 and 2 lands here, so the target must be a Dialog or the
            // cast throws ClassCastException.
            default:
        ((Dialog) target).dismiss();
        }
    }
}
