package org.welvavio.base.util;

import java.io.IOException;
import java.io.Reader;

import org.welvavio.compatibility.IJSONArray;

/** QuadTree implements a tree in which each node has 4 children
 * representing the four quadrants within the bounding box of the
 * parent node (hence `quad...`). This makes them a natural data
 * structure for map tiles in WebMercator projection.
 *
 * The tree is serialized to and deserialized from nested JSON arrays.
 * An absent child is represented as 0, and a leaf is represented by
 * its maximum zoom value.
 */
public class QuadTree {

	/** Estimated in-memory size in bytes of a node without children. */
	public static final int OBJECT_SIZE = 29;
	/** Estimated in-memory size in bytes of a node's children array. */
	public static final int CHILDREN_SIZE = 56;
	/**
	 * In the Reader format, a '0' char marks an absent child.
	 */
	public static final char NOT_PRESENT_CHAR = '0';
	private static final int NUM_CHILDREN = 4;

	/**
	 * PARENT marks an inner node, and the no-argument constructor uses the same -1. PRESENT
	 * replaces a leaf value equal to baseZoom.
	 */
	public static final byte PARENT = -1;
	public static final byte NOT_PRESENT = 0;
	public static final byte PRESENT = 99;

	/** The largest visible child zoom of this partial
	 * tree, or PARENT if the node has children. */
	private byte max_z;
	private QuadTree[] children = null;

    public QuadTree() {
        this.max_z = PARENT;
        this.size = OBJECT_SIZE;
    }

	public QuadTree(byte max_z) {
		this.max_z = max_z;
        this.size = OBJECT_SIZE;
	}

    /** In-memory size in bytes. */
    public int getSize() {
        return this.size;
    }

    /** Estimated in-memory size of this node and its subtrees, accumulated
     * while building the tree. */
    private int size;

    /**
     * Lazily allocates the children array and counts its size once. A child's size is added as it
     * is at the moment of attaching. Example: four leaf children give 29 + 56 + 4*29 = 201.
     */
    public void addChild(int i, QuadTree tt) {
        if (children == null) {
            children = new QuadTree[NUM_CHILDREN];
            this.size += QuadTree.CHILDREN_SIZE;
        }
        children[i] = tt;
        this.size += (tt == null ? 0 : tt.getSize());
    }


	/* Accessors **/
	public int get(int z, int x, int y) {
		return this.get(0, z, x, y);
	}

    /**
     * Returns z once the walk reaches the requested depth, a leaf's stored value on hitting a
     * leaf, or the current depth when the child is absent.
     */
    public int get(int this_z, int z, int x, int y) {
        if (this_z >= z) {
            return z;
        }
        if (this.max_z != PARENT) {
            return this.max_z;
        }
        int z_shift = z - this_z - 1;
        // Index is 2*xbit + ybit at this depth. Example: z=2, x=3, y=1 picks child 2 at the root,
        // then child 3.
        int child_idx = 2 * (x >> z_shift & 1) + (y >> z_shift & 1);
        QuadTree child = children[child_idx];
        if (child == null) {
            return this_z;
        }
        return child.get(this_z + 1, z, x, y);
    }

    /** Create QuadTree from JSON array string */
    public static QuadTree fromJson(String json) throws IOException {
        return fromJson(json,0);
    }
    public static QuadTree fromJson(String json, int baseZoom) throws IOException {

    		try{
    			// Inputs of at most two chars are tried as a bare leaf number. Anything else
    			// reaches array parsing through the caught exception.
    			if (json.length() > 2 ) {
    				throw new NumberFormatException("Unexpected input lenth: " + json.length());
    			}
    			byte max_z = Byte.parseByte(json);
    			return new QuadTree(max_z == baseZoom ? PRESENT : max_z);
    		} catch (NumberFormatException e) {
    			IJSONArray array = RuntimeProperties.getJSONProvider().getJSONArray(json);
    			return fromJson(array, baseZoom);

        }
    }

