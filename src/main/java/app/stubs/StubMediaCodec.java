/*
 * Implements a codec interface as no-ops: every query, fetch, read, peek, seek, probe and skip
 * overload returns 0 for any arguments, and isReady always returns true. reset, configure and
 * queueFrame do nothing. No fields exist, so the results depend neither on call order nor on
 * earlier calls.
 */
package app.stubs;

import java.nio.ByteBuffer;

public class StubMediaCodec
{

	public int query(int value) {
		return 0;
	}

	public int query(int firstValue, int secondValue) {
		return 0;
	}

	public int query(int value, String firstText, String secondText) {
		return 0;
	}

	public int query(long value) {
		return 0;
	}

	public int query(long firstLong, long secondLong, short firstShort, short secondShort) {
		return 0;
	}

	public int query(long value, String text) {
		return 0;
	}

	public int query(long value, short shortValue) {
		return 0;
	}

	public int query(String text) {
		return 0;
	}

	public int query(String text, int value) {
		return 0;
	}

	public int query(String firstText, String secondText, String thirdText, String fourthText, int value, short firstShort, short secondShort, short thirdShort) {
		return 0;
	}

	public int query(String text, short shortValue) {
		return 0;
	}

	public int query(String firstText, short shortValue, String secondText, String thirdText, int value) {
		return 0;
	}

	public int query(short value) {
		return 0;
	}

	public int query(short firstShort, short secondShort, int firstInt, int secondInt, float firstFloat, float secondFloat, float thirdFloat) {
		return 0;
	}

	/**
	 * The array and count are not read, so null or mismatched arguments still give 0.
	 */
	public int query(long[] values, int count) {
		return 0;
	}

	public int query(long[] values, int count, String text, int value) {
		return 0;
	}

	public int query(long[] values, int count, String firstText, String secondText) {
		return 0;
	}

	/**
	 * Has nothing to clear, as the class holds no state.
	 */
	public void reset() {}

	/**
	 * Arguments are ignored; later calls behave the same whether or not this ran.
	 */
	public void configure(int firstInt, String firstText, String secondText, String thirdText, int secondInt, String fourthText, String fifthText, String sixthText) {}

	/**
	 * No buffer is read or written, and their positions and limits are left as passed.
	 */
	public void queueFrame(ByteBuffer firstBuffer, int firstInt, int secondInt, ByteBuffer secondBuffer, ByteBuffer thirdBuffer, ByteBuffer fourthBuffer, ByteBuffer fifthBuffer) {}

	public int fetch(int value) {
		return 0;
	}

	public int fetch(long value) {
		return 0;
	}

	public int fetch(long value, short shortValue) {
		return 0;
	}

	public int fetch(String text) {
		return 0;
	}

	public int fetch(short value) {
		return 0;
	}

	public int fetch(long[] values, int count) {
		return 0;
	}

	/**
	 * Callers that wait on this never block.
	 */
	public boolean isReady() {
		return true;
	}

	/**
	 * Returns 0 whatever was queued earlier.
	 */
	public int read() {
		return 0;
	}

	public int read(int value) {
		return 0;
	}

	public int read(String text) {
		return 0;
	}

	public int read(short value) {
		return 0;
	}

	public int read(long[] values, int count) {
		return 0;
	}

	/**
	 * Like read, this consumes nothing and always returns 0.
	 */
	public int peek() {
		return 0;
	}

	public int peek(int value) {
		return 0;
	}

	public int peek(short value) {
		return 0;
	}

	public int peek(long[] values, int count) {
		return 0;
	}

	/**
	 * No position is kept, so seek changes nothing that later calls see.
	 */
	public int seek() {
		return 0;
	}

	public int seek(int value) {
		return 0;
	}

	public int seek(short value) {
		return 0;
	}

	public int probe() {
		return 0;
	}

	public int probe(int value) {
		return 0;
	}

	public int probe(short value) {
		return 0;
	}

	public int skip(short value) {
		return 0;
	}

}
