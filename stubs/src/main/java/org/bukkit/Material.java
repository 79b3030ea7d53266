// Stand-in for the Paper API: the item types the plug-in uses.
package org.bukkit;

public enum Material {
    NAME_TAG, PLAYER_HEAD, WRITABLE_BOOK, BARRIER, ARROW, FEATHER, BOOK
}
