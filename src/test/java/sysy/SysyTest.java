/*
 * Exercises the sysy patching sketch end to end. One real sketch is started once, its draw loop is
 * stopped, and every test then drives it directly. Tests call the drag and wire handlers with
 * chosen coordinates, set option values, and read option outputs, the audio mix and the display
 * buffers. Racks come only from the palette, through add, and sockets are reached by index through
 * opt. Tests that depend on timers or audio sleep before reading, and each test starts from the
 * canvas that clear empties.
 */
package sysy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.io.File;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;
import promidi.Controller;
import promidi.Note;
import sysy.sysy.*;

public class SysyTest {
	/**
	 * Shared by every test and built once in start, so racks, wires and MIDI state carry over
	 * between tests unless clear removes them.
	 */
	static sysy s;

	/**
	 * Starts the real sketch once and waits for setup. Its draw loop is stopped so that only the
	 * tests call the handlers.
	 */
	@BeforeClass
	public static void start() throws Exception {
		// The keyboard's stand-in: a file that sends controller 16 at 127 every half second.
		Sequence sequence = new Sequence(Sequence.PPQ, 24);
		// One control-change event on channel 0, controller 16, value 127, placed at tick 23 of a
		// 24-ticks-per-quarter sequence.
		sequence.createTrack().add(new MidiEvent(new ShortMessage(ShortMessage.CONTROL_CHANGE, 0, 16, 127), 23));
		File file = File.createTempFile("sysy", ".mid");
		file.deleteOnExit();
		MidiSystem.write(sequence, 0, file);
		// The path is published before the sketch is built, so it is already set when the sketch's
		// setup runs.
		System.setProperty("promidi.sequence", file.getPath());
		s = new sysy();
		PApplet.runSketch(new String[] { "sysy.sysy" }, s);
		// Waits at most 400 × 50 ms, 20 seconds, for the first frame, which means setup has
		// finished.
		for (int i = 0; i < 400 && s.frameCount < 1; i++) {
			Thread.sleep(50);
		}
		s.noLoop();
		// Gives the sketch's own thread time to settle after noLoop before any test touches shared
		// state.
		Thread.sleep(200);
	}

	/**
	 * Each test starts on an empty canvas, with no key held.
	 */
	@Before
	public void clear() {
		// Each Rack is killed before the list is emptied. Other objects in the list are dropped
		// without a call.
		for (Object o : s.drag.liste) {
			if (o instanceof Rack) ((Rack) o).kill();
		}
		s.drag.liste.clear();
		s.wires.wires.clear();
		// Closing a rack needs a held key, so this resets the one test that sets it.
		s.keyPressed = false;
	}

	/**
	 * The 22 palette entries are checked one by one. Each command leaves its new rack as the
	 * dragged item in drag.tr.
	 */
	@Test
	public void startsAndAddsEveryRackFromThePalette() {
		assertEquals(1000, s.width);
		assertEquals(720, s.height);
		assertTrue(s.font.getGlyphCount() > 0);
		assertEquals(22, s.newRack.racks.size());
		for (Object o : s.newRack.racks) {
			miniRack entry = (miniRack) o;
			entry.command();
			Rack rack = (Rack) s.drag.tr;
			// entry.name is the failure message, so a broken entry is named in the report.
			assertTrue(entry.name, s.drag.liste.contains(rack));
			// Dropped low on the palette, the rack is pushed right of it and into the window.
			rack.y = s.height;
			s.drag.mouseUp();
			assertEquals(170, rack.x);
			assertEquals(s.height - rack.h, rack.y);
		}
	}

	@Test
	public void movesARackByItsTitleBarOnly() {
		// The rack sits at 300, 100. A click at y 150 hits its body and picks nothing up, while y
		// 105 hits the title bar. The drag then moves the rack by the mouse's offset, +50 on each
		// axis.
		Rack adder = add("Adder", 300, 100);
		s.drag.click(310, 150);
		assertNull(s.drag.tr);
		s.drag.click(310, 105);
		s.drag.mouseDr(360, 155);
		s.drag.mouseUp();
		assertEquals(350, adder.x);
		assertEquals(150, adder.y);
	}

