// Stand-in for the PAX terminal SDK's computing module manager (com.pax.api.e, closed vendor SDK).
// pax.util.RpcClient only tests modules against this type; no member is called.
package com.pax.api;

public class e {
}
