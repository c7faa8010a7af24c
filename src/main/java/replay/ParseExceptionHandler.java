/*
 * Receives a replay parse error; the device that reported it then stops replaying.
 */
package replay;

public interface ParseExceptionHandler {
	
	void handleParseException(ParseException e);
}
