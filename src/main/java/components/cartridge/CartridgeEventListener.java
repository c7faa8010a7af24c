package components.cartridge;

/**
 * A listener for events that happen to a {@code Cartridge}.
 * 
 */
public interface CartridgeEventListener {
    
    /**
     * Occurs each time a write to a non-standard address location occurs.
     * 
     * @param address
     *            the address that was written to
     */
    public void nonStandardAddressWrite(int address);
    
}
