// Stand-in for the Bukkit API: the data value of a block state.
package org.bukkit.material;

/**
 * Unlike Bukkit's, it has no material type.
 */
public class MaterialData {
    private final byte data;

    public MaterialData(byte data) {
        this.data = data;
    }

    public byte getData() {
        return data;
    }
}
