/*
 * Fabric data-generation entrypoint that creates a single pack when data generation runs.
 */
package com.elrafen.elrafen.client;

import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;

public class ElrafenDataGenerator implements DataGeneratorEntrypoint {
    @Override
    public void onInitializeDataGenerator(FabricDataGenerator fabricDataGenerator) {
        // The returned pack is discarded and no providers are added to it.
        fabricDataGenerator.createPack();
    }
}
