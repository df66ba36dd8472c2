// Stand-in for the PAX terminal SDK's IC card module manager (com.pax.api.i, closed vendor SDK).
// pax.util.RpcClient only tests modules against this type; no member is called.
package com.pax.api;

public class i {
}
