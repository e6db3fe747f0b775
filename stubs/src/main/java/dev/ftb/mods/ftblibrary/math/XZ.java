// Stand-in for FTB Library's pair of x and z coordinates.
package dev.ftb.mods.ftblibrary.math;

public record XZ(int x, int z) {
}
