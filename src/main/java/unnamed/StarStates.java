package unnamed;

/**
 * States of the Astronomy stars (type 26): 0 idle, 1 rejected, 2 blinking (transient), 3 lit.
 */
public class StarStates extends GameState {

	/**
	 * Sets the star's state at +10 and keeps the one before it at +11 (unless that was the
	 * transient 2, which returns to +11 when its animation ends), then starts the sheet-1
	 * animation and updates the bounds.
	 */
	public static void setState(int star, short state) {
		short old = heap[star + 10];
		if (old != 2) {
			heap[star + 11] = old;
		}
		heap[star + 10] = state;
		// For state 0 the sequence stays at -32768, so an idle star gets no animation.
		int seq = -32768;
		int step = 0;
		if (state == 3) {
			// A star that lights up plays sequence 0 from the start; one already lit (or coming
			// back from a blink) shows its last step.
			seq = 0;
			if (old == 2 || old == 3) {
				// Step 4 shows the lit star at once without replaying sequence 0.
				step = 4;
			}
		} else if (state != 0) {
			seq = 1;
		}
		expandClip(star);
		Util.setSpriteTarget(1, star, seq, step);
		// The bounds follow the frame chosen by +5 and +6, drawn at +8, +9.
		Util.copyTransformedRect(heap, star, 1, Background.mapPoint(1, heap[star + 5], heap[star + 6]), heap[star + 8], heap[star + 9]);
	}
}
