package app.promo;

import abbi.io.abbisdk.ElementStyle;

public class StyleParser {
    public static ElementStyle parse(org.json.JSONObject json) { return new ElementStyle(); }
}
