/*
 * A modular synthesizer patcher built on Processing, Minim and proMIDI: the user creates racks
 * from a palette on the left, drags them around, and joins their sockets with cables. Control
 * values travel synchronously through Option.setValue, which clamps a value and forwards it along
 * wireTo to the connected input. That input's subclass then computes and pushes its rack's own
 * outputs. Audio racks form a chain through SoundRack.start and next, and an OutRack rebuilds its
 * Minim line out whenever a chain's start reaches it. Mouse events go to Drag, Wires and NewRack,
 * while MIDI callbacks and several Timer threads also call setValue.
 */
package sysy;

import ddf.minim.AudioEffect;
import ddf.minim.AudioOutput;
import ddf.minim.AudioSignal;
import ddf.minim.Minim;
import ddf.minim.analysis.FFT;
import ddf.minim.effects.LowPassFS;
import ddf.minim.signals.Oscillator;
import ddf.minim.signals.SawWave;
import ddf.minim.signals.SineWave;
import ddf.minim.signals.WhiteNoise;

import java.awt.Rectangle;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import processing.core.PApplet;
import processing.core.PFont;

import promidi.Controller;
import promidi.MidiIO;
import promidi.Note;
import promidi.ProgramChange;

public class sysy extends PApplet {

	/**
	 * Holds this applet so miniRack.command can pass it to the reflective constructors.
	 */
	sysy applet;
	InputRack inputRack;
	Drag drag;
	PFont font;
	Wires wires;
	NewRack newRack;
	/**
	 * COption outputs of every open Midi rack; controllerIn sends each controller message to all
	 * of them.
	 */
	ArrayList midiController;
	/**
	 * NOption outputs of open Midi racks; noteOn and noteOff update each of them.
	 */
	ArrayList midiNotes;
	Minim minim;
	AudioOutput aOut;
	MidiIO midiIO;
	/**
	 * Counts note-on messages; it is only printed.
	 */
	int notenan = 0;
	/**
	 * Pitches of the keys currently held, in press order, after one initial entry added in setup;
	 * the last entry is the pitch the note outputs play.
	 */
	ArrayList<Integer> heldNotes;

	static public void main(String args[]) {
		// Launches the sketch class by its binary name with a white window background.
		PApplet.main(new String[] { "--bgcolor=#FFFFFF", "sysy.sysy" });
	};

	public void setup() {
		applet = this;
		size(1000, 720);
		// Racks and cables are redrawn this many times per second, and the loose plug in Wires
		// moves once per frame.
		frameRate(40);
		wires = new Wires();
		drag = new Drag();
		newRack = new NewRack();
		heldNotes = new ArrayList<Integer>();
		// The first entry lies outside the MIDI pitch range 0 to 127, so noteOff never removes it;
		// noteOff treats a list of size one as no key held.
		heldNotes.add(333);

		minim = new Minim(this);

		midiController = new ArrayList();
		midiNotes = new ArrayList();
		// proMIDI calls noteOn, noteOff, controllerIn and programChange on this applet for
		// messages from input device 0, channel 0.
		midiIO = MidiIO.getInstance(this);
		midiIO.openInput(0, 0);

		// Font file loaded from the sketch data path; every rack label uses it at size 12.
		font = loadFont("sysy/font.vlw");
		textFont(font, 12);
	}

	public void draw() {
		background(50);

		// Palette first, then racks, then the dragged cable, so the loose plug is painted on top.
		newRack.draw();
		drag.draw();

		// The loose plug is moved and drawn here each frame, not in mouseDragged, using the
		// pointer change since the previous frame.
		if (wires.p != null) {
			wires.mmouseDragged(mouseX, mouseY);
		}
	}

	public void mousePressed() {
		drag.click(mouseX, mouseY);
		wires.mmousePressed(mouseX, mouseY);
		// Order matters: drag.click resets drag.tr, so newRack.click must run afterwards for a
		// freshly created rack to stay attached to the pointer.
		newRack.click();
	}

	public void mouseDragged() {
		drag.mouseDr(mouseX, mouseY);
	}

	public void mouseReleased() {
		drag.mouseUp();
		wires.mmouseReleased();
	}

	public void stop() {
		// Releases Minim's audio resources before the applet shuts down.
		minim.stop();
		super.stop();
	}

	/**
	 * Keeps every rack and its invisible knob or pad area, and routes presses, drags and releases
	 * to whichever lies under the pointer. Index 0 is painted last and so appears on top, and
	 * click settles on the lowest index hit, so the topmost item wins.
	 */
	public class Drag {
		/**
		 * Mixed list of racks and the InputRect or SquareInputRect placed right after its rack;
		 * entries are used as drawable, dragable and closeable.
		 */
		ArrayList liste = new ArrayList();
		/**
		 * Pointer position at the last press or drag event, used to compute movement deltas.
		 */
		int ox, oy;
		int fx, fy;
		/**
		 * Item being dragged, or null.
		 */
		dragable tr;

		Drag() {

		}

		/**
		 * Puts the knob or pad area right after its rack, so both share one place in the stacking
		 * order and the area is tested just before its rack.
		 */
		public void add(drawable o) {
			liste.add(o);
			if (o.getClass().getSimpleName().equals("InputRack")) {
				liste.add(((InputRack) o).inputRect);
			}
			else if (o.getClass().getSimpleName().equals("SquareInput")) {
				liste.add(((SquareInput) o).squareInputRect);
			}
		}

		public void draw() {
			// Drawn from the end so index 0 is painted over everything else.
			for (int i = liste.size() - 1; i >= 0; i--) {
				((drawable) liste.get(i)).draw();
			}
		}

		public void click(int x, int y) {
			tr = null;
			ox = x;
			oy = y;
			fx = 0;
			fy = 0;
			// Each hit overwrites tr, so after this descending loop tr is the lowest index hit,
			// the one drawn on top.
			for (int i = liste.size() - 1; i >= 0; i--) {
				if (((dragable) liste.get(i)).getDrag().contains(x, y)) {
					tr = ((dragable) liste.get(i));
					// Calling mouseDr with the press point gives zero movement for a rack or knob,
					// but sets a pad's outputs to the point that was pressed.
					mouseDr(x, y);
				}

				// The close button works only while a key is held. Knob and pad areas return an
				// empty close rectangle, so only racks reach the Rack cast below.
				if (((closeable) liste.get(i)).getClose().contains(x, y) && keyPressed) {
					boolean wired = false;
					Rack myRack = ((Rack) liste.get(i));
					// A rack may close only when none of its sockets sends a cable or receives one
					// from any socket in wires.wires.
					for (int k = myRack.options.size() - 1; k >= 0; k--) {
						Option myOption = (Option) myRack.options.get(k);
						if (myOption.wireTo != null) {
							wired = true;
						}

						for (int j = wires.wires.size() - 1; j >= 0; j--) {
							if (((Option) wires.wires.get(j)).wireTo == myOption) {
								wired = true;
							}
						}
					}
					// Closing also drops the rack's sockets and the knob or pad area that add put
					// beside it, and closes an Output's line out, so nothing of the rack reacts
					// afterwards.
					if (!wired) {
						// kill stops the rack's timers or MIDI registration or, for sound racks,
						// clears the line out their chain reaches; the base Rack.kill does
						// nothing.
						myRack.kill();
						liste.remove(myRack);
						wires.wires.removeAll(myRack.options);
						if (myRack instanceof InputRack) liste.remove(((InputRack) myRack).inputRect);
						if (myRack instanceof SquareInput) liste.remove(((SquareInput) myRack).squareInputRect);
						if (myRack instanceof OutRack) ((OutRack) myRack).out.close();

					}

				}

			}
		}

		public void mouseDr(int x, int y) {

			if (tr != null) {
				// A knob turns by horizontal movement: ox - x is positive when the pointer moves
				// left, and InputRect scales 1000 pixels to a change of 1, so 100 pixels left adds
				// 0.1. A pad instead gets the absolute pointer position and converts it to an
				// offset from its centre.
				if (tr.getClass().getSimpleName().equals("InputRect")) {
					((InputRect) tr).addValue(ox - x);
				}
				else if (tr.getClass().getSimpleName().equals("SquareInputRect")) {
					((SquareInputRect) tr).setLoc(x, y);
				}
				else {

					// Racks move by the delta since the last event.
					tr.x = tr.x - (ox - x);
					tr.y = tr.y - (oy - y);
				}

			}

			// Updated even when nothing is dragged, so the next delta starts from here.
			ox = x;
			oy = y;
		}

		public void mouseUp() {
			if (tr != null) {
				// Releasing the pad clears its pressed output.
				if (tr.getClass().getSimpleName().equals("SquareInputRect")) {
					((SquareInputRect) tr).parent.outPressed.setValue(0);
				}
				// A rack dropped onto the palette, which is 160 pixels wide, is pushed to x = 170;
				// the other checks keep it inside the window.
				if (tr.x < 150) {
					tr.x = 170;
				}
				if (tr.y < 0) {
					tr.y = 0;
				}
				if (tr.y > height - tr.h) tr.y = height - tr.h;
				if (tr.x + tr.w > width) tr.x = width - tr.w;
			}
			tr = null;
		}
	}

