/*
 * Callback interface with a single onComplete notification that takes no arguments.
 */
package com.htc.demoflopackageinstaller;

public interface CompletionCallback
{
	public abstract void onComplete();
}
