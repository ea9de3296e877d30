// Stand-in for Minecraft's CommandBuildContext (registries commands may look up; none are needed here).
package net.minecraft.commands;

public final class CommandBuildContext {
}