	/**
	 * A socket with a value. Control sockets carry a float between min and max, while sound
	 * sockets (sound true) only mark audio connections. Subclasses override setValue to compute
	 * their rack's outputs when an input changes.
	 */
	public class Option {
		float value;
		float min, max;
		/**
		 * True for an output drawn on the rack's right edge, false for an input on its left edge.
		 */
		boolean inout = false;
		int h;
		/**
		 * Vertical offset of the row inside its rack, set by Rack.addOption; h is the row height
		 * in pixels.
		 */
		int ry;
		String name = "";
		Rectangle rec;
		/**
		 * Input this output is cabled to, or null; setValue forwards along it.
		 */
		Option wireTo;
		Rack parent;
		boolean sound = false;
		/**
		 * wire is set by a source's draw when a cable ends here; clip records whether the last
		 * value was clamped and turns the bar red.
		 */
		boolean wire, clip;

		Option() {}

		Option(String name, float min, float max, float value, int h, boolean inout) {
			this(name, min, max, value, h, inout, false);
		}

		Option(String name, float min, float max, float value, int h, boolean inout, boolean sound) {
			this.name = name;
			this.min = min;
			this.max = max;
			this.value = value;
			this.h = h;
			this.inout = inout;
			this.sound = sound;
		}

		/**
		 * Clamps into [min, max] and passes the clamped value on, so a chain of cables is followed
		 * recursively in the caller's thread. Example: with min -1 and max 1, a value of 1.4
		 * stores 1 and sets clip.
		 */
		public void setValue(float nV) {
			if (nV < min) {
				value = min;
				clip = true;
			}
			else if (nV > max) {
				value = max;
				clip = true;
			}
			else {
				value = nV;
				clip = false;
			}
			// Read once: the timer threads push values while a wire drop may clear wireTo.
			Option to = wireTo;
			if (to != null) {
				to.setValue(value);
			}
		}

		public void draw() {
			// show BG
			noStroke();
			fill(0, 40);
			rect(parent.x, parent.y + ry, parent.w, h);

			// show name
			int xoff = 60;
			// Sound sockets have no slider, so their name starts at the left edge.
			if (sound) {
				xoff = 5;
			}
			fill(128);
			text(name, parent.x + xoff, parent.y + ry + 15);

			// show slider
			if (!sound) {
				fill(0xff9b6700);
				rect(parent.x + 5, parent.y + ry + h / 2 - 5, 50, 10);
				if (!clip)
					fill(0xffffaa00);
				else
					fill(0xffff3300);

				// Bar length is the value mapped onto 50 pixels: with range -1 to 1, a value of
				// 0.5 gives 37.5.
				rect(parent.x + 5, parent.y + ry + h / 2 - 5, map(value, min, max, 0, 50), 10);

				// show middle
				fill(255, 100);
				// Marks where zero falls in the range; with range 0 to 1 it sits at the left end.
				rect(parent.x + 5 + map(0, min, max, 0, 50) - 1, parent.y + ry + h / 2 - 5, 2, 10);
			}

			// An input whose cable end was drawn in the previous frame skips its empty socket; the
			// flag is cleared right after and set again by the source's draw, so it lags by one
			// frame.
			if (!wire) {
				fill(80);
				rect(getWireRect().x, getWireRect().y, getWireRect().width, getWireRect().height);
			}
			wire = false;
			if (wireTo != null) {
				// Cable from this output's socket to the left edge of the target rack, at the
				// middle of the target row.
				new Wire().wire(parent.x + parent.w, parent.y + ry + h / 2, wireTo.parent.x, wireTo.parent.y + wireTo.ry
						+ wireTo.h / 2, sound);
				wireTo.wire = true;
			}

		}

		/**
		 * 20 by 20 socket square just outside the rack, right for outputs and left for inputs; it
		 * serves both hit tests and drawing.
		 */
		public Rectangle getWireRect() {
			if (inout) {
				return new Rectangle(parent.x + parent.w, parent.y + ry, 20, 20);
			}
			else {
				return new Rectangle(parent.x - 20, parent.y + ry, 20, 20);
			}
		}

	}

	/**
	 * Base of the modules: a movable box with a 20-pixel title bar, a close button and a vertical
	 * stack of Option rows.
	 */
	public class Rack extends dragable implements drawable, closeable {
		String name;
		ArrayList options;
		/**
		 * Background colour; sound racks use dark blue, which Wires.mmouseReleased compares
		 * against to recognise them.
		 */
		int tc;

		Rack() {

		}

		/**
		 * Starts 150 wide and 30 tall, just the title area; addOption grows the height.
		 */
		public Rack(int x, int y, String name, int tc) {
			w = 150;
			h = 30;
			this.x = x;
			this.y = y;
			this.name = name;
			options = new ArrayList();
			this.tc = tc;
		}

		Rack(int x, int y, String name) {
			this(x, y, name, color(55, 0, 0));
		}

		/**
		 * Called when the rack is closed and, for sound racks, when their chain loses a cable; the
		 * base does nothing.
		 */
		public void kill() {

		}

		/**
		 * Only the title bar moves the rack.
		 */
		public Rectangle getDrag() {
			return new Rectangle(x, y, w, 20);
		}

		/**
		 * Rows stack downward with 5 pixels between them: the first 20-pixel option gets ry 30 and
		 * raises h to 55, the next gets ry 55. Registering with wires makes the socket clickable.
		 */
		public void addOption(Option o) {
			options.add(o);
			o.ry = h;
			o.parent = this;
			h += o.h + 5;
			wires.add(o);
		}

		public Rectangle getClose() {
			return new Rectangle(getDrag().x + getDrag().width - 20, getDrag().y, 20, 20);
		}

		public void draw() {
			noStroke();

			// set BG for name
			fill(tc);
			rect(x, y, w, h);

			fill(0, 50);
			rect(getDrag().x, getDrag().y, getDrag().width, getDrag().height);
			// display name
			fill(255);
			text(name, x + 5, y + 15);

			// draw close button

			fill(0, 100);

			int closex = getClose().x;
			int closey = getClose().y;

			rect(closex, closey, 20, 20);
			strokeWeight(2);
			stroke(200, 100);
			line(closex + 5, closey + 5, closex + 20 - 5, closey + 20 - 5);
			line(closex + 5, closey + 20 - 5, closex + 20 - 5, closey + 5);

			// show all options
			boolean debug = false;
			if (debug) println("[" + name + "]");
			// Each option draws its own row and the cable leaving it.
			for (int i = options.size() - 1; i >= 0; i--) {
				((Option) options.get(i)).draw();
				if (debug) {
					print(" " + ((Option) options.get(i)).name);
					if (((Option) options.get(i)).wireTo != null) {
						print(" -> " + ((Option) options.get(i)).wireTo.name);
					}
					println("");
				}
			}
		}
	}

	/**
	 * Position and size shared by racks and their knob or pad areas; Drag.click calls getDrag on
	 * every entry of its list, so each entry's class overrides it.
	 */
	public class dragable {
		boolean mini = false;
		int x, y, w, h;

		public Rectangle getDrag() {
			return null;
		}
	}

	final static class Midi {
		/**
		 * Equal temperament with 440 Hz at pitch 69: 13.75 · 2^((69 − 9)/12) = 13.75 · 32 = 440,
		 * and pitch 60 gives about 261.6.
		 */
		public static float toFreq(int i) {
			float a = 440;
			return (a / 32) * (pow(2, ((float) i - 9) / 12));
		}
	}

	public void noteOn(Note note, int deviceNumber, int midiChannel) {
		int vel = note.getVelocity();
		int pit = note.getPitch();

		if (vel >= 0) {
			println("note an:" + vel + " " + pit + " - " + notenan);
			println("####" + Midi.toFreq(pit));

			notenan++;
			// Each press is appended, so the newest key is last.
			heldNotes.add(pit);
			for (int b : heldNotes) {
				println("*** " + b);
			}

			// Every Midi rack's note output gets the frequency divided by 10000, which FreqOption
			// multiplies back: pitch 69 sends 0.044 and sets 440 Hz. Frequencies above 10000 Hz
			// clip at 1.
			for (int i = midiNotes.size() - 1; i >= 0; i--) {
				((NOption) midiNotes.get(i)).pressed.setValue(1f);
				((NOption) midiNotes.get(i)).setValue(Midi.toFreq(pit) / 10000);
			}
		}

	}

