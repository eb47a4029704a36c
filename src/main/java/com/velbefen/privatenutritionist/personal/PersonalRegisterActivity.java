package com.velbefen.privatenutritionist.personal;

import android.os.Bundle;
import android.widget.Button;

import com.velbefen.privatenutritionist.R;

/* registers a new user and logs it in, as PersonalLoginActivity does */
public class PersonalRegisterActivity extends PersonalLoginActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mMethod = "GRZX_Register";
        super.onCreate(savedInstanceState);
        ((Button) findViewById(R.id.submit)).setText(R.string.register);
    }
}
