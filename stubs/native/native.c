/* Stand-in for the game's C++ engine (libnative.so, loaded by com.seldera.gear.GameLoop).
 * The engine is not rebuilt here; this file implements the Java side's native methods. */
