package org.teldeto.app;

/**
 * Integer view identifiers, one per name. The values are distinct and must not change at runtime,
 * since every lookup by id depends on them.
 */
public final class R$id {
	private R$id() {}
	public static int btn_add = 0x7f0a005e;
	public static int btn_back_to_main = 0x7f0a005f;
	public static int btn_clear_search = 0x7f0a0060;
	public static int btn_delete = 0x7f0a0061;
	public static int btn_exit = 0x7f0a0062;
	public static int btn_fav = 0x7f0a0063;
	public static int btn_next = 0x7f0a0064;
	public static int btn_prev = 0x7f0a0065;
	public static int btn_search = 0x7f0a0066;
	public static int btn_stop = 0x7f0a0067;
	public static int btn_update = 0x7f0a0068;
	public static int btn_video = 0x7f0a0069;
	public static int categories_spinner = 0x7f0a006F;
	public static int controls = 0x7f0a007F;
	public static int edit_search = 0x7f0a009E;
	public static int player_container = 0x7f0a011D;
	public static int player_view = 0x7f0a011E;
	public static int recycler = 0x7f0a0127;
	public static int search_layout = 0x7f0a0137;
	public static int status = 0x7f0a0158;
	public static int title = 0x7f0a0173;
	public static int url = 0x7f0a017F;
}
