// Replacement for the maker's cloud-store library (KeyProvider); encryption keys are ignored by the local store.
package com.dalbelix.s3lib;

public interface KeyProvider {
}
