package platform;

/** Supplies source text by address. */
public interface SourceProvider {
	
	/** Provides the source for the given address. */
	public String getSource(int addr);
}
