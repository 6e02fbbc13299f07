/*
 * An empty final class with no fields or methods.
 */
package net.evnelix.mobile;

public final class PcStrengthRank$$ExternalSyntheticBackport0 {}
