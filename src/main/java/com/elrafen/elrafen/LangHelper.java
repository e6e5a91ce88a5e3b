/*
 * Returns the Russian text only for a player source whose client language is ru_ru; console and
 * other sources get English.
 */
package com.elrafen.elrafen;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class LangHelper {

    public static String get(CommandSourceStack src, String ru, String en) {
        if (src.getEntity() instanceof ServerPlayer sp) {
            String lang = sp.clientInformation().language();
            if (lang.equalsIgnoreCase("ru_ru")) {
                return ru;
            }
        }
        return en;
    }
}
