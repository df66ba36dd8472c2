// Stand-in for the PAX terminal SDK's base system module manager (com.pax.api.c, closed vendor SDK).
// pax.util.RpcClient only tests modules against this type; no member is called.
package com.pax.api;

public class c {
}
