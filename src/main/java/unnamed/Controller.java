/*
 * The stage's script and task-UI engine, held in Dice.taskEngine. Dice.onServerMessage makes a
 * fresh one for every stage (resource type 1) with empty tables. It holds the task UIs (EtfFiles)
 * that the stage package, the server (resource type 2) and the taskui_data store hand it, one row
 * per task in eight parallel tables. Events wait with hasTask until the task for their code is
 * there; while Config.taskShown (or Config.miniGameOpen) is set, update runs that task for one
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
	public int selectedRow = -1;
	public Random random;

	// One row per held task, all eight the same length.
	public Object[] entryLabels;    // String[]: entry labels (EtfFile.strings)
	public Object[] entryBlobs;  // Object[]: the entries' code blobs (EtfFile.blobs)
	public Object[] entryIds;    // int[]: the entries' ids (EtfFile.ids)
	public short[] taskIds;   // task id
	public String[] taskTitles;     // title
	public Object[] results;   // Integer: chosen entry, null while unanswered
	public Object[] pending;   // Boolean.TRUE: the answer is not yet in a snapshot
	public Object[] shownValues;    // Integer: Config.taskValue when the task was last shown

	private boolean skipFrames;
	// Id of the task shown last frame, -1 none; a different one starts with the cursor at 0.
	private int shownId = -1;

	/**
	 * True when a task with this id is held. Unless peek is set, that task is also the one the
	 * next update runs.
	 */
	public boolean hasTask(int code, boolean peek) {
		for (int i = 0; i < taskIds.length; i++) {
			if (taskIds[i] == code) {
				if (!peek) {
					selectedRow = i;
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
		int n = taskIds.length;
		short[] ids = new short[n + 1];
		System.arraycopy(taskIds, 0, ids, 0, n);
		ids[n] = task.version;
		taskIds = ids;
		String[] titles = new String[n + 1];
		System.arraycopy(taskTitles, 0, titles, 0, n);
		titles[n] = task.title;
		taskTitles = titles;
		entryLabels = append(entryLabels, task.strings);
		entryBlobs = append(entryBlobs, task.blobs);
		entryIds = append(entryIds, task.ids);
		results = append(results, null);
		pending = append(pending, null);
		shownValues = append(shownValues, null);
	}

	/**
	 * Runs the selected task's UI for one frame: moves the cursor, or chooses or closes. Closing
	 * clears Config.taskShown and Config.miniGameOpen. The argument is not read (every caller
	 * passes false).
	 */
	public void update(boolean unused) {
		if (selectedRow < 0 || selectedRow >= taskIds.length) {
			close();
			return;
		}
		if (taskIds[selectedRow] != shownId) {
			shownId = taskIds[selectedRow];
			Config.cursorRow = 0;
			shownValues[selectedRow] = new Integer(Config.taskValue);
		}
		int entries = ((int[]) entryIds[selectedRow]).length;
		if (Dice.wasKeyPressed(0, true) && Config.cursorRow > 0) {
			Config.cursorRow--;
		} else if (Dice.wasKeyPressed(1, true) && Config.cursorRow < entries - 1) {
			Config.cursorRow++;
		} else if (Dice.wasKeyPressed(4, true) || Dice.wasKeyPressed(9, true)) {
			results[selectedRow] = new Integer(Config.cursorRow);
			pending[selectedRow] = Boolean.TRUE;
			close();
		} else if (Dice.wasKeyPressed(10, true)) {
			Config.cursorRow = -1;
			close();
		}
	}

	private void close() {
		Config.taskShown = false;
		Config.miniGameOpen = false;
		selectedRow = -1;
		shownId = -1;
		Dice.clearKeyState();
	}

	/**
	 * Draws the selected task: the title, then one row per entry with the cursor row in yellow,
	 * the colour of the game's other selections.
	 */
	public void draw(Graphics g) {
		if (selectedRow < 0 || selectedRow >= taskIds.length) {
			return;
		}
		String[] labels = (String[]) entryLabels[selectedRow];
		int entries = ((int[]) entryIds[selectedRow]).length;
		Object[] rows = new Object[entries + 1];
		rows[0] = taskTitles[selectedRow];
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
	 * The script state: short row count, then per task short id, int Config.taskValue it was
	 * shown with (0 if never), int chosen entry id (-1 none), short blob length and the chosen
	 * entry's code blob. Marks every answer as sent.
	 */
	public byte[] snapshot() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeShort(taskIds.length);
			for (int i = 0; i < taskIds.length; i++) {
				out.writeShort(taskIds[i]);
				out.writeInt(shownValues[i] == null ? 0 : ((Integer) shownValues[i]).intValue());
				if (results[i] == null) {
					out.writeInt(-1);
					out.writeShort(0);
				} else {
					int k = ((Integer) results[i]).intValue();
					byte[] blob = (byte[]) ((Object[]) entryBlobs[i])[k];
					out.writeInt(((int[]) entryIds[i])[k]);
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
