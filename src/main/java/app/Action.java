package app;

/**
 * A script action step; a sequence is itself an Action holding the steps it runs in order
 */
public final class Action {

	// Returned by current() when the cursor is out of range: type 0 ends the run
	private static final Action none = new Action();

	// Step type and its parameters
	public int type;
	public int[] args;

	// Whether the step is polled in the same frame it starts, and the index of the step that follows
	// it (-1 ends the sequence)
	public boolean chained;
	public short next;

	// Sequence: the steps, the current step and whether it has started (0 not yet, 1 started)
	public Action[] items;
	private int cursor;
	public byte state;

	// ---------------- Methods ----------------

	public Action() {
	}

	public Action(int type) {
		this.type = type;
	}

	public static Action newSequence(int n) {
		final Action sequence = new Action();
		sequence.items = new Action[n];
		return sequence;
	}

	public void setItem(int i, Action a) {
		items[i] = a;
	}

	public Action current() {
		return (cursor < items.length) ? items[cursor] : none;
	}

	// Mark the current step as started; the cursor stays where it is
	public void markStarted() {
		state = 1;
	}

	public void jumpTo(int i) {
		cursor = i;
		state = 0;
	}

	public void reset() {
		jumpTo(0);
	}
}
