package com.velbefen.privatenutritionist.activity;

import java.util.LinkedHashMap;

/* the request's parameters, by name */
public class HCRequestParam extends LinkedHashMap<String, String> {
}
