package com.pribero.keyboard;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Class for the editable text layout to periodically ask for a view update.
 * This is required for system keyboard updates and keyboard switching in some
 * cases.
 * 
 * @hide
 */
public class UpdateEditLayout {

	// The timer used to update the edit layout
	private Timer m_pTimer = null;
	// Task that gets periodically called to update the edit text
	private UpdateTask m_pUpdateTask = null;

	/**
	 * Start the edit layout timer task.
	 * 
	 * @param pEditText
	 *            Edit text reference
	 * @param nSleepMS
	 *            Sleep time in milliseconds
	 */
	public void Start(CustomEditText pEditText, long nSleepMS) {

		// Create the update task if it doesn't exist
		if (m_pUpdateTask == null) {

			// The task is bound to the edit text only when it is created; a later Start with a
			// different view keeps the old one until Stop clears it.
			m_pUpdateTask = new UpdateTask();
			m_pUpdateTask.SetEditText(pEditText);
		}

		// Create the timer if it doesn't exist
		if (m_pTimer == null) {

			m_pTimer = new Timer();
			// The first refresh runs after one period, then repeats at that rate on the timer
			// thread.
			m_pTimer.schedule(m_pUpdateTask, nSleepMS, nSleepMS);
		}
	}

	/**
	 * Stop the edit layout timer task. We remove the task so that the view no
	 * longer has a reference to the edit text that died. This should not crash
	 * but just to be sure.
	 */
	public void Stop() {

		if (m_pTimer != null) {

			// A cancelled Timer cannot be reused, so it is discarded and Start creates a new one.
			m_pTimer.cancel();
			m_pTimer = null;
		}

		// A TimerTask cannot be scheduled again after its timer is cancelled, so it is dropped as
		// well.
		m_pUpdateTask = null;
	}

	/**
	 * Handler that updates the edit text box on the UI thread message queue.
	 */
	private class UpdateHandler extends Handler {

		// Private members
		private CustomEditText m_pEditText = null;

		/**
		 * Public constructor.
		 * 
		 * @param pMainLooper
		 *            Main looper
		 */
		public UpdateHandler(Looper pMainLooper) {
			// Bound to the main looper so handleMessage runs on the UI thread, even though
			// messages are sent from the timer thread.
			super(pMainLooper);
		}

		/**
		 * Set the custom edit text reference for handling layout updates.
		 * 
		 * @param pEditText
		 *            Edit text reference
		 */
		public void SetEditText(CustomEditText pEditText) {

			// Save the reference
			m_pEditText = pEditText;
		}

		/**
		 * Handle the message sent to the UI thread. This way we don't throw UI
		 * updates from a none UI thread.
		 * 
		 * @param msg
		 *            Message
		 */
		@Override
		public void handleMessage(Message msg) {

			try {

				// If we have an edit text reference
				if (m_pEditText != null) {

					// Call the request layout method
					m_pEditText.requestLayout();
				}

			} catch (Exception e) {

				e.printStackTrace();
			}
		};

	};

	/**
	 * Simple timer task that calls the update message pump.
	 */
	private class UpdateTask extends TimerTask {

		// Update handler instance
		private UpdateHandler m_pUpdateHandler = new UpdateHandler(Looper.getMainLooper());

		/**
		 * Set the edit text.
		 * 
		 * @param pEditText
		 *            Edit text
		 */
		public void SetEditText(CustomEditText pEditText) {

			m_pUpdateHandler.SetEditText(pEditText);
		}

		/**
		 * The task to run that calls the update thread.
		 */
		@Override
		public void run() {

			// If we have a valid update handler
			if (m_pUpdateHandler != null) {

				// Send an empty message to the UI thread
				m_pUpdateHandler.sendEmptyMessage(0);
			}
		}
	}

}