	public void noteOff(Note note, int deviceNumber, int midiChannel) {

		int pit = note.getPitch();
		println("note aus:0 " + pit + " - " + notenan);
		println("####" + Midi.toFreq(pit));
		try {

			// Removes every entry equal to the released pitch; equals compares the boxed values.
			for (int i = heldNotes.size() - 1; i >= 0; i--) {
				if (heldNotes.get(i).equals(pit)) {
					println("remove " + i + " " + heldNotes.get(i));
					heldNotes.remove(i);
				}
				else {
					println("da     " + i + " " + heldNotes.get(i));
				}
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Only the initial entry left means no key is held, so pressed goes to 0 and the note
		// value stays where it was.
		boolean pressed = true;
		if (heldNotes.size() <= 1) {
			pressed = false;
		}
		for (int i = midiNotes.size() - 1; i >= 0; i--) {
			if (!pressed) {
				((NOption) midiNotes.get(i)).pressed.setValue(0);
			}

			// Otherwise the note falls back to the most recent key still held: press 60, then 64,
			// release 64, and the output returns to about 261.6 / 10000.
			if (heldNotes.size() > 1) {
				((NOption) midiNotes.get(i)).setValue(Midi.toFreq(heldNotes.get(heldNotes.size() - 1)) / 10000);
			}
		}

		int j = 0;
		for (int b : heldNotes) {
			println("***** " + (j++) + " " + b);
		}
	}

	public void controllerIn(Controller controller, int deviceNumber, int midiChannel) {
		println("controllerin");
		int num = controller.getNumber();
		int val = controller.getValue();

		// Every registered COption receives the message and reacts only to its own controller
		// number.
		for (int i = midiController.size() - 1; i >= 0; i--) {
			((COption) midiController.get(i)).setValue(num, val);

		}

	}

	/**
	 * Program changes are only logged.
	 */
	public void programChange(ProgramChange programChange, int deviceNumber, int midiChannel) {
		int num = programChange.getNumber();
		println("programm cahnge! " + num);
	}

	/**
	 * Output socket of an audio source; min and max are both 0, and only its cable matters, since
	 * it drives the SoundRack chain.
	 */
	public class SoundOption extends Option {
		Oscillator signal;

		public SoundOption() {
			super("Output", 0, 0, 0, 20, true);
			sound = true;
		}

		public void setFreq(float value) {
			signal.setFreq(value * 440);
		}

		public void setAmp(float value) {
			signal.setAmp(value);
		}
	}

	/**
	 * Audio module linked into a chain running from a SignalRack (start) through EffectRacks to an
	 * OutRack via next; the OutRack rebuilds its line out whenever the chain's start reaches it.
	 */
	public class SoundRack extends Rack {
		SoundRack start, next;

		public SoundRack(int x, int y, String name) {
			super(x, y, name, color(0, 0, 66));
		}

		/**
		 * Links the next rack and, if this rack already has a source, passes that source down the
		 * chain, which ends in OutRack.setStart.
		 */
		public void addRack(SoundRack start, SoundRack next) {
			this.next = next;
			if (start != null) {
				setStart(start);
			}
		}

		/**
		 * Follows next recursively; the base returns null at the chain end, so a non-null result
		 * means the chain reaches an OutRack, which returns itself.
		 */
		public SoundRack getLastRack() {
			if (next != null) {
				return next.getLastRack();
			}
			else {
				return null;
			}
		}

		/**
		 * Propagates start through every rack after this one.
		 */
		public void setStart(SoundRack start) {
			this.start = start;
			if (next != null) {
				next.setStart(start);
			}
		}

		/**
		 * Silences the chain by clearing the line out of the OutRack it reaches, if any.
		 */
		public void kill() {
			if (getLastRack() != null) getLastRack().kill();
		}

		/**
		 * Prints this rack's chain links.
		 */
		public void getinfo() {
			println("##" + name);
			if (start != null) {
				println(" start: " + start.name);
			}
			else {
				println(" start: null");
			}
			if (getLastRack() != null) {
				println(" ende: " + getLastRack().name);
			}
			else {
				println(" ende: null");
			}
			if (next != null) {
				println(" next: " + next.name);
			}
			else {
				println(" next: null");
			}

		}
	}

	/**
	 * Sound rack with one sound input and one sound output; a subclass sets ae, the Minim effect
	 * that OutRack adds for it.
	 */
	public abstract class EffectRack extends SoundRack {
		Option output, input;
		AudioEffect ae;

		public EffectRack(int x, int y, String name) {
			super(x, y, name);
			output = new Option("Output", 0, 0, 0, 20, true, true);
			input = new Option("Input", 0, 0, 0, 20, false, true);
			addOption(output);
			addOption(input);
		}
	}

	/**
	 * Chain head: start refers to itself, and signal is what OutRack adds to the line out.
	 */
	public class SignalRack extends SoundRack {
		AudioSignal signal;

		public SignalRack(int x, int y, String name) {
			super(x, y, name);
			start = this;

		}
	}

	/**
	 * Draws one cable as right-angled segments with dots at the bends and a dark square over each
	 * end socket.
	 */
	public class Wire {

		public void wire(int x1, int y1, int x2, int y2) {
			wire(x1, y1, x2, y2, false);
		}

		/**
		 * (x1, y1) is the output's rack edge and (x2, y2) the input's rack edge; the cable runs
		 * from x1 + 20 to x2 - 20, outside both sockets. Sound cables are grey, control cables
		 * green.
		 */
		public void wire(int x1, int y1, int x2, int y2, boolean sound) {

			strokeWeight(4);
			int tc, tcd;
			if (sound) {
				tc = color(30);
				tcd = color(0);
			}
			else {
				tc = color(0, 90, 0);
				tcd = color(0, 50, 0);
			}
			stroke(tc);
			// With at least 40 pixels between the edges, the cable bends once at the horizontal
			// middle.
			if (x1 + 40 <= x2) {
				noFill();
				beginShape();
				vertex(x1 + 20, y1);
				vertex(x1 + (x2 - x1) * 0.5f, y1);
				vertex(x1 + (x2 - x1) * 0.5f, y2);
				vertex(x2 - 20, y2);
				endShape();
				fill(tc);
				noStroke();
				ellipse(x1 + (x2 - x1) * 0.5f, y1, 4, 4);
				ellipse(x1 + (x2 - x1) * 0.5f, y2, 4, 4);
			}
			else {
				// Otherwise it loops back: out by xx pixels, across at half height, then in.
				// Examples: x1 - x2 = 100 keeps xx = 40, x1 - x2 = 10 gives 30, and x1 - x2 = -10
				// gives 20.
				int xx = 40;
				if (x1 - x2 > 0 && x1 - x2 < 20) {
					xx = 20 + (x1 - x2);

				}
				else if (x1 - x2 < 20) {
					xx = 20;
				}
				noFill();
				beginShape();
				vertex(x1 + 20, y1);
				vertex(x1 + xx, y1);
				vertex(x1 + xx, y1 + (y2 - y1) * 0.5f);
				vertex(x2 - xx, y1 + (y2 - y1) * 0.5f);
				vertex(x2 - xx, y2);
				vertex(x2 - 20, y2);
				endShape();
				fill(tc);
				noStroke();
				ellipse(x1 + xx, y1, 4, 4);
				ellipse(x1 + xx, y1 + (y2 - y1) * 0.5f, 4, 4);
				ellipse(x2 - xx, y1 + (y2 - y1) * 0.5f, 4, 4);
				ellipse(x2 - xx, y2, 4, 4);

				noStroke();
			}

			fill(tcd);
			rect(x1, y1 - 10, 20, 20);
			rect(x2 - 20, y2 - 10, 20, 20);

		}

	}

	/**
	 * Edits cables in three steps: mmousePressed creates a loose Plug, draw calls mmouseDragged
	 * each frame to move it and find a target, and mmouseReleased connects or discards it. A plug
	 * with inout true is the free end of a cable leaving an output and must land on an input; with
	 * inout false it is a free end still holding an input and must land on an output.
	 */
	public class Wires {
		/**
		 * Every socket of every rack, added by Rack.addOption.
		 */
		ArrayList wires = new ArrayList();
		/**
		 * The loose cable end being dragged, or null.
		 */
		Plug p;
		/**
		 * Free socket under the plug, as found by the last mmouseDragged.
		 */
		Option to;
		/**
		 * Output whose cable was lifted off an input in mmousePressed.
		 */
		Option from;

		Wires() {

		}

		public void add(Option o) {
			wires.add(o);
		}

		public void mmousePressed(int x, int y) {

			for (int i = wires.size() - 1; i >= 0; i--) {

				if (((Option) wires.get(i)).getWireRect().contains(x, y)) {

					boolean replace;

					Option o = ((Option) wires.get(i));

					// Places the plug on the outer edge of the clicked socket.
					int k;
					if (o.inout) {
						k = 20;
					}
					else {
						k = 0;
					}
					p = new Plug(o.getWireRect().x + k, o.getWireRect().y);
					p.inout = o.inout;
					p.sound = o.sound;
					p.origin = o;
					// An output with a cable: the cable is lifted at the output end and the plug
					// keeps the input it fed; for sound, the old chain's line out is cleared.
					if (o.wireTo != null) {
						p.wireTo = o.wireTo;
						p.wireFrom = p;
						o.wireTo = null;
						p.inout = !o.inout;
						if (p.sound) {
							((SoundRack) o.parent).kill();
						}
						p.x = p.x - 20;
						return;

					}
					replace = false;
					// An input fed by some output: the cable is lifted at this input end, and that
					// output now feeds the plug.
					for (int j = wires.size() - 1; j >= 0; j--) {
						if (((Option) wires.get(j)).wireTo == o) {
							from = ((Option) wires.get(j));
							replace = true;
							break;
						}
					}
					if (replace) {
						p.inout = !o.inout;
						from.wireTo = p;
						p.wireFrom = from;
						p.x = p.x + 20;
						if (p.sound) {
							((SoundRack) o.parent).kill();
						}
						return;

					}

					// An unwired socket starts a new cable, with the plug as its free end.
					if (o.inout) {
						o.wireTo = p;
						p.wireFrom = o;
					}
					else {
						p.wireTo = o;
						p.wireFrom = p;
					}

				}

			}
		}

		public void mmouseDragged(int x, int y) {
			if (p != null) {

				for (int i = wires.size() - 1; i >= 0; i--) {

					Option o = ((Option) wires.get(i));

					// A candidate must face the other way, overlap the plug and be of the same
					// kind, sound or control.
					if (o.inout != p.inout && o.getWireRect().intersects(p.getWireRect()) && o.sound == p.sound) {

						boolean taken = false;

						// Inputs already receiving a cable and outputs already sending one are not
						// offered as targets.
						for (int j = wires.size() - 1; j >= 0; j--) {
							if (((Option) wires.get(j)).wireTo == o) {
								taken = true;
								break;
							}
						}
						if (!taken) {
							if (o.wireTo == null) {

								strokeWeight(1);
								stroke(255);
								fill(255, 100);
								rect(o.getWireRect().x - 10, o.getWireRect().y - 10, o.getWireRect().width + 20,
										o.getWireRect().height + 20);
								to = o;
								break;

							}
						}
					}
					else {
						// Sockets failing the first test clear to, so a target is kept only while
						// the plug still overlaps it.
						to = null;
					}
				}
				// Moves by the pointer change since the previous frame.
				p.x = p.x + mouseX - pmouseX;
				p.y = p.y + mouseY - pmouseY;
				p.draw();
			}

		}

		public void mmouseReleased() {
			if (p != null) {
				// Free output end: the source now feeds to, or nothing when dropped elsewhere;
				// resending its value updates the new input at once.
				if (p.inout) {
					p.wireFrom.wireTo = to;
					if (p.wireFrom != null) {
						p.wireFrom.setValue(p.wireFrom.value);
						if (p.wireFrom.wireTo != null) {
							// A sound cable appends the target rack to the source's chain, which
							// rebuilds the line out once an OutRack is reached.
							if (p.wireFrom.wireTo.sound) {
								SoundRack generator = ((SoundRack) p.wireFrom.parent);
								generator.addRack(generator.start, (SoundRack) p.wireFrom.wireTo.parent);
							}
						}
						else {
							// A sound rack that lost its cable clears the line out of its old
							// chain and ends its chain here.
							if (p.wireFrom.parent.tc == color(0, 0, 66)) {
								SoundRack generator = ((SoundRack) p.wireFrom.parent);
								generator.kill();
								generator.addRack(generator.start, null);
							}
						}
					}
					p = null;

				}
				else {

					// Free input end: the chosen output takes over the held input and sends it its
					// value.
					if (to != null) {
						to.wireTo = p.wireTo;
						to.setValue(to.value);
						if (to.wireTo != null) {
							if (to.wireTo.sound) {
								SoundRack generator = ((SoundRack) to.parent);
								generator.addRack(generator.start, (SoundRack) to.wireTo.parent);
							}
						}
					}
					else {
						// Dropped on nothing: the chain of the rack the cable was lifted from is
						// silenced and cut there.
						if (p.wireTo.sound) {
							SoundRack generator = ((SoundRack) p.origin.parent);
							generator.kill();
							generator.addRack(generator.start, null);
						}
					}
					p = null;
				}
			}

		}
	}

	/**
	 * Temporary socket standing for the free end of a cable; its NoRack parent lets Option.draw
	 * and Wire read an x and y at the plug position.
	 */
	public class Plug extends Option {
		int x, y;
		/**
		 * wireFrom is the output feeding the plug, or the plug itself when it is the free output
		 * end; origin is the socket that was clicked.
		 */
		Option wireFrom, origin;

		public Plug(int x, int y) {
			super();
			this.x = x;
			// Stored at the vertical centre of the 20-pixel socket; getWireRect subtracts 10
			// again.
			this.y = y + 10;
			h = 0;
			parent = new NoRack();
			parent.x = this.x;
			parent.y = this.y;
		}

		public void draw() {
			parent.x = x;
			parent.y = y;
			// Draws the cable only when the plug is the free output end; when it is the free input
			// end, the source output's draw draws the cable to it.
			if (wireTo != null) {
				new Wire().wire(parent.x + parent.w, parent.y + ry + h / 2, wireTo.parent.x, wireTo.parent.y + wireTo.ry
						+ wireTo.h / 2, sound);
			}
		}

		/**
		 * Hit square on the plug's side that meets the target socket.
		 */
		public Rectangle getWireRect() {
			if (inout) {
				return new Rectangle(parent.x - 20, parent.y - 10, 20, 20);
			}
			else {
				return new Rectangle(parent.x, parent.y - 10, 20, 20);
			}
		}

	}

	/**
	 * Rack with no size or options, used only as a position holder for a Plug.
	 */
	public class NoRack extends Rack {

		int ry;

		NoRack() {

		}

	}

	/**
	 * Palette along the left edge listing the rack types; clicking an entry creates that rack
	 * through reflection.
	 */
	public class NewRack {

		ArrayList racks;

		public NewRack() {
			racks = new ArrayList();
			// Entries are 25 pixels apart starting at 5 (this x is the vertical position), with an
			// extra 5 pixels between groups.
			int x = -20;

			// Class names use the binary name of the nested class, which Class.forName needs.
			racks.add(new miniRack(5, x += 25, "Input", "sysy.sysy$InputRack", false));
			racks.add(new miniRack(5, x += 25, "Square Input", "sysy.sysy$SquareInput", false));

			x += 5;

			racks.add(new miniRack(5, x += 25, "Inverter [-1,1]", "sysy.sysy$Inverter", false));
			racks.add(new miniRack(5, x += 25, "Inverter [0,1]", "sysy.sysy$Inverter2", false));
			racks.add(new miniRack(5, x += 25, "Sinus", "sysy.sysy$SinusModul", false));
			racks.add(new miniRack(5, x += 25, "Splitter", "sysy.sysy$Splitter", false));
			racks.add(new miniRack(5, x += 25, "Map [-1,1]>[0,1]", "sysy.sysy$Map1", false));
			racks.add(new miniRack(5, x += 25, "Exp", "sysy.sysy$Exp", false));

			racks.add(new miniRack(5, x += 25, "Display", "sysy.sysy$NFDisplay", false));
			x += 5;
			racks.add(new miniRack(5, x += 25, "Multiplier", "sysy.sysy$Multiplier", false));
			racks.add(new miniRack(5, x += 25, "Adder", "sysy.sysy$Adder", false));

			x += 5;
			racks.add(new miniRack(5, x += 25, "Ramp", "sysy.sysy$Ramp", false));
			racks.add(new miniRack(5, x += 25, "Sample & Hold", "sysy.sysy$SandHModul", false));
			racks.add(new miniRack(5, x += 25, "Glider", "sysy.sysy$Glider", false));
			x += 5;
			racks.add(new miniRack(5, x += 25, "Midi", "sysy.sysy$MidiRack", false));
			x += 5;
			racks.add(new miniRack(5, x += 25, "Lowpass", "sysy.sysy$LowPassRack", true));

			x += 5;
			racks.add(new miniRack(5, x += 25, "Sinus", "sysy.sysy$SinusRack", true));
			racks.add(new miniRack(5, x += 25, "Saw", "sysy.sysy$SawRack", true));
			racks.add(new miniRack(5, x += 25, "White Noise", "sysy.sysy$NoiseRack", true));

			x += 5;
			racks.add(new miniRack(5, x += 25, "Display", "sysy.sysy$SDisplay", true));
			racks.add(new miniRack(5, x += 25, "FFT Display", "sysy.sysy$FFTDisplay", true));

			x += 5;
			racks.add(new miniRack(5, x += 25, "Output", "sysy.sysy$OutRack", true));
		}

		public void createRack(String name, int x, int y) {

		}

		public void draw() {
			noStroke();
			fill(40);
			rect(0, 0, 160, height);
			for (int i = racks.size() - 1; i >= 0; i--) {
				((drawable) racks.get(i)).draw();

			}
		}

		public void click() {

			for (int i = racks.size() - 1; i >= 0; i--) {

				miniRack a = (miniRack) racks.get(i);
				// Hit area is the 150 by 20 entry.
				if (new Rectangle(a.x, a.y, 150, 20).contains(mouseX, mouseY)) {
					a.command();
				}
			}

		}

	}

	/**
	 * One palette entry: label, colour by kind (blue for sound, red for control) and the class to
	 * create.
	 */
	public class miniRack implements drawable {
		int x, y;
		String name;
		String className;
		boolean sound;

		miniRack(int x, int y, String name, String className, boolean sound) {
			this.name = name;
			this.x = x;
			this.y = y;
			this.sound = sound;
			this.className = className;

		}

		public void draw() {
			noStroke();
			if (sound) {
				fill(0, 0, 66);
			}
			else {
				fill(55, 0, 0);
			}
			rect(x, y, 150, 20);
			fill(0, 50);
			rect(x, y, 150, 20);
			fill(255);
			text(name, x + 5, y + 15);
		}

		public void command() {
			try {
				Class rackClass = Class.forName(className);

				// Inner classes take the enclosing sysy as their first constructor argument, so
				// every palette class needs a public (sysy, int, int) constructor.
				Constructor constructor = rackClass.getConstructor(sysy.class, int.class, int.class);
				// The rack appears on top of its palette entry, at the entry's x and y.
				Object object = constructor.newInstance(applet, x, y);
				drag.add((drawable) object);
				// Becomes the drag target of the current press, so the user drags it out, and
				// Drag.mouseUp moves it off the palette if it is dropped there.
				drag.tr = (dragable) object;

			}
			catch (ClassNotFoundException e) {
				// Any reflection failure is printed and no rack is added.
				System.out.println(e);
			}
			catch (NoSuchMethodException e) {
				System.out.println(e);
			}
			catch (InstantiationException e) {
				System.out.println(e);
			}
			catch (IllegalAccessException e) {
				System.out.println(e);
			}
			catch (IllegalArgumentException e) {
				System.out.println(e);
			}
			catch (InvocationTargetException e) {
				System.out.println(e);
			}

		}
	}

	/**
	 * Scope for a control signal: a timer thread samples the input every 30 ms into a 128-slot
	 * ring, and draw plots that ring with a cursor at the newest slot.
	 */
	public class NFDisplay extends Rack {
		float[] todraw;
		int c = 0;
		int maxi;
		Timer timer;
		NFDTask task;
		Option input;

		public NFDisplay(int x, int y) {
			super(x, y, "Display");
			input = new Option("Input", -1, 1, 0, 20, false);
			addOption(input);
			// Only the first maxi entries are used.
			todraw = new float[512];

			// Makes room for the 140-pixel plot below the option row.
			h += 145;

			maxi = 128;

			timer = new Timer();
			task = new NFDTask(timer, this);
			// Runs on its own Timer thread from 5 ms on, until kill cancels it; a sweep of 128
			// slots takes about 3.8 s.
			timer.schedule(task, 5, 30);

		}

		public void draw() {
			super.draw();

			fill(0x00, 100);

			rect(x + 5, y + 55, 140, 140);

			stroke(255, 100);
			strokeWeight(4);
			// Cursor at the slot written most recently.
			line(x + 5 + map(c, 0, maxi, 0, 140), y + 55, x + 5 + map(c, 0, maxi, 0, 140), y + 140 + 55);

			stroke(255);
			strokeWeight(1);

			for (int i = 0; i < maxi; i++) {
				// Input -1 maps to the plot bottom (y + 195) and 1 to its top (y + 55); 0 gives y
				// + 125.
				line(x + 5 + map(i, 0, maxi, 0, 140),
						y + 55 - map(todraw[max(i - 1, 0)], -1, 1, -140, 0),
						x + 5 + map(i + 1, 0, maxi, 0, 140),
						y + 55 - map(todraw[i], -1, 1, -140, 0)
						);

			}
		}

		public void kill() {
			timer.cancel();
		}

	}

	public class NFDTask extends TimerTask {
		int i;
		Timer myTimer;
		NFDisplay myRack;

		public NFDTask(Timer myTimer, NFDisplay myRack) {
			this.myTimer = myTimer;
			this.myRack = myRack;
			i = 0;
		}

		public void run() {

			// Advances before writing, so slot 0 is written last in each sweep.
			i = (i + 1) % myRack.maxi;

			myRack.c = i;
			myRack.todraw[i] = myRack.input.value;
		}
	}

	/**
	 * Effect rack wrapping Minim's LowPassFS at a 44100 Hz sample rate; its Freq option sets the
	 * cutoff.
	 */
	public class LowPassRack extends EffectRack {

		public LowPassRack(int x, int y) {
			super(x, y, "Lowpass");
			// The cutoff stays at 44000 Hz until the Freq option is first set.
			ae = new LowPassFS(44000f, 44100f);
			addOption(new LoOption("Freq", 0, 1, 1));
		}
	}

	public class LoOption extends Option {

		public LoOption(String name, float min, float max, float value) {
			super(name, min, max, value, 20, false);
		}

		/**
		 * Maps 0..1 to a cutoff of 0..22050 Hz, half the sample rate: 0.5 gives 11025 Hz.
		 */
		public void setValue(float nV) {
			super.setValue(nV);
			((LowPassFS) ((LowPassRack) parent).ae).setFreq(value * 22050);
		}
	}

	/**
	 * Audio scope: DisplayEffect copies each audio buffer into todraw on the audio thread, and
	 * draw takes a snapshot into totodraw every seventh frame to plot its first 128 samples.
	 */
	public class SDisplay extends EffectRack {
		float[] todraw, totodraw;
		/**
		 * Starts above 5 so the first frame copies at once.
		 */
		int c = 500;
		int maxi;

		public SDisplay(int x, int y) {
			super(x, y, "Display");
			todraw = new float[512];
			totodraw = new float[512];
			// Replaces the stacked height; the plot sits below the two sockets, which end at 80.
			h = 80 + 145;
			ae = new DisplayEffect(this);
			maxi = 128;

		}

		public void draw() {
			super.draw();

			// c runs 0 to 6, so at 40 frames per second the trace refreshes about 5.7 times a
			// second.
			if (c++ > 5) {
				c = 0;
				arraycopy(todraw, totodraw);
			}

			fill(0x00, 100);
			rect(x + 5, y + 80, 140, 140);
			stroke(255);
			strokeWeight(1);

			for (int i = 0; i < maxi; i++) {
				// Sample -1 is drawn at y + 220 and 1 at y + 80.
				line(x + 5 + map(i, 0, maxi, 0, 140), y + 80 - map(totodraw[max(i - 1, 0)], -1, 1, 0, -140), x + 5
						+ map(i + 1, 0, maxi, 0, 140), y + 80 - map(totodraw[i], -1, 1, 0, -140));

			}
		}

	}

	/**
	 * Minim effect that leaves the audio unchanged and only copies each mono buffer for the
	 * display; the stereo overload does nothing.
	 */
	public class DisplayEffect implements AudioEffect {

		SDisplay parent;

		public DisplayEffect(SDisplay parent) {
			this.parent = parent;
		}

		public void process(float[] signal) {
			arraycopy(signal, parent.todraw);
		}

		public void process(float[] sigLeft, float[] sigRight) {

		}

	}

	/**
	 * Spectrum view: DisplayFFTEffect copies audio buffers into todraw, and each frame runs a
	 * 512-point FFT on the latest one.
	 */
	public class FFTDisplay extends EffectRack {
		float[] todraw;
		FFT fft;

		public FFTDisplay(int x, int y) {
			super(x, y, "FFT Display");
			h = 80 + 145;
			ae = new DisplayFFTEffect(this);
			todraw = new float[512];
			fft = new FFT(512, 44100);
		}

		public void draw() {
			super.draw();
			fill(0x00, 100);
			rect(x + 5, y + 80, 140, 140);
			stroke(255);
			strokeWeight(1);
			fft.forward(todraw);
			// A 512-point FFT has 257 bins; each becomes a vertical bar, with magnitude 100
			// reaching full height and larger values capped at 140 pixels.
			for (int i = 0; i < fft.specSize(); i++) {

				line(x + 5 + map(i, 0, fft.specSize(), 0, 140), y + 80 + 140, x + 5
						+ map(i, 0, fft.specSize(), 0, 140), y + 80 + 140
						+ max(-140, map(fft.getBand(i), 0, 100, 0, -140)));

			}

		}

	}

	/**
	 * Copies mono audio buffers into the FFT display without changing them.
	 */
	public class DisplayFFTEffect implements AudioEffect {

		FFTDisplay parent;

		public DisplayFFTEffect(FFTDisplay parent) {
			this.parent = parent;
		}

		public void process(float[] signal) {
			arraycopy(signal, parent.todraw);

		}

		public void process(float[] sigLeft, float[] sigRight) {

		}

	}

	/**
	 * Knob module: dragging over the knob area (its InputRect) changes value in [-1, 1], which is
	 * sent to its only option.
	 */
	public class InputRack extends Rack {
		float value;
		float min;
		float max;
		InputRect inputRect;

		public InputRack(int x, int y) {

			super(x, y, "Input");
			// Title plus room for the knob; the output row goes below.
			h = 50 + 120;
			min = -1;
			max = 1;
			inputRect = new InputRect(this);
			addOption(new Option("output", min, max, 0, 20, true));
		}

		/**
		 * Clamps the sum instead of adding past the range: 0.95 + 0.1 gives 1.
		 */
		public void addValue(float p) {
			if (this.value + p > max) {
				this.value = max;
			}
			else if (this.value + p < min) {
				this.value = min;
			}
			else {
				value += p;
			}
			((Option) options.get(0)).setValue(value);
		}

		public void draw() {
			super.draw();

			strokeWeight(5);
			noStroke();
			fill(0x00, 40);
			// Knob centre; its diameter w - 20 is 130 pixels.
			float ex = x + (w - 20) / 2 + 10;
			float ey = y + (w - 20) / 2 + 30;

			ellipse(ex, ey, w - 20, w - 20);
			stroke(0);
			// scale ticks around the knob
			for (float i = TWO_PI / 10; i <= TWO_PI - PI / 10; i += TWO_PI / 10) {
				// Nine ticks at tenths of a turn; angle 0 points down because sin gives x and cos
				// gives y, which leaves the bottom free.
				line(ex + (w - 20) * 0.5f * sin(i), ey + (w - 20) * 0.5f * cos(i), ex + (w - 40) * 0.5f * sin(i),
						ey + (w - 40) * 0.5f * cos(i));
			}

			noStroke();

			fill(0xff9b6700);
			ellipse(ex, ey, w - 60, w - 60);

			fill(0xffffaa00);
			ellipse(ex, ey, 3, 3);

			stroke(0xffffaa00);
			strokeWeight(9);

			// Value -1 points lower left (0.9 turn), 0 points straight up (half turn), and 1
			// points lower right (0.1 turn).
			float tv = map(value, min, max, TWO_PI - TWO_PI / 10, TWO_PI / 10);

			line(ex + (w - 80) * 0.5f * sin(tv), ey + (w - 80) * 0.5f * cos(tv), ex + (w - 50) * 0.5f * sin(tv), ey
					+ (w - 50) * 0.5f * cos(tv));
		}

	}

	/**
	 * Invisible drag area over the knob; Drag turns horizontal movement into addValue calls. Its
	 * empty close rectangle keeps Drag.click from treating it as a rack.
	 */
	public class InputRect extends dragable implements drawable, closeable {

		InputRack parent;

		public InputRect(InputRack parent) {
			this.parent = parent;
		}

		public void addValue(float p) {
			// 1000 pixels span a change of 1, so one pixel is 0.001.
			parent.addValue(map(p, -1000, 1000, -1, 1));
		}

		public void draw() {
		}

		public Rectangle getDrag() {
			return new Rectangle(parent.x + 10, parent.y + 30, parent.w - 20, parent.h - 40);
		}

		public Rectangle getClose() {
			return new Rectangle(0, 0, 0, 0);
		}

	}

	/**
	 * Exposes MIDI input as four controller outputs, the latest note's frequency and whether a key
	 * is held. Registering them in midiController and midiNotes is how the MIDI callbacks reach
	 * this rack; kill removes them.
	 */
	public class MidiRack extends Rack {
		Option out16, out17, out18, out19, outNote, outPressed;

		public MidiRack(int x, int y) {
			super(x, y, "Midi");
			// Each COption listens to the controller number given as its last argument.
			out16 = new COption("Control 16", -1, 1, 0, 20, true, 16);
			out17 = new COption("Control 17", -1, 1, 0, 20, true, 17);
			out18 = new COption("Control 18", -1, 1, 0, 20, true, 18);
			out19 = new COption("Control 19", -1, 1, 0, 20, true, 19);

			outPressed = new Option("Pressed", 0, 1, 0, 20, true);
			// The note output holds the pressed output so noteOn and noteOff can set both.
			outNote = new NOption("Note", 0, 1, 0, 20, true, outPressed);

			addOption(out16);
			addOption(out17);
			addOption(out18);
			addOption(out19);
			addOption(outNote);
			addOption(outPressed);

			midiController.add(out16);
			midiController.add(out17);
			midiController.add(out18);
			midiController.add(out19);

			midiNotes.add(outNote);
		}

		public void kill() {
			println("midi weg!");
			midiNotes.remove(outNote);
			midiController.remove(out16);
			midiController.remove(out17);
			midiController.remove(out18);
			midiController.remove(out19);
		}
	}

	public class COption extends Option {

		int c;

		public COption(String name, float min, float max, float value, int h, boolean inout, int c) {
			super(name, min, max, value, h, inout);
			this.c = c;
		}

		public void setValue(int num, int val) {
			if (num == c) {
				// Maps MIDI 0..127 to -1..1: 0 gives -1, 127 gives 1, and 64 gives about 0.008.
				setValue((val - 63.5f) / 63.5f);
			}
		}

	}

	/**
	 * Note output holding the linked pressed output.
	 */
	public class NOption extends Option {

		Option pressed;

		public NOption(String name, float min, float max, float value, int h, boolean inout, Option pressed) {
			super(name, min, max, value, h, inout);
			this.pressed = pressed;
		}

	}

	/**
	 * Control rack turning an input x in [0, 1] into 1 - x.
	 */
	public class Inverter2 extends Rack {

		public Inverter2(int x, int y) {
			super(x, y, "Inverter [0,1]");
			Option output = new Option("Output", 0, 1, 0, 20, true);
			Option input = new In2Option("Input", 0, 1, 0, 20, false, output);

			addOption(input);
			addOption(output);
		}

	}

	public class In2Option extends Option {

		Option output;

		public In2Option(String name, float min, float max, float value, int h, boolean inout, Option output) {
			super(name, min, max, value, h, inout);
			this.output = output;
		}

		public void setValue(float nV) {
			super.setValue(nV);
			// Uses the raw value, so an input of 1.5 stores 1 here and sends -0.5, which the
			// output clamps to 0.
			output.setValue(1 - nV);
		}

	}

	/**
	 * Control rack negating its input.
	 */
	public class Inverter extends Rack {

		public Inverter(int x, int y) {
			super(x, y, "Inverter [-1,1]");
			Option output = new Option("Output", -1, 1, 0, 20, true);
			Option input = new InOption("Input", -1, 1, 0, 20, false, output);

			addOption(input);
			addOption(output);
		}

	}

	public class InOption extends Option {

		Option output;

		public InOption(String name, float min, float max, float value, int h, boolean inout, Option output) {
			super(name, min, max, value, h, inout);
			this.output = output;
		}

		public void setValue(float nV) {
			super.setValue(nV);
			// -0.3 in gives 0.3 out.
			output.setValue(-nV);
		}

	}

	public class Map1 extends Rack {

		public Map1(int x, int y) {
			super(x, y, "Map [-1,1]>[0,1]");
			Option output = new Option("Output", 0, 1, 0, 20, true);
			Option input = new MapOption("Input", -1, 1, 0, 20, false, output);

			addOption(input);
			addOption(output);
		}

	}

	public class MapOption extends Option {

		Option output;

		public MapOption(String name, float min, float max, float value, int h, boolean inout, Option output) {
			super(name, min, max, value, h, inout);
			this.output = output;
		}

		public void setValue(float nV) {
			super.setValue(nV);
			// Linear map: -1 gives 0, 0 gives 0.5, 1 gives 1.
			output.setValue(map(nV, -1, 1, 0, 1));
		}

	}

	class Exp extends Rack {

		public Exp(int x, int y) {
			super(x, y, "Exp");
			Option output = new Option("Output", 0, 1, 0, 20, true);
			Option input = new ExpOption("Input", 0, 1, 0, 20, false, output);

			addOption(input);
			addOption(output);
		}
	}

	class ExpOption extends Option {

		Option output;

		public ExpOption(String name, float min, float max, float value, int h, boolean inout, Option output) {
			super(name, min, max, value, h, inout);
			this.output = output;
		}

		public void setValue(float nV) {
			super.setValue(nV);
			// Exponential curve ending at 1: input 1 gives 1, 0.5 gives e^-2 ≈ 0.135, and 0 gives
			// e^-4 ≈ 0.018.
			output.setValue(exp((nV - 1) * 4));
		}

	}

	public class Splitter extends Rack {

		public Splitter(int x, int y) {
			super(x, y, "Splitter");
			Option output1 = new Option("Output", -1, 1, 0, 20, true);
			Option output2 = new Option("Output", -1, 1, 0, 20, true);
			Option input = new SpOption("Input", -1, 1, 0, 20, false, output1, output2);

			addOption(input);
			addOption(output1);
			addOption(output2);
		}

	}

	public class SpOption extends Option {

		Option output1, output2;

		public SpOption(String name, float min, float max, float value, int h, boolean inout, Option output1,
				Option output2) {
			super(name, min, max, value, h, inout);
			this.output1 = output1;
			this.output2 = output2;
		}

		/**
		 * Each input value goes to both outputs.
		 */
		public void setValue(float nV) {
			super.setValue(nV);
			output1.setValue(nV);
			output2.setValue(nV);
		}

	}

	/**
	 * Decay envelope: a non-zero input passes straight through, and when the input drops to 0 the
	 * output jumps to 1 and falls linearly until it reaches 0 or the input turns positive.
	 */
	public class Ramp extends Rack {

		public Ramp(int x, int y) {
			super(x, y, "Ramp");
			Option output = new Option("Output", 0, 1, 0, 20, true);
			Option range = new Option("Range", 0, 1, 0, 20, false);
			Option aboveZero = new Option("Output > 0", 0, 1, 0, 20, true);
			Option input = new RaOption("Input", 0, 1, 0, 20, false, range, output, aboveZero);

			addOption(input);
			addOption(range);
			addOption(output);
			addOption(aboveZero);
		}

		/**
		 * Stops the current decay timer.
		 */
		public void kill() {
			((RaOption) options.get(0)).timer.cancel();
		}

	}

	public class RaOption extends Option {

		Option range;
		Option output;
		Option aboveZero;
		Timer timer;
		Task task;

		public RaOption(String name, float min, float max, float value, int h, boolean inout, Option range,
				Option output, Option aboveZero) {
			super(name, min, max, value, h, inout);

			this.range = range;
			this.output = output;
			this.aboveZero = aboveZero;
			timer = new Timer();
			task = new Task(timer, this);

		}

		public void setValue(float nV) {
			super.setValue(nV);
			// A non-zero input stops any running decay and is passed through.
			if (nV != 0) {
				output.setValue(nV);
				timer.cancel();
				aboveZero.setValue(1);
			}
			else {
				output.setValue(1);
				aboveZero.setValue(1);
				// A java.util.Timer cannot be rescheduled after cancel, so each decay gets a new
				// Timer and Task.
				timer.cancel();
				timer = new Timer();
				task = new Task(timer, this);
				// Steps every 10 ms.
				timer.schedule(task, 10, 10);
			}
		}

	}

	public class Task extends TimerTask {
		int i;
		Timer myTimer;
		RaOption myOption;

		public Task(Timer myTimer, RaOption myOption) {
			this.myTimer = myTimer;
			this.myOption = myOption;
			i = 0;
		}

		public void run() {

			// Step size is exp(-6 · range): range 0 empties the output in one tick, range 0.5
			// needs about 21 ticks (0.2 s) and range 1 about 404 ticks (4 s).
			myOption.output.setValue(myOption.output.value - exp(-6 * myOption.range.value));
			myOption.aboveZero.setValue(1);
			// The output's range clamps it at 0, so this check ends the decay; a positive input
			// also ends it.
			if (myOption.output.value <= 0 || myOption.value > 0) {
				myTimer.cancel();

			}
			if (myOption.output.value <= 0) {
				// aboveZero drops to 0 only once the output is empty.
				myOption.aboveZero.setValue(0);
			}

		}
	}

	/**
	 * Sums two inputs into one output.
	 */
	public class Adder extends Rack {

		public Adder(int x, int y) {
			super(x, y, "Adder");

			Option output = new Option("Output", -1, 1, 0, 20, true);
			Option input1 = new AdOption("Input", -1, 1, 0, 20, false, null, output);
			// input2 must exist before input1 can point at it, so that link is set after both are
			// built.
			Option input2 = new AdOption("Input", -1, 1, 0, 20, false, input1, output);
			((AdOption) input1).input = input2;

			addOption(input1);
			addOption(input2);
			addOption(output);

		}

	}

	public class AdOption extends Option {

		Option input;
		Option output;

		public AdOption(String name, float min, float max, float value, int h, boolean inout, Option input,
				Option output) {
			super(name, min, max, value, h, inout);
			this.input = input;
			this.output = output;
		}

		public void setValue(float nV) {
			super.setValue(nV);

			// Each input adds the other's current value, so a change on either updates the output:
			// 0.6 and 0.7 give 1.3, clamped to 1 with clip set.
			output.setValue(nV + input.value);
		}

	}

	/**
	 * Multiplies two inputs into one output.
	 */
	public class Multiplier extends Rack {

		public Multiplier(int x, int y) {
			super(x, y, "Multiplier");

			Option output = new Option("Output", -1, 1, 0, 20, true);
			Option input1 = new MuOption("Input", -1, 1, 0, 20, false, null, output);
			Option input2 = new MuOption("Input", -1, 1, 0, 20, false, input1, output);
			((MuOption) input1).input = input2;

			addOption(input1);
			addOption(input2);
			addOption(output);

		}

	}

	public class MuOption extends Option {

		Option input;
		Option output;

		public MuOption(String name, float min, float max, float value, int h, boolean inout, Option input,
				Option output) {
			super(name, min, max, value, h, inout);
			this.input = input;
			this.output = output;
		}

		public void setValue(float nV) {
			super.setValue(nV);

			// Each input multiplies by the other's current value: 0.5 times -0.4 gives -0.2.
			output.setValue(nV * input.value);
		}

	}

	/**
	 * Control-rate sine oscillator: a timer thread computes offset + sin(phase · freq) · amp about
	 * every millisecond and sends it to the output.
	 */
	public class SinusModul extends Rack {
		Option freq, amp, offset, out;
		Timer timer;
		SinusTask task;

		public SinusModul(int x, int y) {
			super(x, y, "Sinus");
			freq = new Option("Frequenzy", 0, 1, 0, 20, false);
			amp = new Option("Amplitude", -1, 1, 0, 20, false);
			offset = new Option("Offset", -1, 1, 0, 20, false);
			out = new Option("Output", -1, 1, 0, 20, true);
			addOption(freq);
			addOption(amp);
			addOption(offset);
			addOption(out);

			timer = new Timer();
			task = new SinusTask(timer, this);
			// 1 ms period on its own Timer thread; kill cancels it.
			timer.schedule(task, 1, 1);

		}

		public void kill() {
			timer.cancel();
		}
	}

	public class SinusTask extends TimerTask {
		float i;
		Timer myTimer;
		SinusModul myRack;

		public SinusTask(Timer myTimer, SinusModul myRack) {
			this.myTimer = myTimer;
			this.myRack = myRack;
			i = 0;
		}

		public void run() {

			// With freq 1 the angle grows 0.4 per tick, one cycle in about 16 ticks.
			i += 0.4f;

			// Wraps after one full cycle so i stays bounded; with freq 0 the angle stays 0 and the
			// output stays at offset.
			if (i * myRack.freq.value >= TWO_PI) {
				i -= TWO_PI / myRack.freq.value;
			}
			myRack.out.setValue(myRack.offset.value + PApplet.sin(i * myRack.freq.value) * myRack.amp.value);
		}
	}

	/**
	 * Audio source around Minim's WhiteNoise, with a sound output and an amplitude option.
	 */
	public class NoiseRack extends SignalRack {

		public NoiseRack(int x, int y) {
			super(x, y, "White Noise");

			signal = new WhiteNoise(0.5f);
			addOption(new SoundOption());
			addOption(new AmpOptionNoise(signal));

		}

	}

	/**
	 * Audio sine source with frequency and amplitude controls; the signal starts at 440 Hz and
	 * amplitude 0.5 until an option is set.
	 */
	public class SinusRack extends SignalRack {

		public SinusRack(int x, int y) {
			super(x, y, "Sinus");

			signal = new SineWave(440, 0.5f, 44100);
			addOption(new SoundOption());
			addOption(new FreqOption(signal));
			addOption(new AmpOption(signal));

		}

	}

	/**
	 * Audio saw source with the same controls and starting values as the sine rack.
	 */
	public class SawRack extends SignalRack {

		public SawRack(int x, int y) {
			super(x, y, "Saw");

			signal = new SawWave(440, 0.5f, 44100);
			addOption(new SoundOption());
			addOption(new FreqOption(signal));
			addOption(new AmpOption(signal));

		}

	}

	public class FreqOption extends Option {

		AudioSignal signal;

		FreqOption(AudioSignal signal) {
			super("Frequency", 0, 1, 0.5f, 20, false);

			this.signal = signal;
		}

		/**
		 * Maps 0..1 to 0..10000 Hz, so 0.044 gives 440 Hz; the slider shows 0.5 at creation, but
		 * the oscillator keeps its own frequency until this runs.
		 */
		public void setValue(float nV) {
			super.setValue(nV);
			((Oscillator) signal).setFreq(nV * 10000);
		}

	}

	/**
	 * Sets the oscillator's amplitude directly from 0..1.
	 */
	public class AmpOption extends Option {

		AudioSignal signal;

		AmpOption(AudioSignal signal) {
			super("Amplitude", 0, 1, 0.5f, 20, false);

			this.signal = signal;
		}

		public void setValue(float nV) {
			super.setValue(nV);
			((Oscillator) signal).setAmp(nV);
		}

	}

	/**
	 * Sets the noise amplitude directly from 0..1.
	 */
	public class AmpOptionNoise extends Option {

		AudioSignal signal;

		AmpOptionNoise(AudioSignal signal) {
			super("Amplitude", 0, 1, 0.5f, 20, false);

			this.signal = signal;
		}

		public void setValue(float nV) {
			super.setValue(nV);
			((WhiteNoise) signal).setAmp(nV);
		}

	}

	/**
	 * Chain end that owns a Minim line out; when a chain's start reaches it, it adds the start's
	 * signal and every effect in between.
	 */
	public class OutRack extends SoundRack {
		AudioOutput out;

		public OutRack(int x, int y) {
			super(x, y, "Output");

			addOption(new Option("Output", 0, 0, 0, 20, false, true));
			// Each Output rack opens its own line out with a 512-sample buffer.
			out = minim.getLineOut(1, 512);

		}

		/**
		 * Returning itself lets kill and getLastRack from any rack upstream reach this line out.
		 */
		public SoundRack getLastRack() {
			return this;
		}

		public void addRack(SoundRack start, SoundRack next) {
			this.next = next;
			if (start != null) {
				setStart(start);
			}
		}

		public void kill() {
			out.clearSignals();
			out.clearEffects();
		}

		public void setStart(SoundRack start) {
			super.setStart(start);
			SoundRack tloop = start;

			// Only a start with a following rack is added: a chain Sinus → Lowpass → Output adds
			// the sine signal and the low-pass effect. start must be a SignalRack and each rack
			// between must be an EffectRack for the casts.
			if (start.next != null) {
				out.addSignal(((SignalRack) tloop).signal);
				tloop = tloop.next;
				while (tloop != null) {
					if (tloop != this) {
						out.addEffect(((EffectRack) tloop).ae);
					}
					tloop = tloop.next;
				}
			}
		}

	}

	/**
	 * XY pad: dragging inside the pad sets outputs x and y in [-1, 1] from the pointer's offset
	 * from the centre, and holds pressed at 1 until release.
	 */
	public class SquareInput extends Rack {
		float vx, vy;
		SquareInputRect squareInputRect;
		public Option outX, outY, outPressed;

		public SquareInput(int x, int y) {

			super(x, y, "Square Input");
			h = 50 + 120;
			squareInputRect = new SquareInputRect(this);
			outX = new Option("output x", -1, 1, 0, 20, true);
			outY = new Option("output y", -1, 1, 0, 20, true);
			outPressed = new Option("pressed", 0, 1, 0, 20, true);

			addOption(outX);
			addOption(outY);
			addOption(outPressed);

		}

		public void setLoc(float vx, float vy) {
			this.vx = vx;
			this.vy = vy;

			// The 130-pixel pad spans ±65 pixels from its centre, so an offset of 32.5 gives 0.5.
			outX.setValue(map(vx, -65, 65, -1, 1));
			outY.setValue(map(vy, -65, 65, -1, 1));
			outPressed.setValue(1);

		}

		public void draw() {
			super.draw();

			noStroke();
			fill(0x00, 40);
			float ex = x + (w - 20) / 2 + 10;
			float ey = y + (w - 20) / 2 + 30;

			rect(x + 10, y + 30, w - 20, w - 20);

			fill(0xffffaa00);
			// The dot is drawn from the clamped outputs, so it stays inside the pad.
			ellipse((float) squareInputRect.getDrag().getCenterX() + map(outX.value, -1, 1, -65, 65), (float) squareInputRect.getDrag().getCenterY()
					+ map(outY.value, -1, 1, -65, 65), 3, 3);

		}

	}

	public class SquareInputRect extends dragable implements drawable, closeable {

		SquareInput parent;

		SquareInputRect(SquareInput parent) {
			super();
			this.parent = parent;
		}

		public void setLoc(float vx, float vy) {
			// Converts the pointer position to an offset from the pad centre at (x + 75, y + 95).
			parent.setLoc(vx - (float) getDrag().getCenterX(), vy - (float) getDrag().getCenterY());
		}

		public void draw() {}

		public Rectangle getDrag() {
			return new Rectangle(parent.x + 10, parent.y + 30, parent.w - 20, parent.w - 20);
		}

		public Rectangle getClose() {
			return new Rectangle(0, 0, 0, 0);
		}

	}

	/**
	 * Trigger input of the Sample and Hold rack: calls start when its raw value crosses the
	 * trigger value upward (plusminus true) or downward.
	 */
	public class TriggerOption extends Option {

		boolean plusminus;
		float oV;

		TriggerOption(String name, float min, float max, float start, int h, boolean inout, boolean plusminus,
				SandHModul parent) {
			super(name, min, max, start, h, inout);
			this.plusminus = plusminus;
			oV = start;
		}

		public void setValue(float nV) {
			super.setValue(nV);
			float trig = ((SandHModul) parent).triggerV.value;
			if (plusminus) {
				// With trigger value 0.5, going from 0.4 to 0.6 fires the upward trigger; staying
				// at 0.6 does not.
				if (nV >= trig && oV < trig) {
					((SandHModul) parent).start();
				}
			}
			else {
				if (nV <= trig && oV > trig) {
					((SandHModul) parent).start();
				}
			}
			// Keeps the raw value for the next crossing test.
			oV = nV;
		}

	}

	/**
	 * Sample and hold: a trigger sets the output to Sample and Trigger Out to 1, then after
	 * Duration a timer sets the output to Sample !Hold and Trigger Out to -1.
	 */
	public class SandHModul extends Rack {
		Option triggerp, triggerm, triggerout, sample, hold, notHold, triggerV, out;
		Timer timer;
		SandHTask task;

		public SandHModul(int x, int y) {
			super(x, y, "Sample and Hold");
			triggerp = new TriggerOption("Trigger (+)", -1, 1, 0, 20, false, true, this);
			triggerm = new TriggerOption("Trigger (-)", -1, 1, 0, 20, false, false, this);
			triggerV = new Option("Trigger Value", -1, 1, 0.5f, 20, false);
			triggerout = new Option("Trigger Out", -1, 1, 0, 20, true);
			sample = new Option("Sample", -1, 1, 1, 20, false);
			notHold = new Option("Sample !Hold", -1, 1, 0, 20, false);
			hold = new Option("Duration", 0, 1, 0.02f, 20, false);
			out = new Option("Output", -1, 1, 0, 20, true);

			addOption(triggerp);
			addOption(triggerm);
			addOption(triggerV);
			addOption(triggerout);
			addOption(sample);
			addOption(notHold);
			addOption(hold);
			addOption(out);

		}

		public void kill() {
			if (timer != null) timer.cancel();
		}

		/**
		 * A new trigger cancels a pending stop; the delay is Duration × 10 s, so the default 0.02
		 * gives 200 ms.
		 */
		public void start() {
			if (timer != null) timer.cancel();
			timer = new Timer();
			task = new SandHTask(timer, this);
			timer.schedule(task, (long) (10000 * hold.value), 1);

			out.setValue(sample.value);
			triggerout.setValue(1);
		}

		/**
		 * Called on the timer thread.
		 */
		public void stop() {
			timer.cancel();
			out.setValue(notHold.value);
			triggerout.setValue(-1);
		}

	}

	public class SandHTask extends TimerTask {
		Timer myTimer;
		SandHModul myRack;

		public SandHTask(Timer myTimer, SandHModul myRack) {
			this.myTimer = myTimer;
			this.myRack = myRack;
		}

		/**
		 * Runs once: cancelling the timer ends the 1 ms repeat.
		 */
		public void run() {
			myRack.stop();
			myTimer.cancel();
		}

	}

	/**
	 * Slew limiter: a timer thread moves the output toward the input every millisecond, with
	 * separate speeds for rising and falling.
	 */
	public class Glider extends Rack {

		GlOption input1;

		public Glider(int x, int y) {
			super(x, y, "Glider");
			Option output = new Option("Output", -1, 1, 0, 20, true);
			Option faktorUp = new Option("Speed up", -1, 1, 0.5f, 20, false);
			Option faktorDown = new Option("Speed down", -1, 1, 0.1f, 20, false);

			input1 = new GlOption("Input", -1, 1, 0, 20, false, output, faktorUp, faktorDown);

			addOption(input1);
			addOption(faktorUp);
			addOption(faktorDown);
			addOption(output);

		}

		public void kill() {

			input1.timer.cancel();

		}
	}

	public class GlOption extends Option {

		Option output;
		Option faktorUp, faktorDown;
		Timer timer;
		GlTask task;

		public GlOption(String name, float min, float max, float value, int h, boolean inout, Option output,
				Option faktorUp, Option faktorDown) {
			super(name, min, max, value, h, inout);

			this.output = output;
			this.faktorUp = faktorUp;
			timer = new Timer();
			task = new GlTask(timer, this.output, this, faktorUp, faktorDown);
			timer.schedule(task, 1, 1);

		}

		/**
		 * Only stores the value; GlTask reads it on its own schedule.
		 */
		public void setValue(float nV) {
			super.setValue(nV);
		}

	}

	public class GlTask extends TimerTask {

		Timer myTimer;

		Option output;
		Option input, faktorUp, faktorDown;

		public GlTask(Timer myTimer, Option output, Option input, Option faktorUp, Option faktorDown) {
			this.myTimer = myTimer;
			this.output = output;
			this.input = input;
			this.faktorUp = faktorUp;
			this.faktorDown = faktorDown;

		}

		public void run() {

			if (input.value > output.value) {
				// Moves a fraction k = speed × 0.05 of the gap per tick: with speed up 0.5, k =
				// 0.025, so from 0 toward 1 the output reaches 0.025, then about 0.049.
				output.setValue((float) (input.value * (faktorUp.value * 0.05) + output.value * (1 - faktorUp.value * 0.05)));
			}
			else {
				output.setValue((float) (input.value * (faktorDown.value * 0.05) + output.value * (1 - faktorDown.value * 0.05)));
			}

		}
	}

	/**
	 * Racks return their close button here; knob and pad areas return an empty rectangle.
	 */
	public interface closeable {

		public Rectangle getClose();
	}

	/**
	 * Everything in the Drag list and the palette is painted through this.
	 */
	public interface drawable {

		public void draw();
	}

}
