/*
 * An account that starts with zero count and total, and whose description adds a prefix and the
 * interest value.
 */
package example.model;

public class SavingsAccount extends Account {

	public double interest = 0.5;

	public SavingsAccount(String owner, double rate) {
		super(owner, 0, 0L, rate);
	}

	@Override
	public String describe() {
		return "savings " + super.describe() + " with " + interest;
	}
}