	@Test
	public void closesARackOnlyWithAKeyHeldAndNoWire() {
		Rack input = add("InputRack", 300, 100);
		Rack adder = add("Adder", 600, 100);
		// No key is held yet, so this click on the close box does nothing.
		close(input);
		assertTrue(s.drag.liste.contains(input));
		s.keyPressed = true;
		// With one wire joining the two racks, neither end may be closed, even with the key held.
		wire(opt(input, 0), opt(adder, 0));
		close(input);
		close(adder);
		assertTrue(s.drag.liste.contains(input));
		assertTrue(s.drag.liste.contains(adder));
		// Dropping the wire's end on an empty spot at 900, 600 unplugs it, and after that the
		// close succeeds.
		wire(opt(input, 0), 900, 600);
		close(input);
		assertFalse(s.drag.liste.contains(input));
		// Neither the closed rack's knob area nor its socket picks anything up.
		s.drag.click(375, 200);
		assertNull(s.drag.tr);
		Rectangle socket = opt(input, 0).getWireRect();
		s.wires.mmousePressed(socket.x + 10, socket.y + 10);
		assertNull(s.wires.p);
	}

	@Test
	public void patchesMovesAndRemovesAWire() {
		InputRack input = (InputRack) add("InputRack", 170, 100);
		Rack inverter = add("Inverter", 450, 100);
		Rack splitter = add("Splitter", 700, 100);
		input.addValue(0.3f);
		wire(opt(input, 0), opt(inverter, 0));
		// The inverter's output, socket 1, is updated as soon as the wire is made, with no wait.
		assertEquals(-0.3f, opt(inverter, 1).value, 1e-6);
		// The wire's end, picked up at the Inverter, moves to the Splitter.
		wire(opt(inverter, 0), opt(splitter, 0));
		assertSame(opt(splitter, 0), opt(input, 0).wireTo);
		// Socket 2 is one of the Splitter's outputs; the split test below shows that sockets 1 and
		// 2 both carry the input.
		assertEquals(0.3f, opt(splitter, 2).value, 1e-6);
		wire(opt(splitter, 0), 900, 600);
		assertNull(opt(input, 0).wireTo);
	}

	@Test
	public void refusesWiresToTheSameDirectionTheOtherKindOrATakenSocket() {
		// a is wired to Adder socket 2, which is an output, and to an audio input on OutRack. Both
		// are refused. Then b tries Adder socket 0 after a has taken it, and that is refused too.
		Rack a = add("InputRack", 170, 50);
		Rack b = add("InputRack", 170, 300);
		Rack adder = add("Adder", 500, 50);
		Rack output = add("OutRack", 500, 300);
		wire(opt(a, 0), opt(adder, 2));
		assertNull(opt(a, 0).wireTo);
		wire(opt(a, 0), opt(output, 0));
		assertNull(opt(a, 0).wireTo);
		wire(opt(a, 0), opt(adder, 0));
		wire(opt(b, 0), opt(adder, 0));
		assertNull(opt(b, 0).wireTo);
		assertSame(opt(adder, 0), opt(a, 0).wireTo);
	}

	@Test
	public void turnsTheKnobByHorizontalDrag() {
		Rack input = add("InputRack", 300, 100);
		// After clicking the knob, a 100-pixel move left gives 0.1. A move 5000 pixels right then
		// pins the value at -1, so the value falls as the mouse moves right and stops at its
		// bound.
		s.drag.click(375, 200);
		s.drag.mouseDr(275, 210);
		assertEquals(0.1f, opt(input, 0).value, 1e-6);
		s.drag.mouseDr(5275, 210);
		s.drag.mouseUp();
		assertEquals(-1f, opt(input, 0).value, 0);
	}

