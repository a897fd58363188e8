/*
 * Routes popup-menu commands to PopupScreen and keeps per-menu state in an Object array. Command 0
 * builds the state and shows the options, 1 sets bounds, 2 paints and 3 stores the current
 * selection. Only command 0 returns a new array; the others return the one passed in.
 */
import javax.microedition.lcdui.Graphics;

public final class PanelDispatcher {
	private static int[] layoutConfig = new int[] { 4, 0 };

	public static Object[] dispatch(int opCode, int command, Object[] param, Object[] optState) {
		Object[] newOpState = optState;
		switch (command) {
		case 0: {
			newOpState = new Object[2 + layoutConfig[0]];
			System.arraycopy(param, 0, newOpState, 0, 2);
			// Index 5 is the last slot only while layoutConfig[0] is 4; slots 3 and 4 receive the
			// label sets.
			newOpState[5] = param[2];
			int[] menuArgs = (int[]) newOpState[1];
			String[] primarySet;
			String[] alternateSet;
			// A negative menuArgs[2] takes labels from Game, otherwise from GameStateManager.
			if (menuArgs[2] < 0) {
				primarySet = (String[]) Game.buildLabels(0, 0, newOpState);
				alternateSet = (String[]) Game.buildLabels(0, 1, newOpState);
			} else {
				primarySet = (String[]) GameStateManager.buildLabels(0, 0, newOpState);
				alternateSet = (String[]) GameStateManager.buildLabels(0, 1, newOpState);
			}

			newOpState[3] = primarySet;
			newOpState[4] = alternateSet;
			String buttonA = alternateSet == null ? null : alternateSet[0];
			String buttonB = alternateSet == null ? null : alternateSet[1];

			PopupScreen.showOptions(primarySet, menuArgs[1], buttonA, buttonB, true);
			
		  	int idx = 0;
			// Looks for the slot whose id equals menuArgs[3]; with no match, idx ends at the array
			// length.
			for (; idx < PopupScreen.itemIndices.length && menuArgs[3] != PopupScreen.itemIndices[idx]; ++idx) {
			}

			PopupScreen.moveSelection(idx);
			break;
		}
		case 1: {
			if (optState != null) {
				optState[2] = param[0];
			}
			int[] rect = (int[]) param[0];

			PopupScreen.setBounds(rect[0], rect[1], rect[2], rect[3], rect[4]);
			break;
		}
		case 2: {
			PopupScreen.paint((Graphics) param[0]);
			break;
		}
		case 3:
			int[] menuArgs = (int[]) optState[1];
			// Saves the selected item's id in menuArgs[3], which command 0 reads to restore the
			// selection.
			menuArgs[3] = PopupScreen.itemIndices[PopupScreen.selected];
		}

		return newOpState;
	}
}
