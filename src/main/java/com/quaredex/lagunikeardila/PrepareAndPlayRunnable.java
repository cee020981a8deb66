package com.quaredex.lagunikeardila;

final class PrepareAndPlayRunnable implements Runnable {
	final AudioItem item;
	final LoadedTrack result;
	final Audio138161 audio;

	PrepareAndPlayRunnable(Audio138161 audio, AudioItem item, LoadedTrack result) {
		this.audio = audio;
		this.item = item;
		this.result = result;
	}

	/**
	 * The flag is set before dialog 2 is shown; DialogCancelListener and DialogClickListener clear
	 * it again.
	 */
	public final void run() {
		audio.removeDialog(3);

		Audio138161.access$3200(audio, item, result);
		Audio138161.access$4600(audio);

		audio.showingTrackInfo = true;

		audio.showDialog(2);
		Audio138161.access$4100(audio, item.getLocation());
	}
}
