// Stand-in for the Paper server API: a 128x128 map canvas; drawText records the text beside the pixels.
package org.bukkit.map;

import java.awt.Color;
import java.util.*;

public class MapCanvas {
    private final Color[] pixels = new Color[128 * 128];
    private final List<String> texts = new ArrayList<>();
    public MapCanvas(MapView view) {}
    public void setPixelColor(int x, int y, Color color) { if (x >= 0 && y >= 0 && x < 128 && y < 128) pixels[y * 128 + x] = color; }
    public Color getPixelColor(int x, int y) { return x >= 0 && y >= 0 && x < 128 && y < 128 ? pixels[y * 128 + x] : null; }
    public void drawText(int x, int y, MapFont font, String text) { texts.add(x + "," + y + ": " + text); }
    public List<String> texts() { return texts; }
}
