/*
 * Address translation and byte access for a cartridge mapping scheme, without the cycle counts
 * that Cartridge's matching methods take.
 */
package components.cartridge;

public interface Mapper {
    
    public boolean isROMaddress(int address);
    
    public boolean isSRAMaddress(int address);
    
    public int mapAddress(int address);
    
    public int mapAddress(int address, int offset);
    
    public int readByte(int address);
    
    public void processWrite(int address, int data);
    
    public void reset();
    
}
