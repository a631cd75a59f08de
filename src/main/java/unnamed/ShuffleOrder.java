/*
 * Holds a play order of indices and the win counts of the current round, reading stageMode from
 * GameCanvas2's shared state. setMode resets the counters and builds the order for a mode.
 * nextIndex returns the current entry, or a random one in stage modes 1 to 3, and tick turns the
 * win counts into a result code and moves orderIndex on.
 */
package unnamed;

public final class ShuffleOrder {
	
	public int turnCount;
	public int leftWins;
	public int rightWins;
	public int[] order = {0, 1, 2, 3, 4, 5, 6, 7};
	public int orderIndex = 0;
	public boolean shuffled;
	
	private void reset() {
		turnCount = 0;
		leftWins = 0;
		rightWins = 0;
		// Besides the local counters, this also clears the score and win count in GameCanvas2's
		// state.
		GameCanvas2.getInstance().state.score = 0;
		GameCanvas2.getInstance().state.winCount = 0;
	}
	
	public final int nextIndex() {
		if (GameCanvas2.getInstance().state.stageMode == 1 || GameCanvas2.getInstance().state.stageMode == 2 || GameCanvas2.getInstance().state.stageMode == 3)
			return order[GameUtils.randomInt(0, order.length - 1)];
		else
			return order[orderIndex];
	}
	
	public final int tick() {
		// Stage mode 1 needs one win on a side; every other mode needs two.
		int leftWinsNeeded = GameCanvas2.getInstance().state.stageMode == 1 ? 1 : 2;
		int rightWinsNeeded = GameCanvas2.getInstance().state.stageMode == 1 ? 1 : 2;
		// The return codes are: -1 no result yet, 0 leftWins reached its target, 1 rightWins
		// reached its target, 2 leftWins reached it on the last order entry. Mode 4 returns 0
		// without advancing, and mode 1 advances without checking for the end of the order.
		if (leftWins >= leftWinsNeeded) {
			if (GameCanvas2.getInstance().state.stageMode == 4)
				return 0;
			if (GameCanvas2.getInstance().state.stageMode == 1) {
				orderIndex++;
			} else {
				if (orderIndex >= order.length - 1)
					return 2;
				orderIndex++;
			}
			return 0;
		} else if (rightWins >= rightWinsNeeded) {
			return 1;
		} else {
			return -1;
		}
	}
	
	public final void setMode(int mode, int depth) {
		reset();
		// A mode not handled below keeps the previous order, while orderIndex is still reset to 0.
		int[] orderCopy = new int[7];
		orderIndex = 0;
		switch (mode) {
			case -1:
				shuffled = true;
				orderCopy = null;
				// Depth picks a subset of indices to shuffle: up to 1, 2 or 3, up to 5, or exactly
				// 6.
				if (depth <= 1) {
					int[] copyOfOrder = {2, 3, 4, 5};
					orderCopy = copyOfOrder;
				} else if (depth > 1 && depth <= 3) {
					int[] copyOfOrder = {0, 1, 4, 5};
					orderCopy = copyOfOrder;
				} else if (depth > 3 && depth <= 5) {
					int[] copyOfOrder = {2, 3, 0, 1};
					orderCopy = copyOfOrder;
				} else if (depth == 6) {
					int[] copyOfOrder = {2, 3, 4, 5, 0, 1};
					orderCopy = copyOfOrder;
				}
				GameUtils.shuffle(orderCopy);
				order = orderCopy;
				break;
			case 0:
				/* shuffle the first entries, the last one is always 6 */
				shuffled = true;
				// Indices 0 to 5 are shuffled, and 6 is then appended as the fixed last entry.
				orderCopy = new int[6];
				for (int i = 0; i < orderCopy.length; i++)
					orderCopy[i] = i;
				GameUtils.shuffle(orderCopy);
				order = new int[7];
				for (int i = 0; i < orderCopy.length; i++)
					order[i] = orderCopy[i];
				order[6] = 6;
				break;
			case 1:
				shuffled = true;
				for (int i = 0; i < orderCopy.length; i++)
					orderCopy[i] = i;
				order = orderCopy;
				break;
			case 2:
				shuffled = false;
				for (int i = 0; i < orderCopy.length; i++)
					orderCopy[i] = i;
				order = orderCopy;
				break;
			case 3:
				shuffled = false;
				for (int i = 0; i < orderCopy.length; i++)
					orderCopy[i] = i;
				order = orderCopy;
				break;
			case 4:
				shuffled = false;
				// Mode 4 uses a one-entry order that holds only index 4.
				int[] copyOfOrder = new int[1];
				for (int i = 0; i < copyOfOrder.length; i++)
					copyOfOrder[i] = 4;
				order = copyOfOrder;
				break;
		}
	}
}
