// Stand-in for the Paper server API: a stack of items with optional meta, and its byte form.
package org.bukkit.inventory;

import java.io.*;
import java.util.*;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.*;
import org.bukkit.*;
import org.bukkit.inventory.meta.*;
import org.bukkit.persistence.*;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }
    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    /**
     * Only filled maps get a special meta here; Bukkit gives each type its own meta class, such as
     * damage or book meta.
     */
    public ItemMeta getItemMeta() { return type.isAir() ? null : meta != null ? meta.clone() : type == Material.FILLED_MAP ? new MapMeta() : new ItemMeta(); }
    public boolean setItemMeta(ItemMeta m) { meta = m == null ? null : m.clone(); return true; }
    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }
    public boolean isSimilar(ItemStack o) { return o != null && o.type == type && Objects.equals(hasItemMeta() ? meta : null, o.hasItemMeta() ? o.meta : null); }
    public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }
    public int hashCode() { return Objects.hash(type, amount); }
    public ItemStack clone() { ItemStack c = new ItemStack(type, amount); c.setItemMeta(meta); return c; }

    /** Type, amount, name and lore ("rgb|plain text"), PDC (LONG and STRING values) and map id. */
    public byte[] serializeAsBytes() {
        // Unlike Paper, whose bytes keep the whole item, only the listed parts survive: other text
        // styling, including colours of child components, is dropped.
        ItemMeta m = hasItemMeta() ? meta : new ItemMeta();
        Map<String, Object> pdc = new HashMap<>();
        PersistentDataContainer c = m.getPersistentDataContainer();
        c.getKeys().forEach(k -> pdc.put(k.toString(), c.has(k, PersistentDataType.LONG) ? c.get(k, PersistentDataType.LONG) : c.get(k, PersistentDataType.STRING)));
        ArrayList<String> lore = new ArrayList<>(m.hasLore() ? m.lore().stream().map(ItemStack::enc).toList() : List.of());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new Object[] {type.name(), amount, enc(m.displayName()), lore, pdc, m instanceof MapMeta mm && mm.getMapView() != null ? mm.getMapView().getId() : -1});
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    @SuppressWarnings("unchecked")
    public static ItemStack deserializeBytes(byte[] data) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            Object[] o = (Object[]) in.readObject();
            ItemStack s = new ItemStack(Material.valueOf((String) o[0]), (Integer) o[1]);
            ItemMeta m = s.getItemMeta();
            m.displayName(dec((String) o[2]));
            m.lore(((List<String>) o[3]).stream().map(ItemStack::dec).toList());
            ((Map<String, Object>) o[4]).forEach((k, v) -> {
                NamespacedKey key = new NamespacedKey(k.substring(0, k.indexOf(':')), k.substring(k.indexOf(':') + 1));
                if (v instanceof Long l) m.getPersistentDataContainer().set(key, PersistentDataType.LONG, l);
                else m.getPersistentDataContainer().set(key, PersistentDataType.STRING, (String) v);
            });
            if (m instanceof MapMeta mm) mm.setMapView(Bukkit.getMap((Integer) o[5]));
            s.setItemMeta(m);
            return s;
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String enc(Component c) { return c == null ? null : (c.color() == null ? -1 : c.color().value()) + "|" + Server.text(c); }
    private static Component dec(String s) {
        if (s == null) return null;
        int rgb = Integer.parseInt(s.substring(0, s.indexOf('|')));
        return Component.text(s.substring(s.indexOf('|') + 1), rgb < 0 ? null : NamedTextColor.namedColor(rgb) != null ? NamedTextColor.namedColor(rgb) : TextColor.color(rgb));
    }
}