    /** Create QuadTree from JSON array */
    public static QuadTree fromJson(IJSONArray array, int baseZoom) throws IOException {
        if (array == null) {
            throw new IOException("Unable to parse JSON array");
        }
        QuadTree tree = new QuadTree(PARENT);
        for (int i = 0; i < NUM_CHILDREN; i++) {
            QuadTree child = null;
            // A null integer means the element is a nested array, and 0 means an absent child.
            Integer max_z_int = array.getInteger(i);
            // byteValue keeps only the low 8 bits of larger values.
            Byte max_z = max_z_int == null ? null : max_z_int.byteValue();
            if (max_z == null) {
                child = fromJson(array.getJSONArray(i), baseZoom);
            } else if (max_z != NOT_PRESENT) {
                child = new QuadTree(max_z == baseZoom ? PRESENT : max_z);
            }
            tree.addChild(i, child);
        }
        return tree;
    }

    /** Read `QuadTree` from `Reader` of JSON. */
    public static QuadTree fromJson(Reader in) throws IOException {
    		return fromJson(in,0);
    }
    public static QuadTree fromJson(Reader in, int baseZoom) throws IOException {
        return fromJson(in, baseZoom, 0);
    }
    public static QuadTree fromJson(Reader in, int baseZoom, int depth) throws IOException {

        // Caps recursion at 25 levels, so deep input fails with IOException instead of exhausting
        // the stack.
        if (depth > 25) {
            throw new IOException("Maximum tree depth exceeded");
        }
        int readVal = in.read();
        if (readVal < 0) {
            throw new IOException("End of Reader");
        }
        char readChar = ((char) readVal);
        if (readChar == NOT_PRESENT_CHAR) {
            in.skip(1); // Skip comma
            return null;
        } else if ('0' <= readChar && readChar <= '9') {
            String max_z_str = "";
            while ('0' <= readChar && readChar <= '9') {
                max_z_str += readChar;
                readVal = in.read();
                if (readChar < 0) {
                    throw new IOException("End of Reader");
                }
                readChar = (char) readVal;
            }
            byte max_z = Byte.parseByte(max_z_str);
            return new QuadTree(max_z == baseZoom ? PRESENT : max_z);
        } else {
            // Any non-digit char, such as '[', starts a node with exactly four children.
            QuadTree tree = new QuadTree(PARENT);
            for (int i = 0; i < NUM_CHILDREN; i++) {
                tree.addChild(i, fromJson(in, baseZoom, depth+1));
                in.skip(1); // Skip comma
            }
            return tree;
        }
    }

	/* Visual representations **/
    public String prettyPrint() {
        return prettyPrint(0,0,0);
    }
    public String prettyPrint(int z, int x, int y) {
        String result = "";
        for (int tab = 0; tab < z; tab++) {
            result += "  ";
        }
        result += z + "\t" + x + "\t" + y + ":\t";
        if (this.max_z != PARENT) {
            result += (int) this.max_z;
        }
        result += "\n";
        if (this.children == null) {
            return result;
        }
        for (int i = 0; i < NUM_CHILDREN; i++) {
            if (this.children[i] == null) {
                for (int tab = 0; tab < z + 1; tab++) {
                    result += "  ";
                }
                result += "null\n";
            } else {
                result += this.children[i].prettyPrint(z + 1, x*2 + i / 2, y*2 + i % 2);
            }
        }
        return result;
    }
    @Override public String toString() {
        return toString(0,0,0);
    }
    public String toString(int z, int x, int y) {
        if (this.max_z != PARENT) {
            return Integer.toString(this.max_z);
        }
        String result = "";
        for (int i = 0; i < NUM_CHILDREN; i++) {
            if (this.children[i] == null) {
                result += "0";
            } else {
                result += this.children[i].toString(z + 1, x*2 + i / 2, x*2 + y % 2);
            }
            if (i != NUM_CHILDREN - 1) {
                result += ", ";
            }
        }
        return "[" + result + "]";
    }
}
