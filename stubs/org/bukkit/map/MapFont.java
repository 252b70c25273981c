// Stand-in for the Paper server API: a map font.
package org.bukkit.map;

public class MapFont {}
