package tamir.simpleaddons.core.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/** The one Gson used for config.json, the data files and deep copies. */
public final class Json {

    /** Field names as keys; NaN and infinities are written rather than refused. */
    public static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .serializeSpecialFloatingPointValues()
            .create();

    private Json() {
    }
}
