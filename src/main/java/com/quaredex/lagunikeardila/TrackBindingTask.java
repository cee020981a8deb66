/*
 * One-method handle that lets a caller cancel a task without knowing its result type.
 */
package com.quaredex.lagunikeardila;

/**
 * A running track-info task the activity can cancel. AsyncTask's own cancel(boolean) implements
 * it.
 */
interface TrackBindingTask {
	boolean cancel(boolean mayInterruptIfRunning);
}
