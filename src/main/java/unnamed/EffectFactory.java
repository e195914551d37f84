package unnamed;

/**
 * Particles and emitters in one short table (GameState.shortTable), run and drawn by the type-13
 * object of their group (GameState). Emitters: 2 x 8 shorts from emitterBase: kind (-1 = free),
 * group, reload timer, lifetime (-1024 = endless), x, y, interval, param. Particles: 10 shorts
 * each from offset: kind (-1 = free), life, group, x << 6, y << 6, vx, vy, sheet, row (-32768 =
 * none), frame. first and end bound the used particles relative to offset.
 */
public class EffectFactory extends Util {
	public static short[] table, slots;
	public static int start, pos, limit;
	public static int emitterBase, offset;
	public static int count, first, end;
	public static int active;

	private static final int EMITTERS = 2;

	public static void load() {
	}

	/**
	 * Takes the layout set in GameMain stage 12: emitters from start (0) and particles from limit
	 * (16). With the 1616-short table that leaves (1616 - 16) / 10 = 160 particle slots.
	 */
	public static void build() {
		slots = table;
		emitterBase = start;
		offset = limit;
		clear();
	}

	public static void clear() {
		// The null check lets clear run before build has handed over a table.
		if (slots == null) {
			return;
		}
		for (int e = 0; e < EMITTERS; e++) {
			// Emitter e starts at emitterBase + e * 8, so with base 0 the two emitters start at 0
			// and 8. Only the kind short is reset to mark the slot free.
			slots[emitterBase + (e << 3)] = -1;
		}
		// Only the kind short of each 10-short particle is set to -1. The other fields keep stale
		// values until the slot is reused.
		for (int p = offset; p < slots.length; p += 10) {
			slots[p] = -1;
		}
		count = 0;
		first = 0;
		end = 0;
	}

	/**
	 * One particle; x, y and the speeds carry 6 fractional bits. Dropped when the table is full.
	 */
	public static void spawn(int kind, int life, int group, int x, int y, int vx, int vy, int sheet, int row, int frame) {
		int slot = 0;
		int size = slots.length - offset;
		// First-fit scan. slot is relative to offset and always a multiple of 10.
		while (slot < size && slots[offset + slot] != -1) {
			slot += 10;
		}
		// No free slot was found, so the particle is dropped and count is unchanged.
		if (slot >= size) {
			return;
		}
		int p = offset + slot;
		slots[p] = (short) kind;
		slots[p + 1] = (short) life;
		slots[p + 2] = (short) group;
		// Positions are stored as shorts with 6 fractional bits, so only pixels -512..511 fit. For
		// example 240 << 6 = 15360.
		slots[p + 3] = (short) x;
		slots[p + 4] = (short) y;
		slots[p + 5] = (short) vx;
		slots[p + 6] = (short) vy;
		slots[p + 7] = (short) sheet;
		slots[p + 8] = (short) row;
		slots[p + 9] = (short) frame;
		// first and end only widen here. After a spawn into an empty table they restart around
		// that one slot, e.g. slot 30 gives first 30 and end 40.
		if (count == 0) {
			first = slot;
			end = slot + 10;
		} else {
			if (slot < first) {
				first = slot;
			}
			if (slot + 10 > end) {
				end = slot + 10;
			}
		}
		count++;
	}

	/**
	 * An emitter (x, y in pixels); returns its handle, or -1 when both are busy.
	 */
	public static short spawn(int kind, int lifetime, int group, int x, int y, int interval, int param) {
		// The handle returned is the absolute index into slots, so 0 or 8 when emitterBase is 0.
		for (int e = emitterBase; e < emitterBase + (EMITTERS << 3); e += 8) {
			if (slots[e] == -1) {
				slots[e] = (short) kind;
				slots[e + 1] = (short) group;
				// The reload timer starts at 0 for every new emitter.
				slots[e + 2] = 0;
				slots[e + 3] = (short) lifetime;
				slots[e + 4] = (short) x;
				slots[e + 5] = (short) y;
				slots[e + 6] = (short) interval;
				slots[e + 7] = (short) param;
				return (short) e;
			}
		}
		return -1;
	}

