/*
 * Maps MIDP key events to 13 key slots. For each slot it keeps whether the key is held and whether
 * it was pressed since it was last consumed, so a press shorter than one frame is not lost.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class KeyState {

		private static boolean[] pressedKeys = new boolean[13]; // tracked key states
		private static boolean[] pendingKeys = new boolean[13]; // buffered key events

		/**
		 * Indices 0 to 6 are picked by game action. A matching key code then overrides them with
		 * slots 7 to 10.
		 */
		public static void setKeyState(boolean isDown, int gameAction, int keyCode) {
			int keyIndex = -1;
			
			switch (gameAction) {
				case -7: keyIndex = 6; break;
				case -6: keyIndex = 5; break;
				case Canvas.LEFT: keyIndex = 3; break;
				case Canvas.DOWN: keyIndex = 2; break;
				case Canvas.RIGHT: keyIndex = 1; break;
				case Canvas.FIRE: keyIndex = 4; break;
				case Canvas.UP: keyIndex = 0; break;
			}

			switch (keyCode) {
				case Canvas.KEY_NUM1: keyIndex = 7; break;
				case Canvas.KEY_NUM3: keyIndex = 8; break;
				case Canvas.KEY_NUM7: keyIndex = 9; break;
				case Canvas.KEY_NUM9: keyIndex = 10; break;
			}

			// Unmapped keys are ignored. A release clears the held flag but leaves the pending
			// flag set until consumeKey reads it.
			if (keyIndex >= 0) {
				pressedKeys[keyIndex] = isDown;
				if (isDown) {
					pendingKeys[keyIndex] = true;
				}
			}
		}

		/**
		 * A held key returns true. A released key returns true only when allowHold is set and the
		 * key was pressed since the last call. Every in-range call clears the pending flag, and
		 * out-of-range indices return false.
		 */
		public static boolean consumeKey(int keyIndex, boolean allowHold) {
			if (keyIndex <= -1) {
				return false;
			} else if (keyIndex < pressedKeys.length && keyIndex < pendingKeys.length) {
				if (!pressedKeys[keyIndex]) {
					if (!pendingKeys[keyIndex] || !allowHold) {
						pendingKeys[keyIndex] = false;
						return false;
					}
				}

				pendingKeys[keyIndex] = false;
				return true;
			} else {
				return false;
			}
		}

		public static void clearKeys() {
			for (int i = 0; i < 13; ++i) {
				pressedKeys[i] = false;
				pendingKeys[i] = false;
			}

		}
	}
