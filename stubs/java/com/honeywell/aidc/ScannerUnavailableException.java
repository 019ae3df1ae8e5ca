package com.honeywell.aidc;

/** Stand-in for the AIDC exception thrown when the scanner cannot be claimed (see AidcManager). */
public class ScannerUnavailableException extends Exception {
}
