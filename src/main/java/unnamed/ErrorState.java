package unnamed;

/**
 * Holds one static error code and nothing else.
 */
public class ErrorState {

	/** 3 = the platform request for the more-games link failed. */
	public static int errorCode;
}
