package org.teldeto.app;

/**
 * Layout identifiers, one distinct int per layout name.
 */
public final class R$layout {
	private R$layout() {}
	public static int activity_main = 0x7f0d001C;
	public static int item_station = 0x7f0d002B;
}
