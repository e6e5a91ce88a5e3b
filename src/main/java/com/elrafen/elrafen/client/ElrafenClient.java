/*
 * Fabric client entrypoint; its client initialization hook currently runs no code.
 */
package com.elrafen.elrafen.client;

import net.fabricmc.api.ClientModInitializer;

public class ElrafenClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {


    }
}
