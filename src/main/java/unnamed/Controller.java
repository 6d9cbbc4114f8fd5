/*
 * The stage's script and task-UI engine, held in Dice.taskEngine. Dice.onServerMessage makes a
 * fresh one for every stage (resource type 1) with empty tables. It holds the task UIs (EtfFiles)
 * that the stage package, the server (resource type 2) and the taskui_data store hand it, one row
 * per task in eight parallel tables. Events wait with hasTask until the task for their code is
 * there; while Config.animating (or Config.exitRequested2) is set, update runs that task for one
 * frame: draw shows its title and one row per code-table entry (labelled by the string table),
 * the up and down keys move Config.cursorRow, fire or the left soft key chooses the entry and the
 * right soft key closes with no choice (cursorRow -1). The client runs no task code: the chosen
 * entry's id and code blob are the task's answer, step raises snapshotPending once per frame while
 * an answer is unsent, and snapshot packs the held tasks and their answers into the bytes that
 * packet 0x37 carries.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Controller {

	// Ids below taskIdStart are tasks the player accepts (only a message shows); ids from
	// taskIdStart up to but excluding taskIdEnd are task UIs kept in the taskui_data store. The
	// event codes (ItemInfo.LAYOUT) run from 30001 to 30029.
	public static final int taskIdStart = 30000;
	public static final int taskIdEnd = 31000;
	// Cleared by Dice at the start of every frame; when set at its end, snapshot() goes out in
	// packet 0x37.
	public static boolean snapshotPending;

	// The stage's script bytes; Dice drops them once the stage has been entered.
	public byte[] scriptData;
	// Row of the task the next update runs; -1 none.
	public int state = -1;
	public Random random;

	// One row per held task, all eight the same length.
	public Object[] values;    // String[]: entry labels (EtfFile.strings)
	public Object[] handlers;  // Object[]: the entries' code blobs (EtfFile.blobs)
	public Object[] params;    // int[]: the entries' ids (EtfFile.ids)
	public short[] counters;   // task id
	public String[] texts;     // title
	public Object[] results;   // Integer: chosen entry, null while unanswered
	public Object[] pending;   // Boolean.TRUE: the answer is not yet in a snapshot
	public Object[] extras;    // Integer: Config.experience when the task was last shown

	private boolean skipFrames;
	// Id of the task shown last frame, -1 none; a different one starts with the cursor at 0.
	private int shownId = -1;

	/**
	 * True when a task with this id is held. Unless peek is set, that task is also the one the
	 * next update runs.
	 */
	public boolean hasTask(int code, boolean peek) {
		for (int i = 0; i < counters.length; i++) {
			if (counters[i] == code) {
				if (!peek) {
					state = i;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds a task UI as a new row; an id already held is left as it is. The task's id is the
	 * EtfFile's header short read as version.
	 */
	public void addTask(EtfFile task) {
		if (hasTask(task.version, true)) {
			return;
		}
		int n = counters.length;
		short[] ids = new short[n + 1];
		System.arraycopy(counters, 0, ids, 0, n);
		ids[n] = task.version;
		counters = ids;
		String[] titles = new String[n + 1];
		System.arraycopy(texts, 0, titles, 0, n);
		titles[n] = task.title;
		texts = titles;
		values = append(values, task.strings);
		handlers = append(handlers, task.blobs);
		params = append(params, task.ids);
		results = append(results, null);
		pending = append(pending, null);
		extras = append(extras, null);
	}

	/**
	 * Runs the selected task's UI for one frame: moves the cursor, or chooses or closes. Closing
	 * clears Config.animating and Config.exitRequested2. The argument is not read (every caller
	 * passes false).
	 */
	public void update(boolean unused) {
		if (state < 0 || state >= counters.length) {
			close();
			return;
		}
		if (counters[state] != shownId) {
			shownId = counters[state];
			Config.cursorRow = 0;
			extras[state] = new Integer(Config.experience);
		}
		int entries = ((int[]) params[state]).length;
		if (Dice.wasKeyPressed(0, true) && Config.cursorRow > 0) {
			Config.cursorRow--;
		} else if (Dice.wasKeyPressed(1, true) && Config.cursorRow < entries - 1) {
			Config.cursorRow++;
		} else if (Dice.wasKeyPressed(4, true) || Dice.wasKeyPressed(9, true)) {
			results[state] = new Integer(Config.cursorRow);
			pending[state] = Boolean.TRUE;
			close();
		} else if (Dice.wasKeyPressed(10, true)) {
			Config.cursorRow = -1;
			close();
		}
	}

	private void close() {
		Config.animating = false;
		Config.exitRequested2 = false;
		state = -1;
		shownId = -1;
		Dice.clearKeyState();
	}

	/**
	 * Draws the selected task: the title, then one row per entry with the cursor row in yellow,
	 * the colour of the game's other selections.
	 */
	public void draw(Graphics g) {
		if (state < 0 || state >= counters.length) {
			return;
		}
		String[] labels = (String[]) values[state];
		int entries = ((int[]) params[state]).length;
		Object[] rows = new Object[entries + 1];
		rows[0] = texts[state];
		for (int k = 0; k < entries; k++) {
			rows[k + 1] = k < labels.length ? labels[k] : "";
		}
		Hashtable colours = new Hashtable();
		colours.put(new Integer(Config.cursorRow + 1), new Integer(0xffff00));
		g.setFont(Config.font);
		Config.drawMenu(g, -1, -1, rows, colours, null, 3);
	}

	/**
	 * One script step per frame (Dice.runScript): asks for a snapshot while an answer is unsent.
	 * Does nothing while frames are skipped.
	 */
	public void step() {
		if (skipFrames) {
			return;
		}
		for (int i = 0; i < pending.length; i++) {
			if (pending[i] != null) {
				snapshotPending = true;
			}
		}
	}

	public void setSkipFrames(boolean skip) {
		skipFrames = skip;
	}

	/**
	 * The script state: short row count, then per task short id, int Config.experience it was
	 * shown with (0 if never), int chosen entry id (-1 none), short blob length and the chosen
	 * entry's code blob. Marks every answer as sent.
	 */
	public byte[] snapshot() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeShort(counters.length);
			for (int i = 0; i < counters.length; i++) {
				out.writeShort(counters[i]);
				out.writeInt(extras[i] == null ? 0 : ((Integer) extras[i]).intValue());
				if (results[i] == null) {
					out.writeInt(-1);
					out.writeShort(0);
				} else {
					int k = ((Integer) results[i]).intValue();
					byte[] blob = (byte[]) ((Object[]) handlers[i])[k];
					out.writeInt(((int[]) params[i])[k]);
					out.writeShort(blob.length);
					out.write(blob);
				}
				pending[i] = null;
			}
		} catch (IOException e) {
		}
		return bytes.toByteArray();
	}

	/**
	 * A copy of the array without entry index.
	 */
	public static Object[] removeAt(Object[] array, int index) {
		Object[] copy = new Object[array.length - 1];
		System.arraycopy(array, 0, copy, 0, index);
		System.arraycopy(array, index + 1, copy, index, array.length - index - 1);
		return copy;
	}

	public static String[] removeAt(String[] array, int index) {
		String[] copy = new String[array.length - 1];
		System.arraycopy(array, 0, copy, 0, index);
		System.arraycopy(array, index + 1, copy, index, array.length - index - 1);
		return copy;
	}

	private static Object[] append(Object[] array, Object value) {
		Object[] copy = new Object[array.length + 1];
		System.arraycopy(array, 0, copy, 0, array.length);
		copy[array.length] = value;
		return copy;
	}
}
