// Stand-in for the PAX terminal SDK's PICC (contactless) module manager (com.pax.api.PiccManager, closed vendor SDK).
// pax.util.RpcClient only tests modules against this type; no member is called.
package com.pax.api;

public class PiccManager {
}
