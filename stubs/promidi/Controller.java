/*
 * Stand-in for the promidi library's Controller, which no registry serves: a control change with
 * its controller number and value (0..127).
 */
package promidi;

public class Controller {
	int number, value;

	public Controller(int number, int value) {
		this.number = number;
		this.value = value;
	}

	public int getNumber() {
		return number;
	}

	public int getValue() {
		return value;
	}
}
