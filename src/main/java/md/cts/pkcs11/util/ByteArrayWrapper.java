/*
 * Holds a byte array and converts it to and from Base64 and hex text, reverses it when asked, and
 * writes it raw or as Base64 to an output stream. Every method works on the single values field,
 * which reverse replaces with a new array, and equality and hashing both follow the array's
 * contents rather than its identity.
 */
package md.cts.pkcs11.util;

import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import javax.xml.bind.DatatypeConverter;

/**
 * Wrapper class encapsulates byte array providing some methods relating to them.
 */
public final class ByteArrayWrapper {

	private byte[] values;

	public ByteArrayWrapper(byte[] values) {
		// The caller's array is kept as is, not copied, so getValues hands back that same array
		// and later changes on either side show through.
		this.values = values;
	}

	public ByteArrayWrapper(ByteArrayAttribute attribute) {
		this(attribute.getByteArrayValue());
	}

	public ByteArrayWrapper(String value, boolean base64) {
		// The flag picks the decoder: true parses Base64 text, false parses hex text such as
		// "0A1B".
		if (base64) {
			this.values = DatatypeConverter.parseBase64Binary(value);
		} else {
			this.values = DatatypeConverter.parseHexBinary(value);
		}
	}

	/*
	 * Change order of byte array
	 */
	public void reverse() {
		byte[] result = new byte[values.length];
		// Fills result from the back: for [1, 2, 3], i = 3 puts values[2] into result[0], ending
		// with [3, 2, 1]; an empty array stays empty.
		for (int i = values.length; i > 0; i--) {
			result[values.length - i] = this.values[i - 1];
		}
		this.values = result;
	}

	public byte[] getValues() {
		return values;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final ByteArrayWrapper other = (ByteArrayWrapper) obj;
		return Arrays.equals(this.values, other.values);
	}

	public String asBase64() {
		return DatatypeConverter.printBase64Binary(values);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		int hash = 5;
		// Built only from the array contents, so two wrappers that equals treats as equal get the
		// same hash.
		hash = 31 * hash + Arrays.hashCode(this.values);
		return hash;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return DatatypeConverter.printHexBinary(values);
	}

	public void store(OutputStream os) throws IOException {
		os.write(values);
	}

	public void storeBase64(OutputStream os) throws IOException {
		if (this.asBase64() != null) {
			os.write(this.asBase64().getBytes());
		}
	}
}
