// Stand-in for Fabric API's FabricDataGenerator: the packs that the datagen entrypoints create,
// whose providers are run into the output folder.
package net.fabricmc.fabric.api.datagen.v1;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class FabricDataGenerator {

    private final Path output;
    private final List<Pack> packs = new ArrayList<>();

    public FabricDataGenerator(Path output) {
        this.output = output;
    }

    public Pack createPack() {
        Pack pack = new Pack();
        packs.add(pack);
        return pack;
    }

    public void run() throws IOException {
        Files.createDirectories(output);
        int providers = 0;
        for (Pack pack : packs) {
            for (Consumer<Path> provider : pack.providers) {
                provider.accept(output);
                providers++;
            }
        }
        System.out.println("Data generation done: " + packs.size() + " pack(s), " + providers + " provider(s) run into " + output);
    }

    public static final class Pack {
        private final List<Consumer<Path>> providers = new ArrayList<>();
    }
}
