/*
 * Single callback for showing or hiding a progress indicator.
 */
package com.calretor.arisankita;

public interface IArisanFragment {
	public abstract void showProgress(boolean shown);
}
