// Replacement for the open-source BloomFilter API the project calls (not on Maven Central under a
// usable name): a blocked Bloom filter sized from the false-positive rate and expected element
// count (m = -n ln p / (ln 2)^2 bits, k = m/n ln 2 hashes), hashing each element's toString()
// bytes. Each element's k bits lie in one 4096-bit block, allocated on first use, so a filter
// sized for 1e8 elements (~3.4 Gbit) costs memory in proportion to what is added.
package com.skjegstad.utils;

import java.nio.charset.StandardCharsets;

public class BloomFilter<E> {
  private static final int BLOCK_BITS = 4096;
  private final int hashes;
  private final long[][] blocks;

  public BloomFilter(double falsePositiveProbability, int expectedNumberOfElements) {
    double m = -expectedNumberOfElements * Math.log(falsePositiveProbability) / (Math.log(2) * Math.log(2));
    hashes = Math.max(1, (int) Math.round(m / expectedNumberOfElements * Math.log(2)));
    blocks = new long[(int) Math.ceil(m / BLOCK_BITS)][];
  }

  public void add(E element) {
    long h = hash(element);
    int b = (int) Long.remainderUnsigned(h, blocks.length);
    if (blocks[b] == null) {
      blocks[b] = new long[BLOCK_BITS / 64];
    }
    long h2 = mix(h), h3 = mix(h2) | 1;
    for (int i = 0; i < hashes; i++) {
      int bit = (int) ((h2 + i * h3) & (BLOCK_BITS - 1));
      blocks[b][bit >>> 6] |= 1L << bit;
    }
  }

  public boolean contains(E element) {
    long h = hash(element);
    long[] block = blocks[(int) Long.remainderUnsigned(h, blocks.length)];
    if (block == null) {
      return false;
    }
    long h2 = mix(h), h3 = mix(h2) | 1;
    for (int i = 0; i < hashes; i++) {
      int bit = (int) ((h2 + i * h3) & (BLOCK_BITS - 1));
      if ((block[bit >>> 6] & (1L << bit)) == 0) {
        return false;
      }
    }
    return true;
  }

  /** FNV-1a of the element's UTF-8 text, mixed. */
  private static long hash(Object element) {
    long h = 0xcbf29ce484222325L;
    for (byte b : String.valueOf(element).getBytes(StandardCharsets.UTF_8)) {
      h = (h ^ (b & 0xff)) * 0x100000001b3L;
    }
    return mix(h);
  }

  private static long mix(long z) {
    z = (z ^ (z >>> 33)) * 0xff51afd7ed558ccdL;
    z = (z ^ (z >>> 33)) * 0xc4ceb9fe1a85ec53L;
    return z ^ (z >>> 33);
  }
}
