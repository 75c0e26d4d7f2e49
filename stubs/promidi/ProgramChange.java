/*
 * Stand-in for the promidi library's ProgramChange, which no registry serves: a program change
 * with its program number.
 */
package promidi;

public class ProgramChange {
	int number;

	public ProgramChange(int number) {
		this.number = number;
	}

	public int getNumber() {
		return number;
	}
}
