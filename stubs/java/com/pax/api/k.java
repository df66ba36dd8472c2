// Stand-in for the PAX terminal SDK's magnetic stripe module manager (com.pax.api.k, closed vendor SDK).
// pax.util.RpcClient only tests modules against this type; no member is called.
package com.pax.api;

public class k {
}
