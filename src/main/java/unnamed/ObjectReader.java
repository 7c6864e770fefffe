/*
 * Decodes a tagged binary format from a DataInputStream. Each value starts with a one-byte tag
 * that selects how the rest is read, and vectors and sprites recurse back into the decoder. Class
 * tags carry only a class name, which is loaded and created with its no-argument constructor, so
 * no object state is restored. The shared instance comes from GlobalState.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class ObjectReader {

	/**
	 * Reads an int length followed by that many ints. A negative length throws
	 * NegativeArraySizeException.
	 */
	private static int[] readIntArray(DataInputStream in) throws IOException {
		int[] arr = new int[in.readInt()];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = in.readInt();
		}
		return arr;
	}

	private static Persistable[] readClassArray(DataInputStream in) throws IOException,
			ClassNotFoundException, IllegalAccessException, InstantiationException {
		Persistable[] arr = new Persistable[in.readInt()];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = (Persistable) Class.forName(in.readUTF()).newInstance();
		}
		return arr;
	}

	/**
	 * Tag 4 (a boxed int) is accepted only inside vectors. Tags 0 (null) and 8 (sprite) are
	 * accepted only by readObject. An unknown element tag throws RuntimeException rather than
	 * IOException.
	 */
	private Vector readVector(DataInputStream in) throws IOException, ClassNotFoundException,
			IllegalAccessException, InstantiationException {
		int size = in.readInt();
		Vector v = new Vector(size);
		for (int i = 0; i < size; i++) {
			switch (in.readByte()) {
			case 4:
				v.addElement(new Integer(in.readInt()));
				break;
			case 1:
				v.addElement(readIntArray(in));
				break;
			case 5:
				v.addElement(in.readUTF());
				break;
			case 7: {
				String name = in.readUTF();
				Persistable p = (Persistable) Class.forName(name).newInstance();
				v.addElement(p);
				break;
			}
			case 6:
				v.addElement(readVector(in));
				break;
			case 3:
				v.addElement(readClassArray(in));
				break;
			case 2:
				byte[] a = new byte[in.readInt()];
				in.readFully(a);
				v.addElement(a);
				break;
			default:
				throw new RuntimeException("unsuportet type");
			}
		}
		return v;
	}

	/**
	 * Reads the width and height, then a tagged pixel array, then alpha, size, rotation, the cache
	 * flag and the flip mode, in that order. Reflection errors from the nested read are rethrown
	 * as IOException with the same message.
	 */
	private Picture readSprite(DataInputStream in) throws IOException {
		int width = in.readInt();
		int height = in.readInt();
		Object o = null;
		try {
			// Any non-null result other than an int[] makes this cast throw ClassCastException.
			int[] buffer = (int[]) readObject(in);
			Picture entry = Picture.createFromRgb(buffer, width, height, 0, true);
			entry.setAlpha(in.readInt());
			entry.setSize(in.readInt(), in.readInt());
			entry.setRotation(in.readInt());
			entry.setCacheEnabled(in.readBoolean());
			entry.setFlipMode(in.readInt());
			return entry;
		} catch (InstantiationException e) {
			throw new IOException(e.getMessage());
		} catch (ClassNotFoundException e) {
			throw new IOException(e.getMessage());
		} catch (IllegalAccessException e) {
			throw new IOException(e.getMessage());
		}
	}

	public final Object readObject(DataInputStream in) throws IOException, ClassNotFoundException,
			IllegalAccessException, InstantiationException {
        byte b=in.readByte();
		switch (b) {
		case 0:
			return null;
		case 6:
			return readVector(in);
		case 1:
			return readIntArray(in);
		case 3:
			return readClassArray(in);
		case 7: {
			String name = in.readUTF();
			return (Persistable) Class.forName(name).newInstance();
		}
		case 5:
			return in.readUTF();
		case 8:
			return readSprite(in);
		case 2:
			byte[] a = new byte[in.readInt()];
			in.readFully(a);
			return a;
		default:
			throw new IOException("unsuportet type " + b);
		}
	}

	private ObjectReader() {
	}

	/**
	 * The marker argument only selects this constructor; GlobalState builds the shared instance
	 * with it.
	 */
	ObjectReader(EmptyHolder2 marker) {
		this();
	}

	public static ObjectReader getInstance() {
		return GlobalState.defaultState;
	}
}
