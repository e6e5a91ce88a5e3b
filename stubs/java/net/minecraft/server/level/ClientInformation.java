// Stand-in for Minecraft's ClientInformation: the settings a player's game sends, here its language.
package net.minecraft.server.level;

public record ClientInformation(String language) {
}
