// Stand-in for the PAX terminal SDK's port module manager (com.pax.api.o, closed vendor SDK).
// pax.util.RpcClient only tests modules against this type; no member is called.
package com.pax.api;

public class o {
}
