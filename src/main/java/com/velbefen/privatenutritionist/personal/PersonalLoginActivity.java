/*
 * Collects a user name and password and sends them as UserName and Password with mMethod through
 * an HCRemoteEngine. The reply is handled on the main thread. A code of "0" stores the
 * resultValue's UserId as uid, raises MainActivity.mUpdateView and finishes. Any other code shows
 * the reply's message, and a transport or parse failure shows the engine's error text.
 */
package com.velbefen.privatenutritionist.personal;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.velbefen.privatenutritionist.MainActivity;
import com.velbefen.privatenutritionist.PrivateNutritionistApplication;
import com.velbefen.privatenutritionist.R;
import com.velbefen.privatenutritionist.activity.HCObject;
import com.velbefen.privatenutritionist.activity.HCRemoteEngine;
import com.velbefen.privatenutritionist.activity.HCRequestParam;
import com.velbefen.privatenutritionist.activity.HCResponseInfo;
import com.velbefen.privatenutritionist.activity.HCResponseParser;

import org.json.JSONObject;

/* logs in through the service's method; PersonalRegisterActivity sends its own method the same way */
public class PersonalLoginActivity extends Activity implements View.OnClickListener,
        HCRemoteEngine.HCRemoteEngineListener {

    /**
     * Protected and non-final so a subclass can set another method before super.onCreate. It is
     * read only when submit is clicked.
     */
    protected String mMethod = "GRZX_Login";

    private EditText mUserName;
    private EditText mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_login);

        mUserName = (EditText) findViewById(R.id.user_name);
        mPassword = (EditText) findViewById(R.id.password);
        findViewById(R.id.submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String userName = mUserName.getText().toString();
        String password = mPassword.getText().toString();
        // Both fields must be non-empty; otherwise only the tip is shown and no request is made.
        if (userName.equals("") || password.equals("")) {
            Toast.makeText(this, R.string.login_empty_tip, Toast.LENGTH_SHORT).show();
            return;
        }

        HCRequestParam req_param = new HCRequestParam();
        req_param.put("UserName", userName);
        req_param.put("Password", password);
        // Each click builds a new engine and sends its own request.
        HCRemoteEngine engine = new HCRemoteEngine(this, mMethod, req_param, this,
                new HCResponseParser());
        engine.setInterfaceURL("http://cloud.example/App.ashx");
        engine.execute();
    }

    @Override
    public void onHCRemoteEngineStart(HCRemoteEngine in_engine) {
    }

    @Override
    public void onHCRemoteEngineFailed(HCRemoteEngine in_engine,
            HCRemoteEngine.HCRemoteEngineError error) {
        Toast.makeText(this, error.message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onHCRemoteEngineOK(HCRemoteEngine in_engine, HCResponseInfo response) {
        if (response.code.equals("0")) {
            // resultValue is cast to JSONObject, so a success reply is expected to carry an object
            // there.
            JSONObject j_obj = (JSONObject) response.optKeyValues.get("resultValue");
            // The UserId is stored as text; for example, 1 becomes "1", which is what the register
            // test reads back.
            PrivateNutritionistApplication.mApplication.setStringValue("uid",
                String.valueOf(HCObject.json_getObjectOrNull(j_obj, "UserId")));
            MainActivity.mUpdateView = true;
            finish();
        } else {
            // Shows the server's own message; the login test expects its wrong-password text here.
            Toast.makeText(this, String.valueOf(response.optKeyValues.get("message")),
                Toast.LENGTH_SHORT).show();
        }
    }
}