	@Test
	public void setsThePadOutputsWhilePressed() {
		SquareInput pad = (SquareInput) add("SquareInput", 300, 100);
		// The pad's centre is at 375, 195.
		s.drag.click(375, 195);
		assertEquals(1f, pad.outPressed.value, 0);
		// The offsets from the centre are +65 in x and -32 in y. The expected values treat 65
		// pixels as full scale: 65/65 gives 1, and 32 up gives -32/65. At x 600 the offset is 225,
		// past full scale, so clip is set.
		s.drag.mouseDr(440, 163);
		assertEquals(1f, pad.outX.value, 1e-6);
		assertEquals(-32 / 65f, pad.outY.value, 1e-6);
		s.drag.mouseDr(600, 163);
		assertTrue(pad.outX.clip);
		s.drag.mouseUp();
		assertEquals(0f, pad.outPressed.value, 0);
	}

	@Test
	public void controlRacksComputeTheirOutputs() {
		assertEquals(-0.4f, through("Inverter", 0.4f), 1e-6);
		// The expected values match 1 − 0.4 for Inverter2 and (0.4 + 1) / 2 for Map1.
		assertEquals(0.6f, through("Inverter2", 0.4f), 1e-6);
		assertEquals(0.7f, through("Map1", 0.4f), 1e-6);
		assertEquals(Math.exp(-2.4), through("Exp", 0.4f), 1e-6);
		Rack splitter = add("Splitter", 300, 100);
		opt(splitter, 0).setValue(-0.4f);
		assertEquals(-0.4f, opt(splitter, 1).value, 1e-6);
		assertEquals(-0.4f, opt(splitter, 2).value, 1e-6);
		Rack multiplier = add("Multiplier", 300, 100);
		opt(multiplier, 0).setValue(0.5f);
		opt(multiplier, 1).setValue(-0.6f);
		assertEquals(-0.3f, opt(multiplier, 2).value, 1e-6);
		Rack adder = add("Adder", 300, 100);
		opt(adder, 0).setValue(0.3f);
		opt(adder, 1).setValue(-0.5f);
		assertEquals(-0.2f, opt(adder, 2).value, 1e-6);
		assertFalse(opt(adder, 2).clip);
		// 0.8 + 0.5 is 1.3. It is held at 1 and the output's clip flag is set, while the earlier
		// −0.2 left it clear.
		opt(adder, 0).setValue(0.8f);
		opt(adder, 1).setValue(0.5f);
		assertEquals(1f, opt(adder, 2).value, 0);
		assertTrue(opt(adder, 2).clip);
	}

	@Test
	public void sinusSwingsAroundItsOffset() throws Exception {
		SinusModul sinus = (SinusModul) add("SinusModul", 300, 100);
		sinus.freq.setValue(0.2f);
		sinus.amp.setValue(0.5f);
		sinus.offset.setValue(0.2f);
		// An offset of 0.2 and an amplitude of 0.5 bound the swing to −0.3 … 0.7. Over about 200
		// ms of samples, the minimum must drop below −0.2 and the maximum must rise above 0.6
		// without leaving those bounds.
		float lo = 1, hi = -1;
		for (int i = 0; i < 100; i++) {
			Thread.sleep(2);
			lo = Math.min(lo, sinus.out.value);
			hi = Math.max(hi, sinus.out.value);
		}
		assertTrue(lo < -0.2f && lo >= -0.3f - 1e-6);
		assertTrue(hi > 0.6f && hi <= 0.7f + 1e-6);
	}

	@Test
	public void displayRecordsItsInputOverTime() throws Exception {
		NFDisplay display = (NFDisplay) add("NFDisplay", 300, 100);
		display.input.setValue(0.7f);
		Thread.sleep(100);
		display.input.setValue(-0.2f);
		Thread.sleep(100);
		int high = 0, low = 0;
		// Exact float equality works because the recorded values are compared against the same
		// float literals that were set.
		for (float v : display.todraw) {
			if (v == 0.7f) high++;
			if (v == -0.2f) low++;
		}
		assertTrue(high > 0 && low > 0);
	}

