/*
 * A serializable account whose public fields callers change directly. Each constructor call raises
 * the static opened count, and describe formats total through Format.money.
 */
package example.model;

import java.io.Serializable;

import example.Format;

public class Account implements Serializable {

	public static int opened;

	public String owner;
	public int count;
	public long total;
	public double rate;

	public Account(String owner, int count, long total, double rate) {
		this.owner = owner;
		this.count = count;
		this.total = total;
		this.rate = rate;
		opened++;
	}

	public String describe() {
		return owner + " " + count + " " + Format.money(total) + " at " + rate;
	}
}
