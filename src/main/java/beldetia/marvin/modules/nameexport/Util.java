package beldetia.marvin.modules.nameexport;

import java.util.Random;

/** Small helpers of the name export. */
class Util {
	/** Fixed seed, so that a tie is broken the same way in every run. */
	private static final Random random = new Random(12);

	/** Index of an object (by identity), -1 if absent. */
	static int indexOf(Object o, Object[] a) {
		for(int i = 0; i < a.length; i++)
			if(a[i] == o)
				return i;
		return -1;
	}

	/** Index of a value, -1 if absent. */
	static int indexOf(int v, int[] a) {
		for(int i = 0; i < a.length; i++)
			if(a[i] == v)
				return i;
		return -1;
	}

	static synchronized boolean randomBoolean() {
		return random.nextBoolean();
	}

	/** Appends a dash unless the name is empty or ends with one. */
	static void appendDash(StringBuffer b) {
		if(b.length() > 0 && b.charAt(b.length() - 1) != '-')
			b.append('-');
	}

	/** Locant text: a negative locant -n is the fusion locant "na"; primes follow. */
	static String locant(int l, int primes) {
		StringBuffer sb = new StringBuffer(l < 0 ? (-l) + "a" : String.valueOf(l));
		for(int i = 0; i < primes; i++)
			sb.append('\'');
		return sb.toString();
	}

	/** Sort key of a locant: 1 &lt; 1' &lt; 1'' &lt; 2 &lt; 3 &lt; 3a &lt; 4. */
	static int locantKey(int l, int primes) {
		return (l < 0 ? -2 * l + 1 : 2 * l) * 16 + primes + 1;
	}

	/** Compares two sorted key arrays at the first point of difference. */
	static int compareKeys(int[] a, int[] b) {
		for(int i = 0; i < a.length && i < b.length; i++)
			if(a[i] != b[i])
				return a[i] < b[i] ? -1 : 1;
		return a.length - b.length;
	}
}
