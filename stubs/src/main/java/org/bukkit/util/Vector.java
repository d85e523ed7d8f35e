/* Stand-in for the Bukkit API type org.bukkit.util.Vector, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.util;

/** A velocity or offset; MailboxGUI only sets a zero velocity on its marker items. */
public class Vector {
    private final double x;
    private final double y;
    private final double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
