/*
 * An ordered list of ServerEntry maps, one for each reported server.
 */
package com.renletro.server;

import java.util.ArrayList;

public class ServerInfoList extends ArrayList<ServerEntry> {
}