	@Test
	public void rampFallsFromOneAndHoldsANonzeroInput() throws Exception {
		Rack ramp = add("Ramp", 300, 100);
		// Socket order is input, range, output and a flag output.
		Option input = opt(ramp, 0), range = opt(ramp, 1), output = opt(ramp, 2), high = opt(ramp, 3);
		range.setValue(1);
		input.setValue(0);
		Thread.sleep(100);
		// A range of 1 with a zero input gives an output that has fallen from 1 but stays above
		// 0.5 after 100 ms, while the flag reads 1. A nonzero input is passed straight through.
		// With range 0 both outputs go to 0.
		assertTrue(output.value > 0.5f && output.value < 1);
		assertEquals(1f, high.value, 0);
		input.setValue(0.6f);
		Thread.sleep(50);
		assertEquals(0.6f, output.value, 1e-6);
		range.setValue(0);
		input.setValue(0);
		Thread.sleep(100);
		assertEquals(0f, output.value, 0);
		assertEquals(0f, high.value, 0);
	}

	@Test
	public void sampleAndHoldFiresOnCrossingsForItsDuration() throws Exception {
		SandHModul sh = (SandHModul) add("SandHModul", 300, 100);
		sh.sample.setValue(0.8f);
		sh.notHold.setValue(-0.4f);
		sh.hold.setValue(0.005f);
		sh.triggerp.setValue(0.7f);
		// Setting triggerp to 0.7 fires at once. out takes the sample and triggerout reads 1.
		// After the hold time, 150 ms later, out is back at notHold and triggerout at −1.
		assertEquals(0.8f, sh.out.value, 1e-6);
		assertEquals(1f, sh.triggerout.value, 0);
		Thread.sleep(150);
		assertEquals(-0.4f, sh.out.value, 1e-6);
		assertEquals(-1f, sh.triggerout.value, 0);
		// A level above Trigger Value is no crossing; Trigger (-) fires on the way down.
		sh.triggerp.setValue(0.9f);
		sh.triggerm.setValue(0.7f);
		assertEquals(-1f, sh.triggerout.value, 0);
		sh.triggerm.setValue(0.2f);
		assertEquals(1f, sh.triggerout.value, 0);
	}

	@Test
	public void gliderGlidesTowardItsInput() throws Exception {
		Glider glider = (Glider) add("Glider", 300, 100);
		Option output = opt(glider, 3);
		glider.input1.setValue(1);
		Thread.sleep(20);
		// After 20 ms the output is only partway to 1. After a further 500 ms it is above 0.99.
		// Dropping the input to 0 for 20 ms leaves it still above 0.5.
		assertTrue(output.value > 0 && output.value < 1);
		Thread.sleep(500);
		assertTrue(output.value > 0.99f);
		glider.input1.setValue(0);
		Thread.sleep(20);
		assertTrue(output.value > 0.5f && output.value < 0.99f);
	}

	@Test
	public void midiNotesAndControllersReachTheMidiRack() throws Exception {
		MidiRack midi = (MidiRack) add("MidiRack", 300, 100);
		// The MIDI input that setup opens reaches the rack.
		for (int i = 0; i < 40 && midi.out16.value != 1; i++) {
			Thread.sleep(50);
		}
		assertEquals(1f, midi.out16.value, 1e-6);
		s.noteOn(new Note(69, 100), 0, 0);
		assertEquals(1f, midi.outPressed.value, 0);
		assertEquals(Midi.toFreq(69) / 10000, midi.outNote.value, 1e-6);
		// Note 72 is pressed and released while 69 is still held. The rack reports 69's frequency
		// again and stays pressed until 69 is released.
		s.noteOn(new Note(72, 100), 0, 0);
		s.noteOff(new Note(72, 0), 0, 0);
		assertEquals(Midi.toFreq(69) / 10000, midi.outNote.value, 1e-6);
		assertEquals(1f, midi.outPressed.value, 0);
		s.noteOff(new Note(69, 0), 0, 0);
		assertEquals(0f, midi.outPressed.value, 0);
		s.controllerIn(new Controller(16, 127), 0, 0);
		// Controller value 127 maps to 1 and value 0 maps to −1.
		s.controllerIn(new Controller(17, 0), 0, 0);
		assertEquals(1f, midi.out16.value, 1e-6);
		assertEquals(-1f, midi.out17.value, 1e-6);
	}

