// Stand-in for the PAX terminal SDK's PED (PIN pad) module manager (com.pax.api.m, closed vendor SDK).
// pax.util.RpcClient only tests modules against this type; no member is called.
package com.pax.api;

public class m {
}
