/*
 * Plays one of two MIDI resources, chosen by index into tracks, through the Mobile Media API. Each
 * call to play builds, prefetches and starts a new Player and replaces the reference in player, so
 * stop stops, deallocates and closes only the most recent one.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayer implements PlayerListener {
	String[] tracks;
	String mimeType;
	public Player player;

	public MidiPlayer() {
		this.tracks = new String[] { "gamelop.mid", "menu.mid" };
	}

	{
		this.mimeType = "audio/midi";
	}
	
	public final void play(int track, int loopCount) throws Exception {
		this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/" + this.tracks[track]),
				this.mimeType);
		this.player.addPlayerListener(this);
		this.player.setLoopCount(loopCount);
		this.player.prefetch();
		this.player.start();
	}

	public final void playerUpdate(Player source, String event, Object eventData) {
	}

	public final void stop() {
		try {
			this.player.stop();
			this.player.deallocate();
			this.player.close();
		} catch (Exception e) {
		}
	}
}
