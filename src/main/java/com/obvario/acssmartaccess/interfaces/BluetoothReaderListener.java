package com.obvario.acssmartaccess.interfaces;

/**
 * Each enum here is nested, so code outside this interface must qualify it, for example
 * BluetoothReaderListener.UPDATE_MODE.
 */
public interface BluetoothReaderListener {

	/**
	 * Interface for communication
	 * 
	 */
	public enum COMMAND_TYPE {
		/**
		 * CARD_VERSION here is a different constant from UPDATE_MODE.CARD_VERSION, since the two
		 * belong to separate enum types.
		 */
		CARD_UID,
		CARD_VERSION,
		SELECT_FILE,
		CLEAR_CARD,
		WRITE_RECORD,
		READ_RECORD,
		SUBMIT_CODE,
		LOAD_KEY,
		AUTH_KEY,
		READ_BLOCK,
		UPDATE_BLOCK
	}

	/**
	 * This is a different type from OnUiUpdate.UPDATE_MODE, even where the names match (ATR,
	 * RESPONSE, TOAST_MESSAGE). A value of one cannot be passed where the other is expected.
	 */
	public enum UPDATE_MODE {
		SHOW_PROGRESS_DIALOG,
		TOAST_MESSAGE,
		ATR,
		AUTH_SUCCESS,
		AUTH_FAILED,
		CARD_STATE_CHANGE,
		CARD_DETECTED,
		CARD_REMOVED,
		CARD_VALID,
		CARD_INVALID,
		CARD_REGISTERED,
		CARD_NOT_REGISTERED,
		FELICA_CARD,
		CONNECTION_STATE,
		FIRMWARE_INFO,
		BATTERY_STATUS,
		BATTERY_LEVEL,
		CARD_VERSION,
		RESPONSE,
		ERROR,
		SUCCESS,
		RESPONSE_NULL
	}

	public enum DISPLAY_OUTPUT_MODE {
		COMMAND,
		RESPONSE,
		MESSAGE,
		ERROR
	}

	public enum DISPLAY_DIALOG_MODE {
		READER_DISCONNECTED,
		NO_CARD,
		ERROR
	}

	public enum END_STATUS {
		SUCCESS,
		INTERRUPTED,
		FAILED
	}

	public enum DISABLE_MODE {
		/**
		 * This is a different constant from DISPLAY_DIALOG_MODE.READER_DISCONNECTED despite the
		 * shared name.
		 */
		READER_DISCONNECTED,
		EXECUTION
	}

	/**
	 * Updates the UI with supplied message
	 * 
	 * @param mode
	 *            - one of {@link UPDATE_MODE}
	 * @param message
	 *            - the new message
	 */
	public abstract void updateMainUI(UPDATE_MODE mode, String message);

	/**
	 * Shows a dialog
	 * 
	 * @param mode
	 *            - one of {@link DISPLAY_DIALOG_MODE}
	 * @param message
	 *            - the message to display
	 */
	public abstract void showDialog(DISPLAY_DIALOG_MODE mode, String message);

	/**
	 * Dismiss the last displayed dialog from the user
	 */
	public abstract void dismissNoCardDialog();

	/**
	 * End Command Execution - Either Interrupt or Finish
	 * 
	 * @param status
	 *            - one of {@link END_STATUS}
	 * @param message
	 *            - the message to display
	 */
	public abstract void endCommandExecution(END_STATUS status, String message);

	/**
	 * Disable all UI controls for user interaction
	 */
	public abstract void disableControls();

	/**
	 * Enable all UI controls for user interaction
	 * 
	 * @param isConnected
	 *            - indicates whether there is an asynchronous connection in
	 *            progress
	 */
	public abstract void enableControls(boolean isConnected);

	/**
	 * Highlight cell updated and formatting for Info Time Stamp
	 */
	public abstract void highlightCell();
}
