/*
 * A growable array of chars that keeps a logical length apart from its capacity. Every append and
 * insert variant funnels into the three-argument insert, which grows the array through
 * ensureCapacity, shifts the tail right, then copies the new chars in. clear removes a range by
 * shifting the tail left, while copy overwrites chars in place. find scans only the first length
 * chars, and getChars returns new arrays.
 */
package com.jaltatia.ssh;

public class CharBuffer {
	private char[] buffer = null;
	/**
	 * Only the first length chars of buffer are content; the rest is spare capacity.
	 */
	private int length = 0;

	public CharBuffer() {
		this(16);
	}

	public CharBuffer(int length) {
		this.buffer = new char[length];
	}

	public CharBuffer(char[] chars) {
		this.buffer = chars.clone();
		this.length = chars.length;
	}

	public CharBuffer append(char charValue) {
		return insert(this.length, charValue);
	}

	public CharBuffer append(char[] chars) {
		return insert(this.length, chars);
	}

	public CharBuffer append(CharBuffer other) {
		return insert(this.length, other);
	}

	void ensureCapacity(int newCapacity) {
		if (newCapacity > this.buffer.length) {
			// Growth doubles plus two, so capacity 16 needing 17 becomes 34; a larger need wins,
			// so 16 needing 50 becomes 50.
			int newSize = (this.buffer.length << 1) + 2;
			if (newCapacity > newSize)
				newSize = newCapacity;
			char[] newbuffer = new char[newSize];
			System.arraycopy(this.buffer, 0, newbuffer, 0, this.length);
			this.buffer = newbuffer;
		}
	}

	public CharBuffer insert(int offset, char[] chars, int length)
			throws IndexOutOfBoundsException {
		if ((offset > this.length) || (offset < 0))
			throw new IndexOutOfBoundsException();
		ensureCapacity(this.length + length);
		// The tail moves first so the new chars do not overwrite it. For example, inserting "XY"
		// at 1 into "abc" moves "bc" to index 3 and gives "aXYbc".
		System.arraycopy(this.buffer, offset, this.buffer, offset + length,
				this.length - offset);

		System.arraycopy(chars, 0, this.buffer, offset, length);
		this.length += length;
		return this;
	}

	public CharBuffer insert(int offset, char charValue)
			throws IndexOutOfBoundsException {
		return insert(offset, new char[] { charValue }, 1);
	}

	public CharBuffer insert(int offset, char[] chars)
			throws IndexOutOfBoundsException {
		return insert(offset, chars, chars.length);
	}

	public CharBuffer insert(int offset, CharBuffer other)
			throws IndexOutOfBoundsException {
		return insert(offset, other.buffer, other.length);
	}

	public int length() {
		return this.length;
	}

	public char getByteAt(int offset) throws IndexOutOfBoundsException {
		if ((offset < 0) || (offset >= this.length))
			throw new IndexOutOfBoundsException();
		return this.buffer[offset];
	}

	public CharBuffer clear(int offset, int count)
			throws IndexOutOfBoundsException {
		if ((offset < 0) || (count < 0) || ((offset + count) > this.length))
			throw new IndexOutOfBoundsException();
		// Chars left past the new length stay in the array but are ignored.
		System.arraycopy(this.buffer, offset + count, this.buffer, offset,
				this.length - (offset + count));

		this.length -= count;
		return this;
	}

	public CharBuffer copy(int offset, char[] source) {
		// The overwrite must fall within the current content, and length is unchanged.
		if ((offset < 0) || ((offset + source.length) > this.length)) {
			throw new IndexOutOfBoundsException();
		}
		System.arraycopy(source, 0, this.buffer, offset, source.length);
		return this;
	}

	public static int find(char[] source, int length, char[] search, int offset) {
		// Each start position is tested in turn, and the first match at or after offset is
		// returned, or -1. An empty search returns offset when offset is at most length.
		while (offset + search.length <= length) {
			int i = 0;
			while (i < search.length) {
				if (source[(offset + i)] != search[i])
					break;
				i++;
			}
			if (i == search.length)
				return offset;
			offset++;
		}
		return -1;
	}

	public static int find(char[] source, char[] search, int offset) {
		return find(source, source.length, search, offset);
	}

	public int find(char[] search, int offset) {
		return find(this.buffer, this.length, search, offset);
	}

	public char[] getChars() {
		char[] response = new char[this.length];
		System.arraycopy(this.buffer, 0, response, 0, this.length);
		return response;
	}

	public char[] getChars(int offset, int count) {
		char[] response = new char[count];
		System.arraycopy(this.buffer, offset, response, 0, count);
		return response;
	}
}
