/*
 * Each engine makes one call: execute first posts onHCRemoteEngineStart to the main looper, then a
 * new thread builds the form body, sends it and parses the reply, and the outcome is posted back
 * to that same looper. setInterfaceURL must be called before execute, because the worker thread
 * reads the URL. cancel only suppresses the final callback, and the request itself still runs.
 */
package com.velbefen.privatenutritionist.activity;

import android.content.Context;
import android.os.Handler;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/* posts the method and its parameters to the interface URL as a form, off the main thread,
 * and hands the parsed reply to the listener on the main thread */
public class HCRemoteEngine {

    public interface HCRemoteEngineListener {
        public void onHCRemoteEngineStart(HCRemoteEngine in_engine);

        public void onHCRemoteEngineFailed(HCRemoteEngine in_engine, HCRemoteEngineError error);

        public void onHCRemoteEngineOK(HCRemoteEngine in_engine, HCResponseInfo response);
    }

    public enum HCRemoteEngineError {
        CONNECTION_FAILED("网络连接失败"), PARSE_FAILED("服务器数据解析失败");

        public final String message;

        HCRemoteEngineError(String message) {
            this.message = message;
        }
    }

    private final String mMethod;
    private final HCRequestParam mParam;
    private final HCRemoteEngineListener mListener;
    private final HCResponseParser mParser;
    private final Handler mHandler;
    private String mInterfaceURL = "";
    /**
     * Volatile because cancel may be called while the worker thread is running.
     */
    private volatile boolean mCanceled = false;

    public HCRemoteEngine(Context in_context, String in_method, HCRequestParam in_param,
            HCRemoteEngineListener in_listener, HCResponseParser in_parser) {
        mMethod = in_method;
        mParam = in_param;
        mListener = in_listener;
        mParser = in_parser;
        // Callbacks go to the context's main looper, so listeners may touch views.
        mHandler = new Handler(in_context.getMainLooper());
    }

    public void setInterfaceURL(String in_url) {
        mInterfaceURL = in_url;
    }

    public void cancel() {
        mCanceled = true;
    }

    public void execute() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onHCRemoteEngineStart(HCRemoteEngine.this);
            }
        });
        new Thread() {
            @Override
            public void run() {
                request();
            }
        }.start();
    }

    private void request() {
        HCResponseInfo info = null;
        // The error starts as CONNECTION_FAILED and becomes PARSE_FAILED only after a 200 status.
        // An exception or any other status therefore reports a connection failure, and a read or
        // parse failure after a 200 reports a parse failure.
        HCRemoteEngineError error = HCRemoteEngineError.CONNECTION_FAILED;
        try {
            // The method always goes first, then the parameters in the map's insertion order. For
            // example, GRZX_Login with UserName lily and Password secret gives
            // method=GRZX_Login&UserName=lily&Password=secret.
            String body = "method=" + URLEncoder.encode(mMethod, "UTF-8");
            for (Map.Entry<String, String> entry : mParam.entrySet()) {
                body += "&" + URLEncoder.encode(entry.getKey(), "UTF-8") + "="
                        + URLEncoder.encode(entry.getValue(), "UTF-8");
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(mInterfaceURL).openConnection();
            // With output enabled, writing to the output stream sends the request as a POST.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                error = HCRemoteEngineError.PARSE_FAILED;
                info = mParser.parse(new String(conn.getInputStream().readAllBytes(), "UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Copied into finals so the anonymous Runnable can capture them.
        final HCResponseInfo result = info;
        final HCRemoteEngineError failure = error;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked on the main thread just before delivery, so a cancel that lands before
                // this runnable runs drops the result with neither callback called.
                if (mCanceled) {
                    return;
                }
                if (result != null) {
                    mListener.onHCRemoteEngineOK(HCRemoteEngine.this, result);
                } else {
                    mListener.onHCRemoteEngineFailed(HCRemoteEngine.this, failure);
                }
            }
        });
    }
}
