// Stand-in for the PAX terminal SDK's printer module manager (com.pax.api.r, closed vendor SDK).
// pax.util.RpcClient only tests modules against this type; no member is called.
package com.pax.api;

public class r {
}