	/**
	 * A one-shot burst of n particles around (x, y) in pixels, living about life ms. Pattern 2:
	 * a ring of fading sparks; 3: sparks drifting up; 4: a shower falling under gravity; 5: a
	 * ring falling under gravity (fireworks); 6: a small splash thrown upwards.
	 */
	public static void spawn(int pattern, int group, int x, int y, int n, int life) {
		// Converts pixels to the 6-fractional-bit form the particles use: 100 px becomes 6400.
		x <<= 6;
		y <<= 6;
		for (int i = 0; i < n; i++) {
			// i * 512 / n spaces the particles evenly before the random jitter. For n = 8 the base
			// values step by 64.
			int angle = (i << 9) / n + Util.randomBelow(32);
			int speed = 2 + Math.abs(Util.randomBelow(3));
			// vx uses 128 - angle and vy uses angle, so the two components come from the same wave
			// a quarter-step apart.
			int vx = HelpScreen.waveOffset(128 - angle) * speed;
			int vy = HelpScreen.waveOffset(angle) * speed;
			// The bound passed is life / 4 + 1, so for life 800 the random cut is drawn with bound
			// 201.
			int t = life - Math.abs(Util.randomBelow((life >> 2) + 1));
			switch (pattern) {
			case 2:
				spawn(0, t, group, x, y, vx, vy, 7, 5, 0);
				break;
			case 3:
				// The x offset of -6..6 pixels is shifted into fixed point before it is added.
				spawn(0, t, group, x + (Util.randomCentered(-6, 6) << 6), y, Util.randomCentered(-16, 16), -48 - Math.abs(Util.randomBelow(32)), 7, 3, 0);
				break;
			case 4:
				// Subtracting 256 (4 << 6) gives every particle a strong upward start.
				spawn(1, t, group, x, y, vx, vy - 256, 7, 4, 0);
				break;
			case 5:
				spawn(1, t, group, x, y, vx, vy - 64, 7, 5, 0);
				break;
			default:
				// Shift binds looser than minus, so the whole sum is shifted: a random value of 2
				// gives (-4 - 2) << 6 = -384.
				spawn(1, t, group, x, y, Util.randomCentered(-3, 3) << 6, -4 - Math.abs(Util.randomBelow(4)) << 6, 7, 5, 0);
				break;
			}
		}
	}

	public static boolean isFinished(int h) {
		// A handle of -1 from a failed spawn counts as finished, so callers need no separate
		// check.
		return h == -1 || slots[h] == -1;
	}

	public static void remove(int h) {
		// Negative handles are ignored, so the -1 from a failed spawn can be passed here.
		if (h >= 0) {
			slots[h] = -1;
		}
	}

	/**
	 * The methods from here on only forward to spawn, remove or clear, with the arguments
	 * unchanged.
	 */
	public static void stopEffect(int h) { remove(h); }

	public static void spawnParticles(int kind, int life, int group, int x, int y, int vx, int vy, int sheet, int row, int frame) {
		spawn(kind, life, group, x, y, vx, vy, sheet, row, frame);
	}

	public static short startEffect(int kind, int lifetime, int group, int x, int y, int interval, int param) {
		return spawn(kind, lifetime, group, x, y, interval, param);
	}
	public static short playEffect(int kind, int lifetime, int group, int x, int y, int interval, int param) {
		return spawn(kind, lifetime, group, x, y, interval, param);
	}

	public static void playEffect(int pattern, int group, int x, int y, int n, int life) { spawn(pattern, group, x, y, n, life); }
	public static void spawnEffect(int pattern, int group, int x, int y, int n, int life) { spawn(pattern, group, x, y, n, life); }

	public static void reset() { clear(); }
	public static void clearEffects() { clear(); }
	public static void resetEffects() { clear(); }
	public static void refresh() { clear(); }
	public static void start() { clear(); }
	public static void startEffects() { clear(); }
	public static void updateEffects() { clear(); }
}
