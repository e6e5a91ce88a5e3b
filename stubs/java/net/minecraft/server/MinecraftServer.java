// Stand-in for Minecraft's server, dedicated or with one player (client mode): it builds the
// commands, loads the level's spawn chunk, then runs 20 ticks a second, each running the typed
// lines that arrived and then firing END_SERVER_TICK. A line ending in a Tab prints suggestions.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {

    private final Path worldPath;
    private final PlayerList playerList = new PlayerList();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Commands commands;
    private ServerLevel overworld;
    private volatile boolean running = true;

    public MinecraftServer(Path worldPath) {
        this.worldPath = worldPath;
    }

    /**
     * Arguments: server WORLD, or client WORLD NAME LANGUAGE OP_LEVEL.
     */
    public static void main(String[] args) {
        boolean client = args[0].equals("client");
        MinecraftServer server = new MinecraftServer(Path.of(args[1]));
        server.start(client ? Commands.CommandSelection.INTEGRATED : Commands.CommandSelection.DEDICATED);
        CommandSourceStack source = server.createCommandSourceStack();
        if (client) {
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + args[2]).getBytes(StandardCharsets.UTF_8));
            ServerPlayer player = new ServerPlayer(server.overworld, new GameProfile(id, args[2]),
                    new ClientInformation(args[3]), Integer.parseInt(args[4]));
            server.playerList.getPlayers().add(player);
            server.overworld.addNewPlayer(player);
            server.commands.sendCommands(player);
            source = player.createCommandSourceStack();
        }
        server.runConsole(source);
    }

    /**
     * Builds the commands and the level, loads the spawn chunk, then fires SERVER_STARTED.
     */
    public void start(Commands.CommandSelection selection) {
        commands = new Commands(selection);
        overworld = new ServerLevel(this);
        overworld.loadChunk(0, 0);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    private void runConsole(CommandSourceStack source) {
        Thread console = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    String typed = line;
                    tasks.add(() -> handle(source, typed));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            tasks.add(this::halt);
        }, "Console");
        console.setDaemon(true);
        console.start();
        System.out.println("Done! Type a command, or stop.");
        while (running) {
            long nextTick = System.nanoTime() + 50_000_000L;
            for (Runnable task; running && (task = tasks.poll()) != null; ) {
                task.run();
            }
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
            LockSupport.parkNanos(nextTick - System.nanoTime());
        }
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        overworld.saveAll();
        System.out.println("Stopped.");
    }

    private void handle(CommandSourceStack source, String line) {
        if (!line.endsWith("\t")) {
            if (!line.isBlank()) commands.performPrefixedCommand(source, line);
            return;
        }
        String typed = line.substring(0, line.length() - 1);
        try {
            List<String> suggestions = commands.getDispatcher()
                    .getCompletionSuggestions(typed.startsWith("/") ? typed.substring(1) : typed, source).getList();
            System.out.println("[suggestions] " + String.join(", ", suggestions));
        } catch (CommandSyntaxException e) {
            System.out.println(e.getMessage());
        }
    }

    public void halt() {
        running = false;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, Commands.LEVEL_OWNERS);
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.id()).normalize();
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.of(overworld);
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }
}
