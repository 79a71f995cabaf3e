/*
 * Names the four navigation buttons that ButtonsHandler.SetText can relabel.
 */
package com.privino.optimizer.view;

public enum ButtonTypes {
	back,
	cancel,
	next,
	skip;
}
