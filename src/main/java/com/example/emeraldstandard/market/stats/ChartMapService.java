/*
 * Produces filled-map items that draw a material's price history as a green line. Each map gets a
 * fresh view whose default renderers are removed and replaced by one that draws once, fetching the
 * history from the market service. The drawing fills the 128×128 canvas white and optionally adds
 * axes and a four-line legend. It scales prices between the series' low and high onto the plot
 * area and joins consecutive points with Bresenham lines.
 */
package com.example.emeraldstandard.market.stats;

import com.example.emeraldstandard.market.MarketService;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.map.MinecraftFont;
import org.bukkit.plugin.Plugin;

/** Filled maps that draw a material's price history as a line scaled to its low..high range. */
public final class ChartMapService {
    /**
     * Plot bounds in map pixels on the 128×128 canvas; the top bound depends on whether the legend
     * is drawn.
     */
    private static final int LEFT = 6, RIGHT = 122, BOTTOM = 121;
    private final MarketService market;

    public ChartMapService(Plugin plugin, MarketService market) {
        this.market = market;
    }

    public ItemStack createChartMap(Material mat, boolean axes, boolean legend) {
        MapView view = Bukkit.createMap(Bukkit.getWorlds().get(0));
        // The renderer list is copied before removal so the view is not changed while being
        // iterated, and the default renderers no longer draw world terrain.
        new ArrayList<>(view.getRenderers()).forEach(view::removeRenderer);
        view.addRenderer(new MapRenderer() {
            // render is called repeatedly; the flag makes the history be read and drawn only on
            // the first call.
            private boolean done;
            @Override public void render(MapView v, MapCanvas canvas, Player p) {
                if (done) return;
                done = true;
                draw(canvas, mat, market.history(mat), axes, legend);
            }
        });
        ItemStack item = new ItemStack(Material.FILLED_MAP);
        MapMeta meta = (MapMeta) item.getItemMeta();
        meta.setMapView(view);
        meta.displayName(Component.text("Chart: " + mat.name(), NamedTextColor.YELLOW));
        item.setItemMeta(meta);
        return item;
    }

    private static void draw(MapCanvas c, Material mat, List<MarketService.PricePoint> hist, boolean axes, boolean legend) {
        for (int x = 0; x < 128; x++) for (int y = 0; y < 128; y++) c.setPixelColor(x, y, Color.WHITE);
        // With the legend, rows 0 to 41 are kept for its four text lines at y 2, 12, 22 and 32.
        int top = legend ? 42 : 6;
        // An empty history gives lo = hi = 0; the loop below then draws nothing.
        long lo = hist.stream().mapToLong(MarketService.PricePoint::priceCents).min().orElse(0), hi = hist.stream().mapToLong(MarketService.PricePoint::priceCents).max().orElse(0);
        if (axes) {
            line(c, LEFT, top, LEFT, BOTTOM, Color.BLACK);
            line(c, LEFT, BOTTOM, RIGHT, BOTTOM, Color.BLACK);
        }
        int px = -1, py = -1;
        for (int i = 0; i < hist.size(); i++) {
            // Points spread evenly from LEFT + 2 to RIGHT, e.g. three points land at x = 8, 8 +
            // 114/2 = 65 and 122; a single point is centred.
            int x = hist.size() == 1 ? (LEFT + RIGHT) / 2 : LEFT + 2 + i * (RIGHT - LEFT - 2) / (hist.size() - 1);
            // The low maps to BOTTOM - 2 = 119 and the high to top, e.g. with the legend the high
            // lands at 119 - 77 = 42; a flat series is drawn at mid-height.
            int y = hi == lo ? (top + BOTTOM) / 2 : (int) (BOTTOM - 2 - (hist.get(i).priceCents() - lo) * (BOTTOM - 2 - top) / (hi - lo));
            // The first point has no predecessor, so it is plotted as a one-pixel line.
            if (px < 0) line(c, x, y, x, y, Color.GREEN); else line(c, px, py, x, y, Color.GREEN);
            px = x; py = y;
        }
        if (legend) {
            // An empty history passes null to moneyN instead of the placeholder zero bounds.
            boolean none = hist.isEmpty();
            c.drawText(2, 2, MinecraftFont.Font, mat.name());
            c.drawText(2, 12, MinecraftFont.Font, "low " + MarketStatsGui.moneyN(none ? null : lo));
            c.drawText(2, 22, MinecraftFont.Font, "high " + MarketStatsGui.moneyN(none ? null : hi));
            c.drawText(2, 32, MinecraftFont.Font, "last " + MarketStatsGui.moneyN(none ? null : hist.get(hist.size() - 1).priceCents()));
        }
    }

    /** Bresenham line. */
    private static void line(MapCanvas c, int x0, int y0, int x1, int y1, Color col) {
        // Integer Bresenham: err tracks the offset from the true line, and each step advances x, y
        // or both depending on 2 * err.
        int dx = Math.abs(x1 - x0), dy = -Math.abs(y1 - y0), sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1, err = dx + dy;
        while (true) {
            c.setPixelColor(x0, y0, col);
            if (x0 == x1 && y0 == y1) return;
            int e2 = 2 * err;
            if (e2 >= dy) { err += dy; x0 += sx; }
            if (e2 <= dx) { err += dx; y0 += sy; }
        }
    }
}
