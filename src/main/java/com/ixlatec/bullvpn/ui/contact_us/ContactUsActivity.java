/*
 * On each Send tap, builds a mailto intent with the app name as the subject and the message box's
 * current text as the body.
 */
package com.ixlatec.bullvpn.ui.contact_us;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import com.ixlatec.bullvpn.Activity.BaseActivity;
import com.ixlatec.bullvpn.R;

/**
 * The typed message goes to the mail app, addressed to the support address.
 */
public class ContactUsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_us);
        EditText edtMessage = findViewById(R.id.edtMessage);
        // The text is read at tap time, so everything typed up to the tap is sent.
        findViewById(R.id.btnSend).setOnClickListener(v -> {
            // ACTION_SENDTO with a mailto URI limits the choice to apps that handle mail.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.support_email)));
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_TEXT, edtMessage.getText().toString());
            startActivity(intent);
        });
    }
}
