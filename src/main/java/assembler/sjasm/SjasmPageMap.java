/*
 * Lays pages out one after another in a flat address space and maps page-relative listing
 * addresses onto it. addPage or addPages must run for a page before resolveAddress can translate
 * addresses in it.
 */
package assembler.sjasm;

import java.util.ArrayList;
import java.util.List;

public class SjasmPageMap {

  private final List<Integer> sizes = new ArrayList<>();
  private final List<Integer> orgs = new ArrayList<>();
  private final List<Integer> addresses = new ArrayList<>();

  private int address;
  private int org;
  private int size;


  public int getPageSize(final int page) {
    return this.sizes.get(page);
  }

  public int resolveAddress(final int page, int address) {
    if (page < this.orgs.size() && address >= this.orgs.get(page))
      address = this.addresses.get(page) + (address & 0x3fff);
    return address;
  }

  public void addPage(final int org, final int size) {
    this.addresses.add(this.address);
    this.orgs.add(org);
    this.sizes.add(size);
    this.size = size;
    this.org = org;
    this.address += (org & 0x3fff) + size;
  }

  public void addPages(final int count, int org, int size) {
    if (org < 0) org = this.org;
    if (size < 0) size = this.size;
    for (int p = 0; p < count; ++p)
      addPage(org, size);
  }

}
