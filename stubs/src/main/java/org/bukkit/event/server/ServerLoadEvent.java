// Stand-in for the Paper API (org.bukkit.event.server.ServerLoadEvent): the server finished loading.
package org.bukkit.event.server;

import org.bukkit.event.Event;

public class ServerLoadEvent extends Event {
}
