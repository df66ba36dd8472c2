// Stand-in for the PAX terminal SDK's file operation module manager (com.pax.api.g, closed vendor SDK).
// pax.util.RpcClient only tests modules against this type; no member is called.
package com.pax.api;

public class g {
}
