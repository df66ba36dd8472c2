package com.renletro.server;

import java.util.HashMap;

/** 一台服务器的登录上报项（IP、DELAY） */
public class ServerEntry extends HashMap<String, Object> {
}
