package expressions;

/**
 * Supplies the values of the variables and the memory that expressions read.
 */
public interface VariableProvider {
    
    /**
     * A provider without any variables or memory, for expressions made of numbers only.
     */
    VariableProvider NO_VARIABLES = new VariableProvider() {
        // Every name lookup here throws the checked UnknownVariableException, so any identifier in
        // an expression is reported as unknown.
        @Override
        public long getValue(String name, boolean signed) throws UnknownVariableException {
            throw new UnknownVariableException(name);
        }
        
        @Override
        public int readValue(int address, boolean signed, boolean useBank) {
            // Unchecked and not declared, so an expression using "@" fails only when it is
            // evaluated.
            throw new UnsupportedOperationException("No memory to read from");
        }
        
        @Override
        public int readLocation(String location, int address, boolean signed) throws UnknownVariableException {
            // The location name is reported as the unknown variable.
            throw new UnknownVariableException(location);
        }
        
        @Override
        public int getBankAt(int address) {
            // Bank operations fail only when evaluated, not when parsed.
            throw new UnsupportedOperationException("No banks");
        }
        
        @Override
        public int mapBank(int address, int bank) {
            throw new UnsupportedOperationException("No banks");
        }
        
        @Override
        public boolean isConstant(String name) throws UnknownVariableException {
            // Throws rather than returning false, so an unknown name is reported as an error and
            // not simply left unfolded.
            throw new UnknownVariableException(name);
        }
        
        @Override
        public boolean isConstantRead(int address) {
            // Returns false instead of throwing, so asking about an address is harmless; only an
            // actual read fails.
            return false;
        }
    };
    
    
    /**
     * Returns the value of a variable.
     * 
     * @param  name     the name of the variable.
     * @param  signed   whether the value is to be sign-extended.
     * @return the value.
     * @throws UnknownVariableException when there is no variable of that name.
     */
    long getValue(String name, boolean signed) throws UnknownVariableException;
    
    
    /**
     * Reads a byte from memory (the <code>@</code> operator).
     * 
     * @param  address   the address to read.
     * @param  signed    whether the value is to be sign-extended.
     * @param  useBank   whether the bank part of the address selects the bank to read.
     * @return the value read.
     */
    int readValue(int address, boolean signed, boolean useBank);
    
    
    /**
     * Reads from a named location (the <code>@@</code> operator), such as <code>word</code> or <code>ram</code>.
     * 
     * @param  location   the name of the location.
     * @param  address    the address to read.
     * @param  signed     whether the value is to be sign-extended.
     * @return the value read.
     * @throws UnknownVariableException when there is no location of that name.
     */
    int readLocation(String location, int address, boolean signed) throws UnknownVariableException;
    
    
    /**
     * Returns the bank currently mapped at an address (the unary <code>&amp;</code> operator).
     * 
     * @param  address   the address.
     * @return the bank.
     */
    int getBankAt(int address);
    
    
    /**
     * Combines a bank and an address (the <code>bank:address</code> operator).
     * 
     * @param  address   the address.
     * @param  bank      the bank.
     * @return the banked address.
     */
    int mapBank(int address, int bank);
    
    
    /**
     * Indicates whether a variable keeps its value, so that it can be replaced by its value.
     * 
     * @param  name   the name of the variable.
     * @return <code>true</code> when the variable is constant.
     * @throws UnknownVariableException when there is no variable of that name.
     */
    boolean isConstant(String name) throws UnknownVariableException;
    
    
    /**
     * Indicates whether the memory at an address never changes, so that a read from it can be replaced by its value.
     * 
     * @param  address   the address.
     * @return <code>true</code> when reads from the address are constant.
     */
    boolean isConstantRead(int address);
    
}
