package com.ucweb.h5runtime;

/**
 * The title and text of a message box that the engine asks for, handed to the UI thread.
 */
public class DialogMessage {
	public String title;
	public String message;

	public DialogMessage(String title, String message) {
		this.title = title;
		this.message = message;
	}
}
