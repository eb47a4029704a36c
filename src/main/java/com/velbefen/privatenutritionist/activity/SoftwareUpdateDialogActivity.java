/*
 * Shows an update description passed in the m_update_desc extra, with two buttons. The update
 * button starts UpdateService, which downloads and installs the package.
 */
package com.velbefen.privatenutritionist.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velbefen.privatenutritionist.R;
import com.velbefen.privatenutritionist.service.UpdateService;

public class SoftwareUpdateDialogActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.software_update_dialog);

        ((TextView) findViewById(R.id.update_desc)).setText(getIntent()
            .getStringExtra("m_update_desc"));
        findViewById(R.id.update).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.update) {
            startService(new Intent(this, UpdateService.class));
        }
        // Runs for both buttons, so the dialog closes whether or not an update was started.
        finish();
    }
}
