package com.velbefen.privatenutritionist.activity;

import java.util.HashMap;

public class HCResponseInfo {
    /* "0" for success */
    public String code = "";
    /* the reply's top-level values by key */
    public HashMap<String, Object> optKeyValues = new HashMap<String, Object>();
}
