// Stand-in for the Bukkit API: the state of a sign block, with its four lines.
package org.bukkit.block;

public class Sign extends BlockState {
    private final String[] lines;

    public Sign(Block block) {
        super(block);
        lines = block.getWorld().getSignLines(block.getX(), block.getY(), block.getZ());
    }

    public String getLine(int index) {
        return lines[index];
    }

    public void setLine(int index, String line) {
        lines[index] = line;
    }

    @Override
    public boolean update() {
        super.update();
        getWorld().setSignLines(getX(), getY(), getZ(), lines);
        return true;
    }
}
