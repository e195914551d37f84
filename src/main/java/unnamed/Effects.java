/*
 * More names for EffectFactory calls. The first three empty every emitter and particle slot
 * through clear, and the rest forward to the particle, emitter and burst overloads of spawn.
 */
package unnamed;

public class Effects extends EffectFactory {
	public static void initEffects() { clear(); }
	public static void refreshEffects() { clear(); }
	public static void apply() { clear(); }

	public static void spawnParticle(int kind, int life, int group, int x, int y, int vx, int vy, int sheet, int row, int frame) {
		spawn(kind, life, group, x, y, vx, vy, sheet, row, frame);
	}
	/**
	 * Returns the emitter's offset in slots, or -1 when both emitters are busy.
	 */
	public static short createTimedEffect(int kind, int lifetime, int group, int x, int y, int interval, int param) {
		return spawn(kind, lifetime, group, x, y, interval, param);
	}
	public static void createEffect(int pattern, int group, int x, int y, int n, int life) { spawn(pattern, group, x, y, n, life); }
}
