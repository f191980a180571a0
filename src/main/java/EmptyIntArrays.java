// A very handy way to avoid unneeded instances of empty arrays in some situations
public final class EmptyIntArrays
{
	/**
	 * Both arrays have length zero and are shared, so callers must never rely on them being
	 * distinct from other empty arrays.
	 */
	public static final int emptyFirst[]={};
	public static final int emptySecond[]={};
}
