// Stand-in for Mob AI Tweaks: its settings, read from config/mobaitweaks.json in the game folder.
package com.notunanancyowen.mait;

import com.google.gson.*;

import java.io.*;
import java.nio.file.*;

public class MobAITweaks {
	/** A JSON boolean as a Boolean, another value as itself, an absent key as null. */
	public static Object getModConfigValue(String key) {
		try {
			Path file = Path.of(System.getProperty("user.dir"), "config/mobaitweaks.json");
			JsonElement value = new JsonParser().parse(Files.readString(file)).getAsJsonObject().get(key);
			return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean() ? value.getAsBoolean() : value;
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
	}
}
