package com.honeywell.aidc;

/** Stand-in for the AIDC exception for an unknown reader property (see AidcManager). */
public class UnsupportedPropertyException extends Exception {
}
