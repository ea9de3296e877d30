// Stand-in for Minecraft's CommonListenerCookie: what a login hands to the play listener.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ClientInformation;

public record CommonListenerCookie(GameProfile gameProfile, int latency, ClientInformation clientInformation,
                                   boolean transferred) {
}
