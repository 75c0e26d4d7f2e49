/*
 * Stand-in for the promidi library's MidiIO, which no registry serves, over javax.sound.midi.
 * openInput hands each short message of one device and channel to the sketch's public methods
 * noteOn, noteOff, controllerIn and programChange, called by name. Where the device is a
 * Sequencer (the JDK's Real Time Sequencer on a machine with no MIDI keyboard) and the system
 * property promidi.sequence names a Standard MIDI File, that file plays in a loop in the
 * keyboard's place.
 */
package promidi;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;

import processing.core.PApplet;

public class MidiIO {
	static MidiIO instance;
	PApplet parent;

	MidiIO(PApplet parent) {
		this.parent = parent;
	}

	public static MidiIO getInstance(PApplet parent) {
		if (instance == null) {
			instance = new MidiIO(parent);
		}
		return instance;
	}

	/**
	 * Opens the device-th MIDI device that has transmitters. A device that is missing or busy is
	 * reported and left closed, as the sketch runs on without MIDI.
	 */
	public void openInput(final int device, final int channel) {
		try {
			ArrayList inputs = new ArrayList();
			for (MidiDevice.Info info : MidiSystem.getMidiDeviceInfo()) {
				MidiDevice d = MidiSystem.getMidiDevice(info);
				if (d.getMaxTransmitters() != 0) {
					inputs.add(d);
				}
			}
			MidiDevice input = (MidiDevice) inputs.get(device);
			input.open();
			input.getTransmitter().setReceiver(new Receiver() {
				public void send(MidiMessage message, long timeStamp) {
					if (message instanceof ShortMessage && ((ShortMessage) message).getChannel() == channel) {
						dispatch((ShortMessage) message, device, channel);
					}
				}

				public void close() {}
			});
			String sequence = System.getProperty("promidi.sequence");
			if (input instanceof Sequencer && sequence != null && !sequence.isEmpty()) {
				Sequencer sequencer = (Sequencer) input;
				sequencer.setSequence(MidiSystem.getSequence(new File(sequence)));
				sequencer.setLoopCount(Sequencer.LOOP_CONTINUOUSLY);
				sequencer.start();
			}
		}
		catch (Exception e) {
			System.out.println("promidi: no MIDI input " + device + ": " + e);
		}
	}

	void dispatch(ShortMessage m, int device, int channel) {
		int command = m.getCommand();
		if (command == ShortMessage.NOTE_ON && m.getData2() > 0) {
			call("noteOn", new Note(m.getData1(), m.getData2()), device, channel);
		}
		else if (command == ShortMessage.NOTE_ON || command == ShortMessage.NOTE_OFF) {
			call("noteOff", new Note(m.getData1(), 0), device, channel);
		}
		else if (command == ShortMessage.CONTROL_CHANGE) {
			call("controllerIn", new Controller(m.getData1(), m.getData2()), device, channel);
		}
		else if (command == ShortMessage.PROGRAM_CHANGE) {
			call("programChange", new ProgramChange(m.getData1()), device, channel);
		}
	}

	/**
	 * Calls the sketch's public method of that name, if it has one, as the library does.
	 */
	void call(String name, Object event, int device, int channel) {
		try {
			Method method = parent.getClass().getMethod(name, event.getClass(), int.class, int.class);
			method.invoke(parent, event, device, channel);
		}
		catch (NoSuchMethodException e) {
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
