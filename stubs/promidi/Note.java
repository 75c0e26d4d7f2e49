/*
 * Stand-in for the promidi library's Note, which no registry serves: a note on or off with its
 * pitch and velocity, as MidiIO hands it to the sketch.
 */
package promidi;

public class Note {
	int pitch, velocity;

	public Note(int pitch, int velocity) {
		this.pitch = pitch;
		this.velocity = velocity;
	}

	public int getPitch() {
		return pitch;
	}

	public int getVelocity() {
		return velocity;
	}
}
