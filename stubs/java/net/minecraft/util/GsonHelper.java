// Stand-in for Minecraft's GsonHelper.
package net.minecraft.util;

import com.google.gson.*;
import com.google.gson.stream.JsonReader;

import java.io.*;

public final class GsonHelper {
    public static <T> T fromJson(Gson gson, Reader reader, Class<T> type) {
        try {
            return gson.getAdapter(type).read(new JsonReader(reader));
        } catch (IOException e) {
            throw new JsonParseException(e);
        }
    }
}
