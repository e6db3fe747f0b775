// Stand-in for the game's immutable 3D vector of doubles.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class Vec3 {
    public static final Vec3 f_82478_ = new Vec3(0, 0, 0);
    public final double f_82479_, f_82480_, f_82481_;

    public Vec3(double x, double y, double z) {
        f_82479_ = x;
        f_82480_ = y;
        f_82481_ = z;
    }

    public static Vec3 m_82539_(BlockPos pos) {
        return new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
    }

    public Vec3 m_82520_(double x, double y, double z) {
        return new Vec3(f_82479_ + x, f_82480_ + y, f_82481_ + z);
    }

    public Vec3 m_82549_(Vec3 other) {
        return m_82520_(other.f_82479_, other.f_82480_, other.f_82481_);
    }

    public Vec3 m_82546_(Vec3 other) {
        return m_82520_(-other.f_82479_, -other.f_82480_, -other.f_82481_);
    }

    public Vec3 m_82490_(double factor) {
        return new Vec3(f_82479_ * factor, f_82480_ * factor, f_82481_ * factor);
    }

    public double m_82526_(Vec3 other) {
        return f_82479_ * other.f_82479_ + f_82480_ * other.f_82480_ + f_82481_ * other.f_82481_;
    }

    public Vec3 m_82537_(Vec3 other) {
        return new Vec3(f_82480_ * other.f_82481_ - f_82481_ * other.f_82480_, f_82481_ * other.f_82479_ - f_82479_ * other.f_82481_,
                f_82479_ * other.f_82480_ - f_82480_ * other.f_82479_);
    }

    public double m_82556_() {
        return m_82526_(this);
    }

    public double m_82553_() {
        return Math.sqrt(m_82556_());
    }

    public double m_165925_() {
        return f_82479_ * f_82479_ + f_82481_ * f_82481_;
    }

    /** Unit vector, or zero when shorter than 1.0E-4. */
    public Vec3 m_82541_() {
        double length = m_82553_();
        // Returns a fresh zero vector rather than the shared f_82478_, unlike the game's Vec3,
        // which hands back its ZERO constant; the two are equal by equals but not the same object.
        return length < 1.0E-4 ? new Vec3(0, 0, 0) : m_82490_(1 / length);
    }

    public double m_82557_(Vec3 other) {
        return m_82546_(other).m_82556_();
    }

    public double m_82554_(Vec3 other) {
        return Math.sqrt(m_82557_(other));
    }

    public Vec3 m_165921_(Vec3 to, double t) {
        return new Vec3(f_82479_ + (to.f_82479_ - f_82479_) * t, f_82480_ + (to.f_82480_ - f_82480_) * t, f_82481_ + (to.f_82481_ - f_82481_) * t);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Vec3 v && Double.compare(v.f_82479_, f_82479_) == 0 && Double.compare(v.f_82480_, f_82480_) == 0
                && Double.compare(v.f_82481_, f_82481_) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(f_82479_) * 961 + Double.hashCode(f_82480_) * 31 + Double.hashCode(f_82481_);
    }

    @Override
    public String toString() {
        return "(" + f_82479_ + ", " + f_82480_ + ", " + f_82481_ + ")";
    }
}