	@Test
	public void generatorsPlayThroughOutputUntilUnplugged() throws Exception {
		OutRack output = (OutRack) add("OutRack", 700, 100);
		String[] types = { "SinusRack", "SawRack", "NoiseRack" };
		for (int i = 0; i < types.length; i++) {
			// The three generators are stacked at y 50, 200 and 350. Each one is wired in,
			// checked, and unplugged before the next one is added.
			SignalRack generator = (SignalRack) add(types[i], 300, 50 + 150 * i);
			wire(opt(generator, 0), opt(output, 0));
			assertTrue(output.out.hasSignal(generator.signal));
			assertSame(generator, output.start);
			assertTrue(types[i], level(output) > 0.1f);
			wire(opt(generator, 0), 900, 600);
			assertFalse(output.out.hasSignal(generator.signal));
			assertEquals(0, level(output), 0);
		}
	}

	@Test
	public void sinusFrequencyAndAmplitudeFollowControlWires() throws Exception {
		OutRack output = (OutRack) add("OutRack", 700, 100);
		Rack sinus = add("SinusRack", 450, 100);
		InputRack frequency = (InputRack) add("InputRack", 170, 50);
		Rack amplitude = add("InputRack", 170, 300);
		wire(opt(sinus, 0), opt(output, 0));
		frequency.addValue(0.1f);
		wire(opt(frequency, 0), opt(sinus, 1));
		level(output);
		// Zero crossings are counted as sign changes between neighbouring samples of the current
		// mix buffer.
		float[] buffer = output.out.mix.toArray();
		int crossings = 0;
		for (int i = 1; i < buffer.length; i++) {
			if ((buffer[i - 1] < 0) != (buffer[i] < 0)) crossings++;
		}
		// 1000 Hz crosses zero about 23 times in 512 samples at 44100 Hz.
		assertEquals(23, crossings, 2);
		// The amplitude InputRack is never set, and wiring it into socket 2 silences the output to
		// within 0.001.
		wire(opt(amplitude, 0), opt(sinus, 2));
		assertEquals(0, level(output), 0.001f);
	}

	@Test
	public void lowpassFiltersTheChainAtItsWiredFrequency() throws Exception {
		OutRack output = (OutRack) add("OutRack", 700, 100);
		LowPassRack lowpass = (LowPassRack) add("LowPassRack", 450, 100);
		Rack noise = add("NoiseRack", 170, 100);
		InputRack frequency = (InputRack) add("InputRack", 170, 300);
		wire(opt(noise, 0), opt(lowpass, 1));
		wire(opt(lowpass, 0), opt(output, 0));
		assertTrue(output.out.hasEffect(lowpass.ae));
		// The unfiltered level is taken before the frequency control is wired in. The filtered
		// level must then fall below a quarter of it.
		float open = level(output);
		// 0.003 is 66 Hz, above the filter's lowest cutoff of 60 Hz.
		frequency.addValue(0.003f);
		wire(opt(frequency, 0), opt(lowpass, 2));
		assertTrue(level(output) < open / 4);
	}

