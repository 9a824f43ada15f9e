/*
 * Splits delimited text: parseList returns the trimmed pieces before each '^', dropping any text
 * after the last one, so "a^ b^c" gives "a" and "b".
 */
import java.util.Vector;

public class ListParser {

	public Vector parseList( String file ) {
		Vector result = new Vector();
		int n = 0;

		while ( file.indexOf("^", n) != -1 ) {
			int p = file.indexOf("^", n);
			String temp = file.substring(n, p).trim();
			n = p + 1;
			result.addElement(temp);
		}
		return result;
	}

	public TrackData parseTrack( String data ) {
		String temp;
		int n;
		int k;


		k = 0;
		n = 0;

		short[] values;
		// One slot per two characters is enough, because each number needs at least one digit plus
		// its comma.
		values = new short[(data.length()+1)/2];

		while ( data.indexOf(",", n) != -1 ) {
			int p = data.indexOf(",", n);
			temp = data.substring(n, p).trim();
			n = p + 1;
			values[k] = Short.parseShort(temp);
			k++;
		}

		return new TrackData( values );
	}

}
