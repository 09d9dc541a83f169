/*
 * Holds public tallies for seven match categories (context, exact, four fuzzy levels, no match),
 * each with an int count, an int W field and a float L field, plus overall totals; callers update
 * the fields directly.
 */
package translator;

public class MemoryStatistics {

	public int context = 0;
	public int exact = 0;
	public int fuzzy1 = 0;
	public int fuzzy2 = 0;
	public int fuzzy3 = 0;
    public int fuzzy4 = 0;
	public int noMatch = 0;
	public int contextW = 0;
	public int exactW = 0;
	public int fuzzy1W = 0;
	public int fuzzy2W = 0;
	public int fuzzy3W = 0;
    public int fuzzy4W = 0;
	public int noMatchW = 0;
	public float contextL = 0;
	public float exactL = 0;
	public float fuzzy1L = 0;
	public float fuzzy2L = 0;
	public float fuzzy3L = 0;
    public float fuzzy4L = 0;
	public float noMatchL = 0;
	public int total = 0;
	public float totalLength = 0;
	
	/**
	 * Zeroes every field so one instance can be reused; any field added above must also be cleared
	 * here.
	 */
	public void reset() {
		context = 0;
		exact = 0;
		fuzzy1 = 0;
		fuzzy2 = 0;
		fuzzy3 = 0;
        fuzzy4 = 0;
		noMatch = 0;
		contextW = 0;
		exactW = 0;
		fuzzy1W = 0;
		fuzzy2W = 0;
		fuzzy3W = 0;
        fuzzy4W = 0;
		noMatchW = 0;
		contextL = 0;
		exactL = 0;
		fuzzy1L = 0;
		fuzzy2L = 0;
		fuzzy3L = 0;
        fuzzy4L = 0;
		noMatchL = 0;
		totalLength = 0;
		total = 0;
	}
	
}