	@Test
	public void displaysShowTheChainsBufferAndItsSpectrum() throws Exception {
		OutRack output = (OutRack) add("OutRack", 800, 100);
		Rack sinus = add("SinusRack", 170, 100);
		SDisplay display = (SDisplay) add("SDisplay", 400, 100);
		FFTDisplay fft = (FFTDisplay) add("FFTDisplay", 600, 100);
		// Sinus feeds the display's input at socket 1, the display feeds the FFT display, and that
		// feeds the output, so both displays sit in the chain that plays.
		wire(opt(sinus, 0), opt(display, 1));
		wire(opt(display, 0), opt(fft, 1));
		wire(opt(fft, 0), opt(output, 0));
		level(output);
		float peak = 0;
		for (float v : display.todraw) {
			peak = Math.max(peak, v);
		}
		assertEquals(0.5f, peak, 0.01f);
		// draw is called directly because the sketch's loop is stopped. The spectrum is read only
		// after it.
		fft.draw();
		int loudest = 0;
		for (int i = 0; i < fft.fft.specSize(); i++) {
			if (fft.fft.getBand(i) > fft.fft.getBand(loudest)) loudest = i;
		}
		assertEquals(fft.fft.freqToIndex(440), loudest);
	}

	/**
	 * Creates a rack through its palette entry, as a press on the entry does, and puts it at x, y.
	 */
	static Rack add(String type, int x, int y) {
		for (Object o : s.newRack.racks) {
			// The palette entry's className has the form "sysy.sysy$Type", where Type is the
			// nested class. If more than one entry matches, the last one's rack is the one
			// returned.
			if (((miniRack) o).className.equals("sysy.sysy$" + type)) ((miniRack) o).command();
		}
		Rack rack = (Rack) s.drag.tr;
		// Clearing tr leaves the new rack placed but not being dragged, so later clicks start
		// fresh.
		s.drag.tr = null;
		rack.x = x;
		rack.y = y;
		return rack;
	}

	static Option opt(Rack rack, int i) {
		// Sockets are addressed by their position in the rack's options list, in the order the
		// tests rely on.
		return (Option) rack.options.get(i);
	}

	static float through(String type, float in) {
		Rack rack = add(type, 300, 100);
		opt(rack, 0).setValue(in);
		// The output is read right after setValue, with no wait, so these racks must update on
		// set.
		return opt(rack, 1).value;
	}

	static void close(Rack rack) {
		// The click lands 10 pixels inside the close box and goes through drag.click, so it obeys
		// the held-key and wire rules.
		s.drag.click(rack.getClose().x + 10, rack.getClose().y + 10);
	}

	/**
	 * Drags a wire from a socket to x, y through the wire handlers, as the mouse does over two
	 * frames: in the first the plug follows the mouse's move, in the next it finds the socket
	 * under it.
	 */
	static void wire(Option from, int x, int y) {
		Rectangle socket = from.getWireRect();
		s.wires.mmousePressed(socket.x + 10, socket.y + 10);
		// No real mouse events arrive, so the sketch's mouse fields are set by hand to match each
		// handler call. The first drag sees a move from the socket to x, y, and the second sees no
		// move.
		s.pmouseX = socket.x + 10;
		s.pmouseY = socket.y + 10;
		s.mouseX = x;
		s.mouseY = y;
		s.wires.mmouseDragged(x, y);
		s.pmouseX = x;
		s.pmouseY = y;
		s.wires.mmouseDragged(x, y);
		s.wires.mmouseReleased();
	}

	static void wire(Option from, Option to) {
		// Aims 10 pixels inside the target socket's rectangle, like the press in the other wire
		// overload.
		wire(from, to.getWireRect().x + 10, to.getWireRect().y + 10);
	}

	/**
	 * The line out's level once it has played a few buffers.
	 */
	static float level(OutRack output) throws InterruptedException {
		// 150 ms lets the audio output fill a few buffers before the mix level is read.
		Thread.sleep(150);
		return output.out.mix.level();
	}
}
