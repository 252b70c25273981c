// Stand-in for the Paper server API: item meta of a filled map.
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public class MapMeta extends ItemMeta {
    private MapView view;
    public MapView getMapView() { return view; }
    public void setMapView(MapView view) { this.view = view; }
    public boolean isEmpty() { return super.isEmpty() && view == null; }
    public MapMeta clone() { return (MapMeta) super.clone(); }
    public boolean equals(Object o) { return super.equals(o) && view == ((MapMeta) o).view; }
}
