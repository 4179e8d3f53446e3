/*
 * Callback with one no-argument method, onNotify, run when an implementer is notified.
 */
package com.alralor.ajmanproperties.observers;

public interface Observer
{
	void onNotify();
}
