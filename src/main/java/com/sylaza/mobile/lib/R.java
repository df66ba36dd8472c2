package com.sylaza.mobile.lib;

public final class R {

}
