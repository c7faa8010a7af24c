/*
 * Lazily created single instance of a name filter. It accepts a label only when its first
 * character can start a Java identifier.
 */
package platform;

public class AnonymousLabelRejector implements LabelProviderUtilities.Acceptor {

	private static AnonymousLabelRejector INSTANCE;

	private AnonymousLabelRejector() {
	}

	public static LabelProviderUtilities.Acceptor getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new AnonymousLabelRejector();
		}
		return INSTANCE;
	}

	@Override
	public boolean accept(String name) {
		return Character.isJavaIdentifierStart(name.charAt(0));
	}
}
